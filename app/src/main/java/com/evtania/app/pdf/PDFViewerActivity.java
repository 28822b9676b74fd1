/*
 * Reads the parcelled params and settings from the extras and resolves a file path, finishing with
 * an error result code if the path is unusable or MuPDFCore cannot open it. The settings are
 * copied into the PDFConstants singleton before the reader is set up, because the drawing or
 * viewing mode is read from there. Each page comes from PageAdapter as a new MuPDFPageView. The
 * navigation screen is opened for a result, and a non-negative result code is taken as the page to
 * show. onDestroy releases the core, clears the launch flag and may delete the file.
 */
package com.evtania.app.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.office.support.pdf.params.PDFViewMode;
import com.evtania.app.pdf.core.MuPDFCore;
import com.evtania.app.pdf.view.impl.MuPDFPageView;
import com.evtania.app.pdf.view.impl.MuPDFReaderView;
import com.evtania.app.support.Params;
import com.evtania.app.utils.MD5Utils;

import java.io.File;
import java.util.Locale;

/**
 * The PDF viewer that PDFFileService starts by name: the pages of the file in "OpenFile" (or the params' local
 * address) in a reader, the page number, and the navigation screen (thumbnails, outline, bookmarks).
 */
public class PDFViewerActivity extends Activity {
    private static final String TAG = "示例文档组件";
    private static final int REQUEST_NAVIGATION = 1;

    private MuPDFCore core;
    private MuPDFReaderView readerView;
    private TextView pageIndicator;
    private String filePath;
    private boolean deleteLocalFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Params params = null;
        PDFSettings settings = null;
        if (extras != null) {
            // Without the app's class loader the bundle cannot rebuild the app's Parcelable
            // classes.
            extras.setClassLoader(Params.class.getClassLoader());
            params = extras.getParcelable("EDIT_FILE_PARAMS");
            settings = extras.getParcelable("VIEW_SETTINGS");
            String openFile = extras.getString("OpenFile");
            filePath = openFile != null ? Uri.parse(openFile).getPath()
                    : params != null ? params.getDocumentLocalAddress() : null;
        }
        // A blank path, a missing file or a directory all end here with INVALID_FILE_PATH.
        if (filePath == null || filePath.trim().equals("") || !new File(filePath).isFile()) {
            Log.e(TAG, "invalid file path!");
            setResult(PDFNavigationActivity.INVALID_FILE_PATH);
            finish();
            return;
        }
        // A file that exists but cannot be opened gives a different result code,
        // PAGE_DRAWER_INSTANCE_ERROR.
        try {
            core = new MuPDFCore(this, filePath);
        } catch (Exception e) {
            Log.e(TAG, "invalid file path!", e);
            setResult(PDFNavigationActivity.PAGE_DRAWER_INSTANCE_ERROR);
            finish();
            return;
        }
        applySettings(settings);
        // The flag is set only once the core is open. onDestroy clears it only when the core is
        // non-null, so the two match.
        PDFViewerOnCrash.addViewerLaunchFlag(extras);

        setContentView(R.layout.pdv_activity_viewer);
        pageIndicator = (TextView) findViewById(R.id.page_indicator);
        readerView = (MuPDFReaderView) findViewById(R.id.reader_view);
        // Falls back to a hash of the path, so the same file gets the same key on each launch when
        // no identifier is given.
        final String fileKey = params != null && params.getUniqueIdentifier() != null
                ? params.getUniqueIdentifier() : MD5Utils.md5(filePath);
        findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PDFViewerActivity.this, PDFNavigationActivity.class);
                intent.putExtra("FilePath", filePath);
                intent.putExtra("FileKey", fileKey);
                startActivityForResult(intent, REQUEST_NAVIGATION);
            }
        });
        // Must come after applySettings. Drawing needs the WRITE mode and a writable file; with no
        // settings, the cleared defaults decide.
        readerView.setMode(PDFConstants.getInstance().getViewMode() == PDFViewMode.WRITE
                && !PDFConstants.getInstance().isReadOnly() ? MuPDFReaderView.Mode.Drawing : MuPDFReaderView.Mode.Viewing);
        readerView.setLinksEnabled(true);
        readerView.setAdapter(new PageAdapter());
        readerView.setOnPageChanged(new Runnable() {
            @Override
            public void run() {
                showPageNumber();
            }
        });
        // Shows the first page's number, such as "1 / 12", before any page change.
        showPageNumber();
    }

    private void applySettings(PDFSettings settings) {
        // Cleared even when settings is null, so options from an earlier viewer never carry over.
        PDFConstants.clear();
        PDFConstants constants = PDFConstants.getInstance();
        if (settings == null) return;
        constants.setReadOnly(settings.isReadOnly());
        constants.setViewMode(settings.getViewMode());
        constants.setCommentType(settings.getCommentType());
        constants.setDrawType(settings.getDrawType());
        constants.setOrientation(settings.getOrientation());
        constants.setSignatureColor(settings.getAnnotationColor());
        constants.setSignatureDrawingWidth(settings.getAnnotationThickness());
        constants.setDeleteLocalFile(settings.isDeleteLocalFile());
        // Kept in a field because onDestroy reads it.
        deleteLocalFile = settings.isDeleteLocalFile();
    }

    private void showPageNumber() {
        // Locale.ROOT keeps ASCII digits. The index is zero-based, so index 0 of 12 pages reads "1
        // / 12".
        pageIndicator.setText(String.format(Locale.ROOT, "%d / %d",
                readerView.getDisplayedViewIndex() + 1, core.countPages()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Negative result codes are ignored. Any other code is a zero-based page index, which
        // setDisplayedViewIndex ignores if it is out of range.
        if (requestCode == REQUEST_NAVIGATION && resultCode >= 0) {
            readerView.setDisplayedViewIndex(resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null core means onCreate quit early, so no flag was set and no file is deleted.
        if (core != null) {
            core.onDestroy();
            PDFViewerOnCrash.clearViewerLaunchFlag();
            if (deleteLocalFile) {
                new File(filePath).delete();
            }
        }
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return core.countPages();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each call builds a fresh page view.
            MuPDFPageView pageView = new MuPDFPageView(PDFViewerActivity.this, core);
            pageView.setPage(position);
            return pageView;
        }
    }
}
