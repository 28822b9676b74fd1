package org.sytavik.wbpalmstar.engine.IT;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.scal.portal.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.IT.adapter.ImageFolderAdapter;
import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.engine.IT.model.ImageFolder;
import org.sytavik.wbpalmstar.engine.IT.utils.TDevice;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonRecycleAdapter;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.CommonViewHolder;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.SpaceGridItemDecoration;

/**
 * Picks up to four images of the gallery, folder by folder. Takes the current choice as "selected_images" and gives
 * the new one back as "EXTRA_RESULT".
 */
public class SelectImageActivity extends AppCompatActivity {

    /** The feedback form sends four images at most. */
    public static final int MAX_IMAGES = 4;

    private final ArrayList<Image> mSelected = new ArrayList<>();
    private final List<ImageFolder> mFolders = new ArrayList<>();
    private final List<Image> mShown = new ArrayList<>();
    private RecyclerView mImageRv;
    private Button mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image_it);
        ArrayList<Image> selected = getIntent().getParcelableArrayListExtra("selected_images");
        if (selected != null) {
            mSelected.addAll(selected);
        }
        loadImages();

        RecyclerView folderRv = (RecyclerView) findViewById(R.id.rv_folder);
        folderRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        folderRv.setAdapter(new ImageFolderAdapter(this, mFolders, R.layout.image_folder_item_it) {
            @Override
            protected void convert(CommonViewHolder holder, final ImageFolder data, int position) {
                super.convert(holder, data, position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFolder(data);
                    }
                });
            }
        });

        mImageRv = (RecyclerView) findViewById(R.id.rv_image);
        mImageRv.setLayoutManager(new GridLayoutManager(this, 4));
        mImageRv.addItemDecoration(new SpaceGridItemDecoration((int) TDevice.dipToPx(getResources(), 1)));
        mImageRv.setAdapter(new CommonRecycleAdapter<Image>(this, mShown, R.layout.select_image_item_it) {
            @Override
            protected void convert(CommonViewHolder holder, final Image data, final int position) {
                Glide.with(SelectImageActivity.this).load(data.getPath()).centerCrop()
                        .into((ImageView) holder.getView(R.id.iv_image));
                holder.getView(R.id.iv_check).setVisibility(mSelected.contains(data) ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(data);
                        notifyItemChanged(position);
                    }
                });
            }
        });
        if (!mFolders.isEmpty()) {
            showFolder(mFolders.get(0));
        }

        mConfirm = (Button) findViewById(R.id.btn_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_RESULT", mSelected));
                finish();
            }
        });
        updateConfirm();
    }

    /** The gallery's images, newest first: all of them as the first folder, then one folder per album. */
    private void loadImages() {
        ImageFolder all = new ImageFolder();
        all.setName(getString(R.string.it_all_images));
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Image image = new Image();
                image.setPath(cursor.getString(0));
                image.setName(cursor.getString(1));
                image.setDate(cursor.getLong(2));
                image.setId(cursor.getInt(3));
                image.setFolderName(cursor.getString(4));
                add(all, image);
                ImageFolder folder = new ImageFolder();
                folder.setPath(new File(image.getPath()).getParent());
                int index = mFolders.indexOf(folder);
                if (index < 0) {
                    folder.setName(image.getFolderName());
                    mFolders.add(folder);
                } else {
                    folder = mFolders.get(index);
                }
                add(folder, image);
            }
            cursor.close();
        }
        mFolders.add(0, all);
    }

    private static void add(ImageFolder folder, Image image) {
        if (folder.getImages().isEmpty()) {
            folder.setAlbumPath(image.getPath());
        }
        folder.getImages().add(image);
    }

    private void showFolder(ImageFolder folder) {
        mShown.clear();
        mShown.addAll(folder.getImages());
        mImageRv.getAdapter().notifyDataSetChanged();
    }

    private void toggle(Image image) {
        if (mSelected.contains(image)) {
            mSelected.remove(image);
        } else if (mSelected.size() < MAX_IMAGES) {
            mSelected.add(image);
        } else {
            Toast.makeText(this, getString(R.string.it_max_images, MAX_IMAGES), Toast.LENGTH_SHORT).show();
        }
        updateConfirm();
    }

    private void updateConfirm() {
        mConfirm.setText(getString(R.string.it_confirm_images, mSelected.size(), MAX_IMAGES));
    }
}
