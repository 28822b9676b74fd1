/*
 * Builds the home screen that shows app tiles either in one header grid or in a paged scroll
 * layout, with an optional auto-sliding ad pager and an optional list of MCM document titles.
 * Construction stores the frame and scale settings, starts the load of the installed-app list with
 * this view as the callback, then inflates the layout for the current tile mode and wires the ad
 * and MCM views. Results arrive in callBackAllRes, which switches to the UI thread and refreshes
 * ads, MCM titles, local app records and tiles. Incoming tiles are handed to AppLocalDataManager
 * with the stored list, re-read from AppTileBeanDao, filtered and shown. A Handler posting message
 * 1 drives the ad carousel and is stopped when ads are absent or the view detaches, while the last
 * instance, TITLE_HEIGHT and the saved tile sizes are static or shared state.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter.AppAdPagerAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListBaseView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTileBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewFrameConfig;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.ChildViewPager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.PageIndicator;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.ScrollLayout;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileOptionVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * AppTile平铺模式的主页面
 */
public class AppTileMainView extends AppListBaseView implements
        ViewDataManager2.AppStoreDataCallback, AppStoreConstant {

    public static final String TAG = "AppTileMainActivity";

    /**
     * Set to the most recently constructed instance and returned by getInstance; this class never
     * clears it.
     */
    private static AppTileMainView mAppTileActivity = null;

    public final static int GRID_ITEMS_PER_PAGER = 8;

    /**
     * Static and written by initView, so every reader sees the value from the latest instance that
     * ran it.
     */
    public static int TITLE_HEIGHT = 0;
    public static int AD_HEIGHT = 0;
    public static int PAGER_TOP = 10;
    public static int ROWS = 3;
    public static int DEFAULT_ITEM_HEIGHT = 130;

    /**
     * Delay between automatic ad slides, in milliseconds (10 seconds).
     */
    protected static final long AD_SLIDE_DELAY_TIME = 10000;

    public static final int ACTION_ADD_APP_CODE = 0;

    private WWidgetData mWgtData;
    private EUExAppStoreMgr mEUExAppStoreMgr;

    private LayoutInflater mInflater;

    private HeaderGridView mAppsTileListGridView;
    private ScrollLayout mAppsTileScrollLayout;
    private PageIndicator mTilePageIndicator;

    private View mAdViewPagerLayout;
    private Button mDelTileOkBtn;

    private PageIndicator mAdPageIndicator;
    private ChildViewPager mAdViewPager;
    private AppAdPagerAdapter adPagerAdapter;

    private TextView mEnterMCMTextView;
    private LinearLayout mMCMTitleLayout;

    private ViewFrameConfig mViewFrameConfig = new ViewFrameConfig();

    /**
     * Last scroll state reported by the ad pager; the carousel handler only advances while it is
     * idle, and onResume and onPageSelected reset it to idle.
     */
    private int currentPageState = ViewPager.SCROLL_STATE_IDLE;
    private AppTileListAdapter appsTileAdapter;
    private AppTileListAdapterScroll appsTileAdapterScoll;

    /**
     * Tile height for the paged layout, computed in setupNewUI after subtracting the delete button
     * area; updateTileUIScoll sizes the page indicator from it.
     */
    private int tileHeightScroll;

    /**
     * When htmlScale is 0, TITLE_HEIGHT is measured from the window instead of derived from the
     * frame; nowScale is passed to the tile size calculations.
     */
    private float htmlScale;
    private float nowScale;
    private int mainActivityHeight;

    public AppTileMainView(Context context,
                           EUExAppStoreMgr euExAppStoreMgr,
                           WWidgetData widgetData,
                           ViewFrameConfig viewFrameConfig,
                           int mainActivityHeight,
                           float htmlScale,
                           float nowScale) {
        super(context);
        // Assigned before init so getInstance already returns this object while the data load and
        // views are being set up.
        mAppTileActivity = this;
        mInflater = LayoutInflater.from(mContext);
        EUExUtil.init(mContext);
        this.mainActivityHeight = mainActivityHeight;
        this.mViewFrameConfig = viewFrameConfig;
        mWgtData = widgetData;
        mEUExAppStoreMgr = euExAppStoreMgr;
        this.htmlScale = htmlScale;
        this.nowScale = nowScale;
        init();
    }

    public static AppTileMainView getInstance() {
        return mAppTileActivity;
    }

    /**
     * 初始化类
     */
    private void init() {
        // Loading starts before the views exist; the refresh methods reached from the load
        // callback dereference the ad, MCM and tile views created in initView, so those must exist
        // by the time the callback runs on the UI thread.
        initData();
        initView();
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // The created object is not stored here; this view is passed to it as the data callback.
        new ViewDataManager2(mContext,
                mWgtData, mEUExAppStoreMgr, this);

        // Passes the install-list URL plus the MCM and ad display flags, with this view as the
        // callback whose callBackAllRes receives the result.
        ViewDataManager2.performAsyncLoadMyAppListDataAction(mContext,
                mWgtData, AppStoreURLMgr.getUrlInstallAppList(), this, isShowMCMDocument(),
                AppStoreOptionVO.isShowAdView(), true);
    }

    private void initView() {
        View mContentView;
        // Each branch returns early when its own layout is already in place, so calling initView
        // again (as refresh does) rebuilds content only after the tile mode option has changed;
        // the other mode's reference is nulled so the check works after switching back.
        if (AppTileOptionVO.isShowAllTileInOnePage()) {
            if (mAppsTileListGridView != null) {
                return;
            }
            // Clears the previous mode's content first, because the inflate below attaches the new
            // layout to this view.
            removeAllViewsInLayout();
            if(mAppsTileScrollLayout!=null){
                mAppsTileScrollLayout = null;
            }
            mContentView = mInflater.inflate(
                    EUExUtil.getResLayoutID("plugin_appstoremgr_tile_main_layout"), this, true);
            mAppsTileListGridView = (HeaderGridView) mContentView
                    .findViewById(EUExUtil.getResIdID("app_tile_headergridview"));
            mAppsTileScrollLayout = null;

        } else {
            if (mAppsTileScrollLayout != null) {
                return;
            }
            removeAllViewsInLayout();
            if(mAppsTileScrollLayout!=null){
                mAppsTileScrollLayout = null;
            }
            mContentView = mInflater
                    .inflate(
                            EUExUtil.getResLayoutID("plugin_appstoremgr_tile_main_layout_scroll"),
                            this, true);

            mAppsTileScrollLayout = (ScrollLayout) mContentView
                    .findViewById(EUExUtil.getResIdID("app_tile_scroll_layout"));
            mTilePageIndicator = (PageIndicator) mContentView
                    .findViewById(EUExUtil.getResIdID("tile_page_indictor"));
            mAppsTileListGridView = null;
        }

        // Without an HTML scale the offset is the given activity height minus the decor view's
        // measured height, which is only known after a layout pass.
        if(htmlScale == 0) {
            final View contextView = ((Activity)mContext).getWindow().getDecorView();
            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = contextView.getMeasuredHeight();
                    LogUtils.logDebug("onGlobalLayoutheight==" + height + " width=="
                            + contextView.getMeasuredWidth());
                    TITLE_HEIGHT = AppTileMainView.this.mainActivityHeight - height;
                    System.out.println("mainActivityHeight:" + mainActivityHeight + " height:" + height);
                    // Removes itself so the offset is computed once, on the first layout.
                    contextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            };
            contextView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            // Example: a frame y of 50 with htmlScale 2.0 gives TITLE_HEIGHT 100.
            TITLE_HEIGHT = (int)(mViewFrameConfig.y * htmlScale);
            System.out.println("TITLE_HEIGHT:" + TITLE_HEIGHT + " scale:" + htmlScale);
        }
        // setupNewUI also recreates the ad pager and MCM views, so they are rebuilt whenever the
        // layout is switched.
        setupNewUI(mContentView);

    }

    private boolean isShowMCMDocument(){
        return AppStoreUtils.isMCMExist()
                && AppStoreOptionVO.isShowMCMDocument();
    }

    /**
     * 刷新广告数据
     *
     * @param adList 广告实体
     */
    private void refreshAdData(List<AppBean> adList) {
        // No ads: carousel messages are removed and the whole ad area is hidden, leaving the
        // pager's adapter as it is.
        if (adList == null || adList.size() <= 0) {
            handler.removeMessages(1);
            mAdViewPagerLayout.setVisibility(View.GONE);
            LogUtils.logDebug("refreshAdData: AD list is not exist");
            return;
        }


        mAdViewPagerLayout.setVisibility(View.VISIBLE);

        int actualAdsCount = adList.size();

        // One adapter per pager; setupNewUI resets it to null whenever a new pager is inflated.
        if (adPagerAdapter == null) {
            adPagerAdapter = new AppAdPagerAdapter(mContext, adList,
                    mAdViewPager);
            mAdViewPager.setAdapter(adPagerAdapter);
        } else {
            adPagerAdapter.refreshAdData(adList);
        }

        mAdPageIndicator.setTotalPageSize(actualAdsCount);


        // Starts near Short.MAX_VALUE at a multiple of the ad count: with 3 ads, 32767 % 3 is 1,
        // giving 32766, which onPageSelected maps to ad 0.
        int center = Short.MAX_VALUE;
        // 保证第一张显示第一种广告
        int adStartPosition = center - center % actualAdsCount;
        mAdViewPager.setCurrentItem(adStartPosition, true);

        // Starts the carousel; each handled message schedules the next one.
        handler.sendEmptyMessage(1);
    }

    /**
     * 刷新数据
     *
     * @param result 数据对象
     */
    private void refreshAllData(ViewDataManager2.AppStoreData result,
                                final boolean isFromNet) {
        // Reached only from callBackAllRes with a null result: after the toast, tiles are reloaded
        // from the local table and the carousel is stopped.
        if (result == null) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"),
                    Toast.LENGTH_SHORT).show();
            refreshAppTileData(null, isFromNet);
            handler.removeMessages(1);
        } else {
            if (AppStoreOptionVO.isShowAdView()) {
                refreshAdData(result.adList);
            }
            if (isShowMCMDocument()) {
                refreshMCMData(result.mcmTitleList);
            }
            refreshAppTileData(result.tileList, isFromNet);
        }
    }


    /**
     * Hands the installed-app list from the server and the current AppBeanDao rows to
     * AppLocalDataManager.
     */
    private void refreshAppData(List<AppBean> installAppList) {
        AppBeanDao appBeanDao = new AppBeanDao(mContext);
        List<AppBean> dbAppBeans = appBeanDao.getAppBeanList();
        AppLocalDataManager.refrshAppData(mContext, installAppList, dbAppBeans,
                true);
    }

    /**
     * 刷新平铺数据
     *
     * @param tilesList 平铺数据实体
     */
    private void refreshAppTileData(ArrayList<AppTileBean> tilesList,
                                    final boolean isFromNet) {
        // The stored list is read first so it can be given to the merge as the previous state and
        // reused when the data is local.
        AppTileBeanDao appTileBeanDao = new AppTileBeanDao(mContext);
        ArrayList<AppTileBean> localTilesList = appTileBeanDao.getAppTileList();


        // Only a non-null network list is merged; an empty one still shows the no-data toast and
        // is still passed on. A null list or a local refresh leaves the table untouched.
        if (tilesList != null) {
            if (isFromNet) {
                if (tilesList == null || tilesList.size() == 0) {
                    ViewUtils.showToast(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"),
                            Toast.LENGTH_LONG);
                }
                AppLocalDataManager.refrshAppTileData(mContext, tilesList,
                        localTilesList);
            }
        } else {
            LogUtils.logDebug("tilesList is null, use local data");

        }

        // After a merge the table is read again; for local refreshes the earlier snapshot is used,
        // so the tilesList argument is never displayed directly.
        ArrayList<AppTileBean> temList = isFromNet ? appTileBeanDao
                .getAppTileList() : localTilesList;

        // The filtered list goes to the adapter of the current tile mode, matching the layout
        // chosen in initView.
        List<AppTileBean> showTileList = AppTileBean.getShowTileList(mContext,
                temList);
        if (AppTileOptionVO.isShowAllTileInOnePage()) {
            updateTileUI(showTileList);
        } else {
            updateTileUIScoll(showTileList);
        }

    }

    /**
     * 刷新MCM标题数据
     *
     * @param mcmTitleList 数据实体
     */
    private void refreshMCMData(List<AppBean> mcmTitleList) {
        // Null or empty hides the title container; otherwise its children are rebuilt from scratch
        // so repeated refreshes do not accumulate titles.
        if (mcmTitleList == null || mcmTitleList.size() == 0) {
            mMCMTitleLayout.setVisibility(View.GONE);
            LogUtils.logDebug("mcmTitleList is empty");
            return;
        }
        mMCMTitleLayout.setVisibility(View.VISIBLE);
        mMCMTitleLayout.removeAllViews();
        for (int i = 0; i < mcmTitleList.size(); i++) {
            AppBean appBean = mcmTitleList.get(i);
            TextView textView = (TextView) View.inflate(mContext,
                    EUExUtil.getResLayoutID("plugin_appstoremgr_mcmtitle_item"), null);
            textView.setText(appBean.getMcmDocumentTitle());
            textView.setTextSize(16);
            textView.setSingleLine(true);
            // The bean is stored as the tag so mMCMOnClickListener can send its document JSON when
            // the title is tapped.
            textView.setTag(appBean);
            textView.setEms(13);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(mMCMOnClickListener);
            mMCMTitleLayout.addView(textView);
        }
    }



    /**
     * handler定时轮播广告
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one handled: it advances one page when no drag or settle is in
            // progress, and re-posts itself regardless, so a tick skipped during a scroll is
            // retried after AD_SLIDE_DELAY_TIME.
            switch (msg.what) {
                case 1:
                    if (mAdViewPager != null) {
                        if (currentPageState == ViewPager.SCROLL_STATE_IDLE) {
                            if (mAdViewPager.getAdapter() != null) {
                                int current = mAdViewPager.getCurrentItem();
                                mAdViewPager.setCurrentItem(current + 1, true);
                            }
                        }
                        /*广告只有一条时不再滚动*/
                        if (adPagerAdapter.getActualCount() != 1) {
                            handler.sendEmptyMessageDelayed(1,
                                    AD_SLIDE_DELAY_TIME);
                        }


                    }
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * 广告被点击
     *
     * @param actionUrl
     */
    public void adClick(String actionUrl) {
        // Forwards the tapped ad's action URL to the plugin object.
        mEUExAppStoreMgr.adPicClick(actionUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tells the plugin the tiles home page is closing, with an empty argument array, and stops
        // the carousel so no further messages touch the detached pager.
        if (mEUExAppStoreMgr != null) {
            mEUExAppStoreMgr.closeTilesHomePage(new String[0]);
        }
        handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logDebug("AppTileMainActivity onResume");
        // Resets the state so the carousel is not left blocked by a non-idle value recorded before
        // the pause.
        currentPageState = ViewPager.SCROLL_STATE_IDLE;
    }

    /**
     * 刷新
     */
    public void refresh() {
        // initView only rebuilds views when the tile mode has changed; tiles are then reloaded
        // from the local table without a network request.
        initView();
        refreshLocalAppTileData();
    }

    /**
     * View updates are posted with runOnUiThread; a null result takes the no-data path and skips
     * cbOpenTilesHomePage, while a full result also syncs app records and merges the network
     * tiles.
     */
    @Override
    public void callBackAllRes(final ViewDataManager2.AppStoreData result) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(result == null) {
                    refreshAllData(result, false);
                    return;
                }
                if (AppStoreOptionVO.isShowAdView()) {
                    refreshAdData(result.adList);
                }
                if (isShowMCMDocument()) {
                    refreshMCMData(result.mcmTitleList);
                }
                refreshAppData(result.appList);
                refreshAppTileData(result.tileList, true);
                // Notifies the plugin only after ads, MCM titles and tiles are refreshed.
                mEUExAppStoreMgr.cbOpenTilesHomePage();
            }
        });
    }

    /**
     * Callback path that redisplays tiles from the local table only.
     */
    @Override
    public void refreshLocalData() {
        refreshLocalAppTileData();
    }

    /**
     * The list read here is passed as tilesList, but with isFromNet false refreshAppTileData
     * displays its own snapshot instead.
     */
    public void refreshLocalAppTileData() {
        AppTileBeanDao appTileBeanDao = new AppTileBeanDao(mContext);
        refreshAppTileData(appTileBeanDao.getAppTileList(), false);
    }

    /**
     * Passes the tiles string straight to the plugin callback.
     */
    public void finishWidget(String tiles) {
        mEUExAppStoreMgr.cbToFinishWidget(tiles);
    }

    /**
     * 刷线下方平铺图标界面
     * @param tilesList
     */

    private void updateTileUI(List<AppTileBean> tilesList) {

        // Flags read by AppTileListAdapter: home-page mode, an add-tile icon only when all apps
        // are not already shown in the main view, not placed first, and deletion enabled.
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("IS_HOME_PAGE", true);
            jsonObj.put("IS_SHOW_ADD_TILE_ICON",

                    !AppStoreOptionVO.isShowAllAppsInMain());
            jsonObj.put("IS_ADD_TILE_ICON_FIRST", false);
            jsonObj.put("CAN_DEL_TILE", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter is created on each refresh rather than updating the old one.
        appsTileAdapter = new AppTileListAdapter(this, mContext, tilesList,
                mAppsTileListGridView, jsonObj);

        mAppsTileListGridView.setAdapter(appsTileAdapter);
    }


    private void updateTileUIScoll(List<AppTileBean> data) {
        // Same adapter flags as updateTileUI.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("IS_HOME_PAGE", true);
            jsonObj.put("IS_SHOW_ADD_TILE_ICON", !AppStoreOptionVO.isShowAllAppsInMain());
            jsonObj.put("IS_ADD_TILE_ICON_FIRST", false);
            jsonObj.put("CAN_DEL_TILE", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appsTileAdapterScoll = new AppTileListAdapterScroll(this, mContext,
                data, mAppsTileScrollLayout, jsonObj);

        /**
         * 按每页3列4行算出共有几页（多出的一项为添加图标）
         */
        int tileViewPageNums = (int) Math.ceil((data.size() + 1)
                / 12.0f);

        // The 3 columns and 4 rows match the 12 in the page count: 23 tiles plus the add icon give
        // 24/12 = 2 pages, while 24 tiles give 25/12, rounded up to 3.
        mAppsTileScrollLayout.setColCount(3);
        mAppsTileScrollLayout.setLineCount(4);
        mAppsTileScrollLayout.setAdapter(appsTileAdapterScoll);

        // Indicator height is 15% of one scroll-mode tile height, so a tileHeightScroll of 200
        // gives 30 pixels.
        mTilePageIndicator.initViews();
        RelativeLayout.LayoutParams pageIndicatorParams = (RelativeLayout.LayoutParams) mTilePageIndicator.getLayoutParams();
        pageIndicatorParams.height = (int)(tileHeightScroll*0.15f);
        mTilePageIndicator.setLayoutParams(pageIndicatorParams);
        mTilePageIndicator.setTotalPageSize(tileViewPageNums);
        mTilePageIndicator.setCurrentPage(0);

        // On each page change the indicator takes the layout's own page count, replacing the
        // estimate above, and marks lastPIndex as current.
        mAppsTileScrollLayout
                .setOnPageChangedListener(new ScrollLayout.OnPageChangedListener() {

                    @Override
                    public void onPage2Other(int pageCount, int pageIndex,
                                             int lastPIndex) {
                        mTilePageIndicator.setTotalPageSize(pageCount);
                        mTilePageIndicator.setCurrentPage(lastPIndex);
                    }
                });
        mAppsTileScrollLayout.refreView();
    }

    private View.OnClickListener mMCMOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The fixed enter-document-center text opens MCM with an empty string; a title view
            // opens it with its bean's document JSON; any other view is ignored.
            if (v == mEnterMCMTextView) {
                mEUExAppStoreMgr.cbStartMCM("");
                return;
            } else {
                Object tag = v.getTag();
                if (tag != null && tag instanceof AppBean) {
                    AppBean appBean = (AppBean) tag;
                    mEUExAppStoreMgr.cbStartMCM(appBean
                            .getMcmDocumentTitleJsonData());
                    return;
                }
            }
        }
    };

    @SuppressWarnings({"deprecation", "static-access"})
    private void setupNewUI(View mainContentView) {
        // The delete-confirm button must exist in both tile layouts, since getDeltetAppOkBtnHight
        // reads its layout params later in this method.
        mDelTileOkBtn = (Button) mainContentView
                .findViewById(EUExUtil.getResIdID("plugin_appstoremgr_del_tile_ok_button"));
        /*广告动画*/
        mAdViewPagerLayout = mInflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_adv_viewpager_layout"),
                null);
        // The ad area just inflated has no parent; only the one-page grid attaches it, as a
        // header, so in scroll mode it and the MCM views are built but not placed in a container
        // here.
        mAdViewPager = (ChildViewPager) mAdViewPagerLayout
                .findViewById(EUExUtil.getResIdID("ad_viewpager"));
        // The new pager needs its own adapter, created by the next ad refresh.
        handler.removeMessages(1);
        adPagerAdapter = null;
        mAdViewPager.setBackgroundColor(Color.WHITE);
        mAdPageIndicator = (PageIndicator) mAdViewPagerLayout
                .findViewById(EUExUtil.getResIdID("ad_page_indictor"));
        mAdViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A settled selection counts as idle; the position is reduced modulo the real ad
                // count, e.g. 32768 with 3 ads is ad 2, and the size 0 check avoids a division by
                // zero.
                currentPageState = ViewPager.SCROLL_STATE_IDLE;
                int size = adPagerAdapter.getActualCount();
                if (size == 0) {
                    return;
                }
                int actualIndex = position % size;
                mAdPageIndicator.setCurrentPage(actualIndex);
                mAdViewPager.setmIndex(actualIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Recorded for the carousel handler, which skips advancing while dragging or
                // settling.
                currentPageState = state;

            }
        });

        mAdViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch(int position) {
                // Taps go to whichever adapter the pager currently holds, with the plugin passed
                // along for the click action.
                AppAdPagerAdapter adAdapter = (AppAdPagerAdapter) mAdViewPager
                        .getAdapter();
                adAdapter.onADPageClick(position, mEUExAppStoreMgr);
            }
        });
        /*设置是否显示广告动画*/
        if (!AppStoreOptionVO.isShowAdView()) {
            // Hidden up front when ads are disabled; callBackAllRes then never calls
            // refreshAdData.
            mAdViewPagerLayout.setVisibility(GONE);
            mAdViewPager.setVisibility(GONE);
            mAdPageIndicator.setVisibility(GONE);
        }
        /*----------------MCM入住模块添加------------------------------*/
        /*MCM入住文本配置*/
        mEnterMCMTextView = new TextView(mContext);
        mEnterMCMTextView.setGravity(Gravity.RIGHT);
        mEnterMCMTextView.setTextColor(getResources().getColorStateList(
                EUExUtil.getResColorID("plugin_appstoremgr_mcmtitle_item_text_color_selector")));
        mEnterMCMTextView.setClickable(true);
        mEnterMCMTextView.setText(EUExUtil.getString("plugin_appstore_into_document_center"));
        mEnterMCMTextView.setOnClickListener(mMCMOnClickListener);
        /*MCM标题容器*/
        mMCMTitleLayout = new LinearLayout(mContext);
        // Holds one TextView per MCM title, refilled by refreshMCMData.
        mMCMTitleLayout.setOrientation(LinearLayout.VERTICAL);
        if (!isShowMCMDocument()) {
            mEnterMCMTextView.setVisibility(View.GONE);
            mMCMTitleLayout.setVisibility(View.GONE);
        }
        // Header order puts the ads above the enter text and the title list.
        if (AppTileOptionVO.isShowAllTileInOnePage()) {
            mAppsTileListGridView.addHeaderView(mAdViewPagerLayout);
            mAppsTileListGridView.addHeaderView(mEnterMCMTextView);
            mAppsTileListGridView.addHeaderView(mMCMTitleLayout);
        }
        /*----------------MCM入住模块添加------------------------------*/
        int widthHD = ViewUtils.getTileItemWidth(mViewFrameConfig.width, 3, nowScale);
        // Sizes come from the frame width with 3 columns and the frame height with 4 rows; the
        // scroll height first subtracts the delete button area, the other height subtracts
        // nothing.
        tileHeightScroll = ViewUtils.getTileItemHight(mViewFrameConfig.height, getDeltetAppOkBtnHight(), 4, nowScale);
        int heightHD = ViewUtils.getTileItemHight(mViewFrameConfig.height, 0, 4, nowScale);
        // The three sizes go to the pluginAppStoreTileViewConfig preferences, overwriting values
        // from any earlier layout.
        SharedPrefUtils.putInt(mContext,
                "pluginAppStoreTileViewConfig",
                "pluginAppStoreTileWidth", widthHD);
        SharedPrefUtils.putInt(mContext,
                "pluginAppStoreTileViewConfig",
                "pluginAppStoreTileHeight", heightHD);
        SharedPrefUtils.putInt(mContext,
                "pluginAppStoreTileViewConfig",
                "pluginAppStoreTileHeightScroll", tileHeightScroll);
    }

    public EUExAppStoreMgr getEUExAppStoreMgrInstance() {
        return mEUExAppStoreMgr;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        switch (keyCode) {
            // 有未完成的任务时拦截返回键
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed while the shared task list has pending tasks; otherwise false
                // is returned without calling super, so the event is not consumed here.
                AppTaskList taskList = ViewDataManager2.getAppTaskList();
                if (taskList != null && !taskList.isEmpty()) {
                    flag = true;
                    LogUtils.logDebug("onBackKeyDown with AppTaskList isn't null");
                } else {
                    flag = false;
                    LogUtils.logDebug("onBackKeyDown");
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back release is never consumed here.
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    public Button getDeltetAppOkButton() {
        return mDelTileOkBtn;
    }

    public int getDeltetAppOkBtnHight() {
        // Uses the button's declared layout height plus a fixed 20 pixels, e.g. 80 gives 100, so a
        // fixed pixel height in the layout is assumed.
        return mDelTileOkBtn.getLayoutParams().height + 20;
    }
}
