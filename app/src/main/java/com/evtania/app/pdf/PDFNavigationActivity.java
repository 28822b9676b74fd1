/*
 * Shows a tabbed navigator for a PDF file, with thumbnails, outline and bookmarks pages in a
 * ViewPager, and finishes with a result code: the chosen page index or a negative error. onCreate
 * checks the path from the FilePath extra, creates one MuPDFPageDrawer shared by the thumbnail and
 * bookmark tabs, and listens on the shared DrawingState so the progress bar tracks rendering. The
 * back button, the go-back control and page selection each ask blockGoingBack first, and do
 * nothing while drawing is unfinished. A NoBookmarksRetrieved broadcast leaves through goBack, so
 * it is blocked the same way.
 */
package com.evtania.app.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evtania.app.pdf.core.DrawingState;
import com.evtania.app.pdf.core.MuPDFPageDrawer;
import com.evtania.app.pdf.view.NavigationEventListener;
import com.evtania.app.pdf.view.bookmark.PDFNavigationBookmarksFragment;
import com.evtania.app.pdf.view.outline.PDFNavigationOutlineFragment;
import com.evtania.app.pdf.view.thumbnails.PDFNavigationThumbnailsFragment;

import java.io.File;

/**
 * PDF导航，目前使用TabLayout组件，分别有缩略图、大纲和书签组件；
 *
 * 结束后的返回码为
 *
 * -2，文件路径无效；
 *
 * -3，转成图片失败，缩放图图片与大纲无法显示
 *
 * -1，无选择
 *
 * >= 0, 返回具体选择的页面索引
 *
 */
@SuppressWarnings("ConstantConditions")
public class PDFNavigationActivity extends AppCompatActivity implements DrawingState.EventListener, NavigationEventListener {

    public static final int INVALID_FILE_PATH = -2;
    public static final int NO_RESULT_ERROR = -1;

    /**
     * The source view is not read, which lets the bookmarks receiver call this with null.
     */
    public void goBack(final View source) {
        if (!blockGoingBack()){
            setResult(NO_RESULT_ERROR);
            finish();
        }
    }

    @Override
    public void navigateToPage(final int pageIndex) {
        if (!blockGoingBack()){
            // Negative indices collapse to NO_RESULT_ERROR: a selection of -5 returns -1, while 7
            // returns 7.
            setResult(pageIndex < 0 ? NO_RESULT_ERROR : pageIndex);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        if (!blockGoingBack()){
            // setResult has to come before super.onBackPressed, which finishes the activity and
            // fixes the result it delivers.
            setResult(NO_RESULT_ERROR);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdv_activity_navigation);

        final Intent startIntent = getIntent();
        final Bundle bundleExtras = startIntent.getExtras();
        if (bundleExtras != null){
            filePath = bundleExtras.getString("FilePath");
            fileKey = bundleExtras.getString("FileKey");
        }
        // A null, blank or nonexistent path ends the activity with INVALID_FILE_PATH before any
        // view is wired.
        if (filePath == null || filePath.trim().equals("") || !new File(filePath).exists()) {
            Log.e("示例文档组件", "invalid file path!");
            setResult(INVALID_FILE_PATH);
            finish();
            return;
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final DrawingState state = DrawingState.getInstance();
        // DrawingState is a shared instance, and registering here routes its drawing start and
        // finish callbacks to the progress bar.
        state.setEventListener(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        final ImageButton goBackButton = (ImageButton) findViewById(R.id.go_back);
        // The back control is only made visible on Lollipop and later; on older versions it keeps
        // the layout's visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            goBackButton.setVisibility(View.VISIBLE);
        }

        try {
            pdfPageDrawer =
                    new MuPDFPageDrawer(this, filePath, defaultThumbnailWidth, defaultThumbnailHeight);
        }catch (Exception ex){
            // onCreate does not return after this, so pdfPageDrawer stays null for the tabs and
            // the receiver below is still registered.
            setResult(PAGE_DRAWER_INSTANCE_ERROR);
            ex.printStackTrace();
            finish();
        }

        evtNoBookmarksRetrievedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                PDFNavigationActivity.this.goBack(null);
            }
        };
        registerReceiver(evtNoBookmarksRetrievedReceiver, new IntentFilter("PDFKit2.Event.NoBookmarksRetrieved"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are checked because an early finish in onCreate leaves them unset.
        if (pdfPageDrawer != null)
            pdfPageDrawer.onDestroy();
        if (evtNoBookmarksRetrievedReceiver != null)
            unregisterReceiver(evtNoBookmarksRetrievedReceiver);
    }

    @Override
    public void onDrawingFinished() {
        if (progressBar != null){
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDrawingStart() {
        if (progressBar != null){
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // onCreate returns before building the adapter whenever filePath is null, so here this
            // yields 3 tabs.
            return filePath != null ? 3 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment for that position is in the
            // FragmentManager, so these fields hold the most recently created instances.
            if (position == 0) {
                thumbnailsFragment = new PDFNavigationThumbnailsFragment();
                thumbnailsFragment.setPageDrawer(pdfPageDrawer);
                thumbnailsFragment.setNavigationEventListener(PDFNavigationActivity.this);
                return thumbnailsFragment;
            }else if (position == 1) {
                outlineFragment = new PDFNavigationOutlineFragment();
                outlineFragment.setNavigationEventListener(PDFNavigationActivity.this);
                return outlineFragment;
            } else {
                bookmarksFragment = PDFNavigationBookmarksFragment.newInstance(filePath, PDFNavigationActivity.this.fileKey);
                bookmarksFragment.setPageDrawer(pdfPageDrawer);
                bookmarksFragment.setNavigationEventListener(PDFNavigationActivity.this);
                return bookmarksFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "缩略图";
                case 1:
                    return "文档大纲";
                case 2:
                    return "书签";
            }
            // Positions past 2 have no title.
            return null;
        }
    }

    public static final int PAGE_DRAWER_INSTANCE_ERROR = -3;
    protected SectionsPagerAdapter mSectionsPagerAdapter;
    protected PDFNavigationBookmarksFragment bookmarksFragment;
    protected PDFNavigationOutlineFragment outlineFragment;
    protected ViewPager mViewPager;
    protected PDFNavigationThumbnailsFragment thumbnailsFragment;
    protected ProgressBar progressBar;
    private String filePath;
    private String fileKey;
    private BroadcastReceiver evtNoBookmarksRetrievedReceiver;

    private MuPDFPageDrawer pdfPageDrawer;
    /**
     * Thumbnail width and height passed to MuPDFPageDrawer in onCreate.
     */
    protected int defaultThumbnailWidth = 212;
    protected int defaultThumbnailHeight = 300;

    /**
     * 检查是否在绘制
     * @return 返回true则正在绘制，即不响应用户操作
     */
    private boolean blockGoingBack(){
        // Leaving is blocked while the shared DrawingState reports unfinished drawing, and the
        // user is told by a long Snackbar anchored on the pager.
        boolean isDrawing = !DrawingState.getInstance().finished();
        if (isDrawing){
            Snackbar.make(mViewPager, "正在整理文档数据，请等待片刻", Snackbar.LENGTH_LONG).show();
        }
        return isDrawing;
    }
}
