/*
 * Registers a content provider under the media store's authority so that the image picker loads a
 * fixed gallery. It then drives the picker's folder list, image grid and confirm button under
 * Robolectric and checks the result it sets. The provider answers every query with the same five
 * rows, whatever URI, selection or sort order is asked for, so any grouping or limit comes from
 * the picker itself.
 */
package org.sytavik.wbpalmstar.engine.IT;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import cn.com.scal.portal.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.sytavik.wbpalmstar.engine.IT.model.Image;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    /** A gallery of five images in two albums. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the picker's own projection, and each row's five
            // values are placed by position. A projection of any other length makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < 5; i++) {
                // Rows 0 to 2 are in Camera and rows 3 and 4 in Screenshots, which gives the two
                // albums that follow the all-images entry. The third value falls from 100 to 96 as
                // i rises.
                String album = i < 3 ? "Camera" : "Screenshots";
                cursor.addRow(new Object[] {"/sdcard/" + album + "/" + i + ".jpg", i + ".jpg", 100 - i, i, album});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picksAtMostFourOfTheGallery() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        SelectImageActivity picker = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        RecyclerView folders = picker.findViewById(R.id.rv_folder);
        assertEquals("all images, then each album", 3, folders.getAdapter().getItemCount());
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        assertEquals(5, grid.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            // Each of the five cells is clicked in turn, and the main looper runs after each click
            // so that the selection is handled before the next one.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            ShadowLooper.idleMainLooper();
        }
        picker.findViewById(R.id.btn_confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Image> chosen = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("EXTRA_RESULT");
        // Five cells were clicked but four come back, so the fifth click must not add to the
        // selection. Index 0 is the first row of the gallery.
        assertEquals(4, chosen.size());
        assertEquals("/sdcard/Camera/0.jpg", chosen.get(0).getPath());
    }
}
