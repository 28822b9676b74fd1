/*
 * Bridges calls from a web page into a native app-store feature. Methods that take String[] parse
 * their arguments and then do one of three things: pass the work to data managers, build native
 * views laid over the web view, or answer at once through jsCallback with one of the CALLBACK_
 * names. Native views are added and removed on the UI thread and tracked in a static tag-to-view
 * map, while static opened flags keep most screens from being added twice. Frame geometry from the
 * page goes into two static ViewFrameConfig objects, and views read it back through
 * getUserViewFrameConfig. Static helpers reach the instance last recorded by open or
 * openTilesHomePage, which decides where download progress and loadWidget results are delivered.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver.PackageInstalledReceiver;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.AppDetailsView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.AppInfoDiscussView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.AppInfoView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.SubmitAppDiscussView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListBaseView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppSearchActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.AppTileMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.SubAppListMgrView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.TileListMgrView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewFrameConfig;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AutoDownloadAppOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppListVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppVersionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetTilesVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.SubmitAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Plugin object created per browser view, but nearly all of its state is static, so several
 * instances share the same opened flags, frames, view map and throttle table.
 */
public class EUExAppStoreMgr extends EUExBase implements AppStoreConstant {
    /**
     * Context handed to the constructor; the methods below use mContext from the base class and
     * cast it to Activity for runOnUiThread, so the plugin must live in an Activity.
     */
    public Context mBrowserContext;
    /**
     * Only open and openTilesHomePage assign this, not the constructor, so the static callbacks
     * (onStartDownload, cbGetProgress, cbLoadWidget) send nothing until one of those has run.
     */
    private static EUExAppStoreMgr sInstance;
    /**
     * Shared agent obtained once per instance; checkUpdate forwards its work here only when it is
     * non-null.
     */
    private AppStoreAgent mAppStoreAgent;

    /**
     * Set when this instance builds the store view and cleared by closeMyAppActivity; refresh and
     * setHidden do nothing while it is null.
     */
    private AppStoreMainView mAppStoreMainView;
    /**
     * Set by showAppTilesHomePage and cleared by closeTilesHomePage; refreshTiles checks it before
     * calling the view's static getInstance.
     */
    private AppTileMainView mAppTileMainView;

    // 判断页面是否被打开
    private static boolean isAppsListOpened = false;
    /**
     * These flags are static, so a screen opened from one web page counts as open for every other
     * instance of the plugin until it is closed.
     */
    private static boolean isAppStoreOpened = false;
    private static boolean isAppDetialOpened = false;
    private static boolean isSubmitAppEvaluateOpened = false;
    private static boolean isAppTileOpened = false;
    private static boolean isSubAppMgrOpened = false;
    private static boolean isMoreTilesOpened = false;
    /**
     * Store frame written by open, setFrame, setStoreFrame and openTilesHomePage, already
     * multiplied by scale when stored.
     */
    public static ViewFrameConfig storeViewFrameConfig = new ViewFrameConfig();
    /**
     * App-list frame written by setStoreFrame and setAppListViewFrame; getUserViewFrameConfig
     * prefers it over the store frame once it is initialised.
     */
    public static ViewFrameConfig appListViewFrameConfig = new ViewFrameConfig();
    /**
     * Multiplier applied to every stored frame value and to the open coordinates; nothing shown
     * reassigns it, so with 1.0 a frame of 10,20,300,400 is stored unchanged.
     */
    private float scale = 1.0f;
    /**
     * Starts at 0 and is set from a fifth frame argument or from a parsed app-list frame; it is
     * passed only to view constructors, so changing it affects views built afterwards.
     */
    private float htmlScale = 0.0f;
    /**
     * Overwritten by every constructor, so the static getCurrentWidget returns the widget of the
     * most recently created instance.
     */
    private static WWidgetData curWData;
    /**
     * Captured once, by the first instance that passes the isInit check, and never changed
     * afterwards.
     */
    private static WWidgetData rootWData;
    /**
     * False after open is called with zero or one argument, and true after a four-argument open or
     * openTilesHomePage; installApp and onActivityResult track install results only while it is
     * false.
     */
    public static boolean isVisibleAppStroe = true;
    /**
     * Filled lazily from the appstore_host string resource, or from an explicit host argument to
     * open or openTilesHomePage, and passed to AppStoreURLMgr.initUrls.
     */
    private String appstore_host = "";

    // 回调函数
    public static final String CALLBACK_GET_APPSTORE_HOST = "uexAppStoreMgr.cbGetAppStoreHost";
    /**
     * Each constant is the JavaScript function name that jsCallback invokes; the cb-prefixed names
     * answer a page call, while on-prefixed ones are sent from methods driven by native events
     * such as clicks or download start.
     */
    public static final String CALLBACK_ENTER_APP_STORE = "uexAppStoreMgr.cbEnterAppStore";
    public static final String CALLBACK_CLOSE_APP_STORE = "uexAppStoreMgr.cbCloseAppStore";
    public static final String CALLBACK_GET_MY_APPS = "uexAppStoreMgr.cbGetMyApps";
    public static final String CALLBACK_ON_APP_CLICK = "uexAppStoreMgr.onAppClick";
    public static final String CALLBACK_ON_APP_DETIAL_CLICK = "uexAppStoreMgr.onAppDetialClick";
    public static final String CALLBACK_ON_SUBMIT_APP_EVALUATE_CLICK = "uexAppStoreMgr.onSubmitAppEvaluate";
    public static final String CALLBACK_ON_SUBMIT_APP_EVALUATE_COMPLETE = "uexAppStoreMgr.onSubmitAppEvaluateComplete";
    public static final String CALLBACK_GET_SOFTTOKEN = "uexAppStoreMgr.cbGetSoftToken";
    public static final String CALLBACK_START_MCM = "uexAppStoreMgr.cbStartMCM";
    public static final String CALLBACK_START_WIDGET = "uexAppStoreMgr.startWidget";
    public static final String CALLBACK_OPEN = "uexAppStoreMgr.cbOpen";
    public static final String CALLBACK_DELETE_MY_APPS = "uexAppStoreMgr.cbDeleteMyApps";
    public static final String CALLBACK_GET_APP_LIST = "uexAppStoreMgr.cbGetAppList";
    public static final String CALLBACK_GET_APP_DETAIL = "uexAppStoreMgr.cbGetAppDetail";
    public static final String CALLBACK_GET_CATEGORY_LIST = "uexAppStoreMgr.cbGetCategoryList";
    public static final String CALLBACK_GET_APP_EVALUTE = "uexAppStoreMgr.cbGetAppEvalute";
    public static final String CALLBACK_SUBMIT_APP_EVALUTE = "uexAppStoreMgr.cbSubmitAppEvalute";
    public static final String CALLBACK_GET_APP_VERSION_INFO = "uexAppStoreMgr.cbGetAppVersionInfo";
    public static final String CALLBACK_CHECK_UPDATE = "uexAppStoreMgr.cbCheckUpdate";
    public static final String CALLBACK_GET_TILES = "uexAppStoreMgr.cbGetTiles";
    public static final String CALLBACK_CLOSE_TILES_HOME_PAGE = "uexAppStoreMgr.cbCloseTilesHomePage";
    public static final String CALLBACK_OPEN_TILES_HOME_PAGE = "uexAppStoreMgr.cbOpenTilesHomePage";
    public static final String CALLBACK_TILE_CLICK = "uexAppStoreMgr.onTileClickAction";
    public static final String CALLBACK_OPEN_MORE_TILE = "uexAppStoreMgr.onOpenMoreTiles";
    public static final String CALLBACK_ClOSE_MORE_TILE = "uexAppStoreMgr.cbCloseMoreTiles";
    public static final String CALLBACK_OPEN_SUB_APP_MGR = "uexAppStoreMgr.cbOpenSubAppMgr";
    public static final String CALLBACK_CLOSE_SUB_APP_MGR = "uexAppStoreMgr.cbCloseSubAppMgr";
    public static final String CALLBACK_ON_START_DOWNLOAD = "uexAppStoreMgr.onStartDownload";
    public static final String CALLBACK_GET_PROGRESS = "uexAppStoreMgr.cbGetProgress";
    public static final String CALLBACK_START_WEBVIEW  = "uexAppStoreMgr.cbStartWebView";
    public static final String CALLBACK_LOAD_WIDGET = "uexAppStoreMgr.cbLoadWidget";
    public static final String CALLBACK_ADPicClick = "uexAppStoreMgr.ADPicClick";

    /**
     * Browser scale captured by the first instance only and handed out by getWebScale; later
     * instances do not update it.
     */
    private static float webScale = 1.0f;
    /**
     * Tag-to-view registry for every native view laid over the web page; add, remove and frame
     * updates lock on this map, and open and close code must use the same tag string for a view to
     * be found again.
     */
    private static Map<String, View> addToWebViewsMap = new HashMap<String, View>();

    /**
     * Single receiver for package add, remove and change broadcasts, kept static so repeated
     * onActivityCreate calls register it once.
     */
    private static PackageInstalledReceiver mPkgInstallReceiver;
    /**
     * Maps an install request code to the app being installed, filled only in headless mode so
     * onActivityResult can report which app the installer result belongs to.
     */
    private static Map<Integer, AppBean> installAppData = new HashMap<Integer, AppBean>();
    // 记录发起loadWidget请求的时间
    private static Map<String, Long> loadWidgetMap = new HashMap<String, Long>();
    /**
     * Static guard, so the one-time setup in the constructor runs for the first instance in the
     * process only.
     */
    private static boolean isInit = false;

    /**
     * Every instance refreshes curWData and takes the shared agent, while scale capture, log
     * package name, store initialisation and root widget happen once for the process.
     */
    public EUExAppStoreMgr(Context context, EBrowserView parent) {
        super(context, parent);
        this.mBrowserContext = context;
        curWData = parent.getCurrentWidget();
        mAppStoreAgent = AppStoreAgent.getInstance();
        if (!isInit) {
            isInit = true;
            webScale = parent.getScale();
            LogUtils.setPackageName(context.getPackageName());
            AppStoreUtils.initAppStore(context, parent.getCurrentWidget());
            rootWData = parent.getCurrentWidget();
        }
    }

    /**
     * Reports success without tearing anything down, so added views, flags and frames outlive the
     * instance.
     */
    @Override
    protected boolean clean() {
        return true;
    }

    /**
     * The data scheme "package" is required because package broadcasts carry a package: URI, and a
     * filter without a matching scheme would receive none of them.
     */
    public static void onActivityCreate(Context ctx) {
        if (null == mPkgInstallReceiver) {
            mPkgInstallReceiver = new PackageInstalledReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            filter.addDataScheme("package");
            ctx.registerReceiver(mPkgInstallReceiver, filter);
        }
    }

    /**
     * Clearing the field after unregistering lets a later onActivityCreate register a fresh
     * receiver.
     */
    public static void onActivityDestroy(Context ctx) {
        if (null != mPkgInstallReceiver) {
            ctx.unregisterReceiver(mPkgInstallReceiver);
            mPkgInstallReceiver = null;
        }
    }

    /**
     * Forwards resume to every registered view by tag, iterating the live key set of the shared
     * map.
     */
    public static void onActivityResume(Context context) {
        Set<String> addToWebViewsKeys = addToWebViewsMap.keySet();
        for (String key : addToWebViewsKeys) {
            onResume(key);
        }
    }

    /**
     * Looks up the view for the tag, casts it to AppListBaseView and calls its onResume; an
     * unknown tag is ignored.
     */
    private static void onResume(String key) {
        View addView = addToWebViewsMap.get(key);
        if (addView != null) {
            ((AppListBaseView) addView).onResume();
        }
    }

    /**
     * Acts only when called with no arguments, and the cbEnterAppStore reply with 1 is sent
     * immediately, before the UI runnable runs and whether or not a view ends up being added.
     */
    public void enterAppStore(String[] parm) {
        LogUtils.logDebug("enterAppStore");
        if (parm.length == 0) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing is added when the list is already open or when neither frame has
                    // been set.
                    if (!isAppsListOpened) {
                        LogUtils.logDebug("enterAppStore TAG AppListMainActivity");
                        ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                        if (mViewFrameConfig != null) {
                            LogUtils.logDebug("enterAppStore " + mViewFrameConfig.toString());
                            String tag;
                            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                                    (int) mViewFrameConfig.width,
                                    (int) mViewFrameConfig.height);
                            AppListBaseView mAppViewListMainView = null;
                            // The same option is checked again in closeAppStore and close, so
                            // changing it between open and close makes the close look for the
                            // other tag.
                            if (AppStoreOptionVO.isShowClassificationAppList()) {
                                mAppViewListMainView = new AppListMainView(
                                        mContext, EUExAppStoreMgr.this, mBrwView.getCurrentWidget());
                                tag = "AppListMainActivity";
                            } else {
                                mAppViewListMainView = new AppListView(
                                        mContext, EUExAppStoreMgr.this, mBrwView.getCurrentWidget());
                                tag = "AppListActivity";

                            }
                            mLayoutParams.leftMargin = (int) mViewFrameConfig.x;
                            mLayoutParams.topMargin = (int) mViewFrameConfig.y;
                            // The flag is set even if addViewToWebView refused the tag because a
                            // view was already registered under it.
                            addViewToWebView(tag, mAppViewListMainView, mLayoutParams);
                            isAppsListOpened = true;
                        }
                    }
                }
            });
            // Sent from the calling thread with 1 without waiting for the view, so the reply does
            // not confirm that anything was shown.
            jsCallback(CALLBACK_ENTER_APP_STORE, 0, 0, 1);
        }
    }

    /**
     * The flag is cleared on the caller's thread before the removal is posted, and the reply with
     * 0 is sent even when the list was not open.
     */
    public void closeAppStore(String[] parm) {
        LogUtils.logDebug("closeAppStore");
        if (isAppsListOpened && mContext != null) {
            isAppsListOpened = false;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppStoreOptionVO.isShowClassificationAppList()) {
                        closeAppListMainView();
                    } else {
                        closeAppListView();
                    }
                }
            });
        }
        jsCallback(CALLBACK_CLOSE_APP_STORE, 0, 0, 0);
    }

    /**
     * Acts only when called with no arguments and replies with a JSON array of locally stored
     * apps, each re-checked as described in the loop below.
     */
    public void getMyApps(String[] parm) {
        LogUtils.logDebug("getMyApps");
        if (parm.length == 0) {
            List<AppBean> list = (new AppBeanDao(mContext)).getAppBeanList();
            List<AppBean> succssList = new ArrayList<AppBean>();
            // Each listed app is re-read by appId, and only entries whose stored state is 4 are
            // returned; one that a pending delete removed in between is left out.
            for (int i = 0; i < list.size(); i++) {
                AppBean appBean = (new AppBeanDao(mContext))
                        .getAppBean(list.get(i).getAppId());
                if (appBean != null && appBean.getState() == 4) {
                    succssList.add(list.get(i));
                }
            }
            // Each entry carries appId, name, iconLoc, curVersion and pkgSize; with no installed
            // apps the reply is "[]", and an exception while building still sends whatever entries
            // were added before it.
            JSONObject json = null;
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < succssList.size(); i++) {
                    json = new JSONObject();
                    String appId = succssList.get(i).getAppId();
                    String appName = succssList.get(i).getAppName();
                    String iconLoc = succssList.get(i).getIconLoc();
                    String curVersion = succssList.get(i).getCurVersion();
                    String pkgSize = succssList.get(i).getAppSize();
                    json.put("appId", appId);
                    json.put("name", appName);
                    json.put("iconLoc", iconLoc);
                    json.put("curVersion", curVersion);
                    json.put("pkgSize", pkgSize);

                    jsonArray.put(i, json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            jsCallback(CALLBACK_GET_MY_APPS, 0, 0, jsonArray.toString());
        }
    }

    /**
     * Reads the token synchronously and replies at once through cbGetSoftToken.
     */
    public void getSoftToken(String[] parm) {
        LogUtils.logDebug("into getSoftToken");
        String softToken = AppStoreTokenUtils.getSoftToken(mContext);
        cbGetSoftToken(softToken);
    }

    /**
     * Public so other code can push a token to the page with the same callback name.
     */
    public void cbGetSoftToken(String softToken) {
        LogUtils.logDebug("cbGetSoftToken: " + softToken);
        jsCallback(CALLBACK_GET_SOFTTOKEN, 0, 0, softToken);
    }

    /**
     * Forwards the given string to the page unchanged.
     */
    public void cbStartMCM(String data) {
        LogUtils.logDebug("cbStartMCM " + data);
        jsCallback(CALLBACK_START_MCM, 0, 0, data);
    }

    public void cbStartWebView() {
        LogUtils.logDebug("cbStartWebView");
        jsCallback(CALLBACK_START_WEBVIEW, 0, 0, "");
    }

    /**
     * params[0] must hold an app list that AppStoteDataParser can parse; each app is deleted in
     * order and the reply with 1 is sent after the loop regardless of what each delete did.
     */
    public void deleteMyApps(String[] params) {
        LogUtils.logDebug("into deleteMyApps");
        WWidgetData mCurrentWData = mBrwView.getCurrentWidget();
        ArrayList<AppBean> appList = AppStoteDataParser
                .parseAppList(params[0]);
        for (int i = 0; i < appList.size(); i++) {
            AppBean appBean = appList.get(i);
            AppUtils.deleteApp(mContext, mCurrentWData, appBean);
        }
        jsCallback(CALLBACK_DELETE_MY_APPS, 0, 0, 1);
    }

    /**
     * Needs x, y, width and height; the same values go into both the store and the app-list frame,
     * so afterwards both frames are equal.
     */
    public void setStoreFrame(String[] parm) {
        LogUtils.logDebug("setStoreFrame");
        if (parm.length >= 4) {
            try {
                // A non-numeric value throws from saveViewFrame partway through, leaving the
                // fields written so far updated and no view resized.
                saveViewFrame(storeViewFrameConfig, parm);
                saveViewFrame(appListViewFrameConfig, parm);
                synchronized (addToWebViewsMap) {
                    String tag = "AppStoreMainView";
                    // Resizes the store view if one is registered, otherwise the tiles home page;
                    // if neither exists setViewFrame returns on the null view.
                    if (!addToWebViewsMap.containsKey("AppStoreMainView")) {
                        tag = "AppTileMainActivity";
                    }
                    View addView = addToWebViewsMap.get(tag);
                    setViewFrame(addView, storeViewFrameConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The optional fifth argument only changes htmlScale for views built later; the view
            // resized above is not rebuilt.
            if (parm.length >= 5) {
                try {
                    htmlScale = Float.parseFloat(parm[4]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * parm[0] is a JSON frame; it is copied into the app-list frame only when the parser marked it
     * initialised, and the resize targets whichever list tag the current option selects.
     */
    public void setAppListViewFrame(String[] parm) {
        LogUtils.logDebug("setAppListViewFrame");
        if (parm.length >= 1) {
            try {
                ViewFrameConfig viewFrame = AppStoteDataParser
                        .parseViewFrameConfig(parm[0]);
                saveViewFrame(appListViewFrameConfig, viewFrame);
                // Taken from the stored frame, so when the parsed frame was not initialised the
                // previous scale stays.
                htmlScale = appListViewFrameConfig.scale;
                String tag = "AppListMainActivity";
                if (!AppStoreOptionVO.isShowClassificationAppList()) {
                    tag = "AppListActivity";
                }
                synchronized (addToWebViewsMap) {
                    View addView = addToWebViewsMap.get(tag);
                    setViewFrame(addView, appListViewFrameConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (parm.length >= 5) {
                try {
                    htmlScale = Float.parseFloat(parm[4]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * parm[0] is the request JSON and parm[1] an optional group id; when the request is not sent,
     * the page gets an immediate failure reply instead.
     */
    public void getAppList(String[] parm) {
        LogUtils.logDebugO("into getAppList parm:" + (parm.length >= 1 ? parm[0] : ""));
        try {
            JSONObject json = new JSONObject();
            String groupId = null;
            if (parm.length >= 2) {
                groupId = parm[1];
            }
            boolean isSuccess = false;
            if (1 <= parm.length && !TextUtils.isEmpty(parm[0])) {
                isSuccess = AppHttpDataManager.getAppList(mContext, parm[0],
                        groupId, this, mBrwView.getCurrentWidget());
            }
            // Covers a missing or empty first argument and a false result from AppHttpDataManager;
            // for example, a call with no arguments replies {"status":"fail","info":"parm_error"},
            // and opId is echoed back only when parm[0] parsed into a GetAppListVO.
            if (!isSuccess) {
                GetAppListVO getAppListVO = parm.length >= 1 ? DataHelper.gson.fromJson(parm[0],
                        GetAppListVO.class) : null;
                if (getAppListVO != null) {
                    json.put("opId", getAppListVO.getOpId());
                }
                json.put("status", "fail");
                json.put("info", "parm_error");
                cbGetAppList(json.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply path used by the failure branch of getAppList; this instance is also handed to
     * AppHttpDataManager.getAppList.
     */
    public void cbGetAppList(String data) {
        LogUtils.logDebugO("cbGetAppList:" + data);
        jsCallback(CALLBACK_GET_APP_LIST, 0, 0, data);
    }

    /**
     * With no argument nothing is requested and no reply is sent; otherwise the request goes out
     * with this instance as the receiver.
     */
    public void getAppDetail(String[] parm) {
        LogUtils.logDebug("getAppDetail");
        if (parm.length >= 1) {
            String appId = parm[0];
            AppHttpDataManager.getAppDetailForAppId(mContext, mBrwView.getCurrentWidget(), appId, this);
        }
    }

    public void cbGetAppDetail(String data) {
        jsCallback(CALLBACK_GET_APP_DETAIL, 0, 0, data);
    }

    /**
     * Serialises the clicked app with AppStoteDataParser and passes it to the page.
     */
    public void onAppClick(AppBean appBean) {
        String data = AppStoteDataParser.appBeanToJsonStr(appBean);
        jsCallback(CALLBACK_ON_APP_CLICK, 0, 0, data);
    }

    public void onAppDetialClick(AppBean appBean) {
        String data = AppStoteDataParser.appBeanToJsonStr(appBean);
        jsCallback(CALLBACK_ON_APP_DETIAL_CLICK, 0, 0, data);
    }

    public void onSubmitAppEvaluateClick(AppBean appBean) {
        String data = AppStoteDataParser.appBeanToJsonStr(appBean);
        jsCallback(CALLBACK_ON_SUBMIT_APP_EVALUATE_CLICK, 0, 0, data);
    }

    public void onSubmitAppEvaluateComplete(String data) {
        jsCallback(CALLBACK_ON_SUBMIT_APP_EVALUATE_COMPLETE, 0, 0, data);
    }

    /**
     * Arguments are ignored; the category request always goes out with this instance as the
     * receiver.
     */
    public void getCategoryList(String[] parm) {
        LogUtils.logDebug("into getCategoryList");
        AppHttpDataManager.getCategoryList(mContext, this,
                mBrwView.getCurrentWidget());
    }

    public void cbGetCategoryList(String data) {
        jsCallback(CALLBACK_GET_CATEGORY_LIST, 0, 0, data);
    }

    /**
     * Replies in a reshaped form: status is copied, and an evaluteList array is wrapped as info
     * {"evaluteList":[...]}, otherwise a plain info string is copied.
     */
    public void getAppEvalute(String[] parm) {
        LogUtils.logDebug("into getAppEvalute");
        if (parm.length >= 1) {
            GetAppEvaluteVO getAppEvaluteVO = AppStoteDataParser
                    .parseGetAppEvaluteVO(parm[0]);
            AppHttpDataManager.getAppEvalute(mContext,
                    mBrwView.getCurrentWidget(), getAppEvaluteVO,
                    new AppStoteHttpURLConnection.HttpRequestMgr() {
                        @Override
                        public void onRequestComplete(String data) {
                            // An empty response or a JSON parse failure leaves this empty, so the
                            // page receives an empty string rather than an error object.
                            String d = "";
                            if (!TextUtils.isEmpty(data)) {
                                try {
                                    JSONObject tempJson = new JSONObject(data);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("status",
                                            tempJson.optString("status"));
                                    if (tempJson.has("evaluteList")) {
                                        JSONObject evaluteListJson = new JSONObject();
                                        evaluteListJson.put(
                                                "evaluteList",
                                                tempJson.optJSONArray("evaluteList"));
                                        jsonObject.put("info", evaluteListJson);
                                    } else if (tempJson.has("info")) {
                                        jsonObject.put("info",
                                                tempJson.optString("info"));
                                    }
                                    d = jsonObject.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            jsCallback(CALLBACK_GET_APP_EVALUTE, 0, 0, d);
                        }
                    });
        }
    }

    /**
     * The server response is passed to the page unchanged; a JSONException while sending is only
     * logged, and then no reply reaches the page.
     */
    public void submitAppEvalute(String[] parm) {
        LogUtils.logDebug("into submitAppEvalute");
        if (parm.length >= 1) {
            SubmitAppEvaluteVO submitAppEvaluteVO = AppStoteDataParser
                    .parseSubmitAppEvaluteVO(parm[0]);
            try {
                AppHttpDataManager.submitAppEvalute(mContext,
                        mBrwView.getCurrentWidget(), submitAppEvaluteVO,
                        new AppStoteHttpURLConnection.HttpRequestMgr() {
                            @Override
                            public void onRequestComplete(String data) {
                                jsCallback(CALLBACK_SUBMIT_APP_EVALUTE, 0, 0, data);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The open flag is checked here, whereas the String overload below adds its view without
     * checking it.
     */
    public void openSubmitAppEvaluate(String[] param) {
        LogUtils.logDebug("openSubmitAppEvaluate");
        if (param.length >= 1) {
            if (!isSubmitAppEvaluateOpened) {
                String appId = param[0];
                openSubmitAppEvaluate(appId);
            }
        } else {
            LogUtils.logError("openSubmitAppEvaluate error");
        }
    }

    /**
     * The parsed version query goes out with this instance as the receiver; a call without
     * arguments only logs an error and sends no reply.
     */
    public void getAppVersionInfo(String[] parm) {
        LogUtils.logDebug("into getAppVersionInfo");
        if (parm.length >= 1) {
            GetAppVersionVO getAppVersionVO = AppStoteDataParser
                    .parseGetAppVersionVO(parm[0]);
            AppHttpDataManager.getAppVersionInfo(mContext, this,
                    mBrwView.getCurrentWidget(), getAppVersionVO);
        } else {
            BDebug.e("uexAppStoreMgr", "getAppVersionInfo parame error!");
        }
    }

    public void cbGetAppVersionInfo(String data) {
        jsCallback(CALLBACK_GET_APP_VERSION_INFO, 0, 0, data);
    }

    /**
     * parm[0] is an app JSON converted to an AppBean for the agent; malformed JSON is swallowed
     * with no reply, and the result comes back through cbCheckUpdate.
     */
    public void checkUpdate(String[] parm) {
        LogUtils.logDebug("into checkUpdate");
        if (parm.length >= 1) {
            JSONObject json;
            try {
                json = new JSONObject(parm[0]);
                AppBean appBean = AppStoteDataParser.parseAppBean(json);
                if (mAppStoreAgent != null) {
                    mAppStoreAgent.checkUpdate(mContext, this, mBrwView.getCurrentWidget(), appBean);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Sends {"status":n,"info":...} with status as a number, unlike cbLoadWidget, which sends it
     * as a string.
     */
    public void cbCheckUpdate(int status, String info) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("info", info);
        } catch (JSONException e) {
        }
        jsCallback(CALLBACK_CHECK_UPDATE, 0, 0, json.toString());
    }

    /**
     * Downloads only when the option enables it; a network value of "WIFI" further requires the
     * current network to be WIFI, and any other value downloads on any network.
     */
    public void autoDownloadApp(String[] parm) {
        LogUtils.logDebug("into autoDownloadApp");
        if (parm.length > 0) {
            AutoDownloadAppOptionVO mAutoDownloadAppOptionVo = AppStoteDataParser
                    .parseAutoDownloadAppOption(parm[0]);
            if (mAutoDownloadAppOptionVo.isAutoDownloadApp()) {
                String autoDownloadNetwork = mAutoDownloadAppOptionVo
                        .getAutoDownloadNetwork();
                if ("WIFI".equals(autoDownloadNetwork)) {
                    if ("WIFI".equals(NetworkUtils.getNetName(mContext))) {
                        ViewDataManager2
                                .autoDownloadApp(
                                        mContext,
                                        mBrwView.getCurrentWidget(),
                                        mAutoDownloadAppOptionVo.isWantTile());
                    }
                } else {
                    ViewDataManager2.autoDownloadApp(mContext,
                            mBrwView.getCurrentWidget(),
                            mAutoDownloadAppOptionVo.isWantTile());
                }
            }
        }
    }

    /**
     * Nothing is returned or stored here; the view choices in this class read the static
     * AppStoreOptionVO accessors.
     */
    public void setOption(String[] parm) {
        LogUtils.logDebug("into setOption");
        if (parm.length >= 1) {
            AppStoteDataParser.parseAppStoreOption(parm[0]);
        }
    }

    /**
     * With no argument a null query object is passed to AppHttpDataManager.getTiles.
     */
    public void getTiles(String[] parm) {
        LogUtils.logDebug("into getTiles");
        GetTilesVO getTilesVO = null;
        if (parm.length > 0) {
            getTilesVO = DataHelper.gson.fromJson(parm[0], GetTilesVO.class);
        }
        AppHttpDataManager.getTiles(mContext, this, mBrwView.getCurrentWidget(), getTilesVO);
    }

    public void cbGetTiles(String data) {
        jsCallback(CALLBACK_GET_TILES, 0, 0, data);
    }

    public void setTileOption(String[] parm) {
        LogUtils.logDebug("into setTileOption");
        if (parm.length >= 1) {
            AppStoteDataParser.parseTileOption(parm[0]);
        }
    }

    /**
     * Same pattern as closeAppStore: the flag is cleared before the removal is posted, and the
     * reply with 0 is sent in every case.
     */
    public void closeTilesHomePage(String[] parm) {
        LogUtils.logDebug("closeTilesHomePage");
        if (isAppTileOpened && mContext != null) {
            isAppTileOpened = false;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logDebug("closeTilesHomePage TAG AppTileMainActivity");
                    closeTilesHomePage();
                }
            });
        }
        jsCallback(CALLBACK_CLOSE_TILES_HOME_PAGE, 0, 0, 0);
    }

    /**
     * Sends the open notice with a null payload.
     */
    public void cbOpenTilesHomePage() {
        jsCallback(CALLBACK_OPEN_TILES_HOME_PAGE, 0, 0, null);
    }

    public void onTileClick(String data) {
        LogUtils.logDebug("onTileClick: " + data);
        jsCallback(CALLBACK_TILE_CLICK, 0, 0, data);
    }

    /**
     * Static accessor for the widget of the most recently constructed instance.
     */
    public static WWidgetData getCurrentWidget() {
        return curWData;
    }

    public static WWidgetData getRootWData() {
        return rootWData;
    }

    /**
     * parm[0] is the app id and parm[1] the info string saved for that sub app; fewer than two
     * arguments are ignored.
     */
    public void putExtras(String[] parm) {
        LogUtils.logDebug("into putExtras");
        if (parm.length >= 2) {
            String appId = parm[0];
            String info = parm[1];
            AppStoreUtils.saveOpenSubAppInfo(mContext, appId, info);
            LogUtils.logDebug("appId:" + parm[0] + " info:" + parm[1]);
        }
    }

    /**
     * Refreshes only when this instance built the store view, although the refresh itself goes
     * through the view's static getInstance.
     */
    public void refresh(String[] parm) {
        LogUtils.logDebug("refresh");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAppStoreMainView != null) {
                        AppStoreMainView.getInstance().refreshLocalAppData();
                    }
                }
            });
        }
    }

    /**
     * Refreshes only when this instance built the tiles home page.
     */
    public void refreshTiles(String[] parm) {
        LogUtils.logDebug("refreshTiles");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAppTileMainView != null) {
                        AppTileMainView.getInstance().refresh();
                    }
                }
            });
        }
    }

    /**
     * The parsed user info is not kept here; a call without arguments only logs an error.
     */
    public void setUserInfo(String[] parm) {
        LogUtils.logDebug("into setUserInfo");
        if (parm.length >= 1) {
            AppStoteDataParser.parseUserInfo(parm[0]);
        } else {
            LogUtils.logErrorO("setUserInfo params error");
        }
    }

    /**
     * Reads the resource only while the host is empty, so a host given earlier to open or
     * openTilesHomePage wins; a missing resource is logged and an empty host is returned.
     */
    public void getAppStoreHost(String[] parm) {
        LogUtils.logDebug("into getAppStoreHost");
        if (TextUtils.isEmpty(appstore_host)) {
            try {
                appstore_host = EUExUtil.getString("appstore_host");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        jsCallback(CALLBACK_GET_APPSTORE_HOST, 0, 0, appstore_host);
    }

    /**
     * Does not check isSubmitAppEvaluateOpened; a second add is refused only by the tag check in
     * addViewToWebView.
     */
    public void openSubmitAppEvaluate(String appId) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                if (mViewFrameConfig != null) {
                    RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                            (int) mViewFrameConfig.width,
                            (int) mViewFrameConfig.height);
                    SubmitAppDiscussView submitAppDiscussView = null;
                    mLayoutParams.leftMargin = (int) mViewFrameConfig.x;
                    // When not every view is shown in the web area, the view starts at the top and
                    // fills the parent's height, ignoring the frame's y and height.
                    if (!AppStoreOptionVO.isShowAllViewsInWeb()) {
                        mLayoutParams.topMargin = 0;
                        mLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        mLayoutParams.topMargin = (int) mViewFrameConfig.y;
                    }
                    String tag = "SubmitAppDiscussTAG";
                    LogUtils.logDebug("SubmitAppDiscuss TAG " + tag);
                    submitAppDiscussView = new SubmitAppDiscussView(mContext, EUExAppStoreMgr.this,
                            mBrwView.getCurrentWidget(), appId);
                    addViewToWebView(tag, submitAppDiscussView, mLayoutParams);
                    isSubmitAppEvaluateOpened = true;
                }
            }
        });
    }

    /**
     * Loads the app by id; a null result is only logged, so no view opens and the page receives no
     * reply.
     */
    public void openAppDetail(String[] parm) {
        LogUtils.logDebug("openAppDetail");
        if (parm.length >= 1) {
            String appId = parm[0];
            ViewDataManager2.AppDetailDataCallback callback = new ViewDataManager2.AppDetailDataCallback() {
                @Override
                public void callBackRes(AppBean appBean) {
                    if (appBean == null) {
                        LogUtils.logDebug("callBackRes data is null");
                    } else {
                        EUExAppStoreMgr.this.openAppDetail(appBean);
                    }
                }
            };
            ViewDataManager2.performLoadAppDetailDataAction(mContext, mBrwView.getCurrentWidget(), callback, appId);
        }
    }

    /**
     * Same layout rule as the evaluate view, and the discuss option chooses both the view and its
     * tag; closeAppDetial uses the same option to pick the tag to remove.
     */
    public void openAppDetail(AppBean appBean) {
        LogUtils.logDebug("openAppDetailInWeb");
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isAppDetialOpened) {
                    ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                    if (mViewFrameConfig != null) {
                        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                                (int) mViewFrameConfig.width,
                                (int) mViewFrameConfig.height);
                        mLayoutParams.leftMargin = (int) mViewFrameConfig.x;
                        RelativeLayout mView = null;
                        String tag;
                        if (!AppStoreOptionVO.isShowAllViewsInWeb()) {
                            mLayoutParams.topMargin = 0;
                            mLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        } else {
                            mLayoutParams.topMargin = (int) mViewFrameConfig.y;
                        }
                        if (AppStoreOptionVO.isShowDiscuss()) {
                            tag = "AppInfoActivityTAG";
                            mView = new AppInfoView(mContext, EUExAppStoreMgr.this,
                                    mBrwView.getCurrentWidget(), appBean);
                        } else {
                            tag = "AppDetailsActivityTAG";
                            mView = new AppDetailsView(mContext, EUExAppStoreMgr.this,
                                    mBrwView.getCurrentWidget(), appBean);
                        }
                        addViewToWebView(tag, mView, mLayoutParams);
                        isAppDetialOpened = true;
                    }
                }
            }
        });
    }

    /**
     * Acts only when called with no arguments, and the reply with 1 is sent at once regardless of
     * whether the view is added.
     */
    public void openMoreTiles(String[] parm) {
        LogUtils.logDebug("openMoreTiles");
        if (parm.length == 0) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isMoreTilesOpened) {
                        LogUtils.logDebug("openMoreTiles TAG TileListMgrActivity");
                        String tag = "TileListMgrActivity";
                        Rect frame = new Rect();
                        ((Activity) mContext).getWindow().getDecorView()
                                .getWindowVisibleDisplayFrame(frame);
                        // Takes the height of the window's visible display frame and passes it to
                        // the view together with htmlScale.
                        int windowTitleHeight = frame.height();
                        ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                        // The view is built even when no frame is set, but it is added only when a
                        // frame exists.
                        TileListMgrView tileListMgrView = new TileListMgrView(mContext,
                                EUExAppStoreMgr.this, mBrwView.getCurrentWidget(),
                                mViewFrameConfig, windowTitleHeight, htmlScale);

                        if (mViewFrameConfig != null) {
                            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                                    (int) mViewFrameConfig.width,
                                    (int) mViewFrameConfig.height);
                            mLayoutParams.leftMargin = (int) mViewFrameConfig.x;
                            mLayoutParams.topMargin = (int) mViewFrameConfig.y;
                            addViewToWebView(tag, tileListMgrView, mLayoutParams);
                            isMoreTilesOpened = true;
                        }
                    }
                }
            });
            jsCallback(CALLBACK_OPEN_MORE_TILE, 0, 0, 1);
        }
    }

    /**
     * Flag cleared before the removal is posted; the reply with 0 is sent even when the page was
     * not open.
     */
    public void closeMoreTiles(String[] parm) {
        LogUtils.logDebug("closeMoreTiles");
        if (isMoreTilesOpened && mContext != null) {
            isMoreTilesOpened = false;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logDebug("closeMoreTile TAG TileListMgrActivity");
                    closeMoreTiles();
                }
            });
        }
        jsCallback(CALLBACK_ClOSE_MORE_TILE, 0, 0, 0);
    }

    /**
     * Delegates to the three-argument finishWidget with false, and if that throws, asks the page
     * to finish the widget itself through cbToFinishWidget.
     */
    public void finishWidget(String appId, String progress) {
        LogUtils.logDebug("finishWidget " + progress);
        try {
            finishWidget(appId, progress, false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.oe("finishWidget Exception: ", e);
            try {
                cbToFinishWidget(appId);
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.oe("finishWidget Exception: ", ex);
            }
        }
    }

    /**
     * Runs script on the page only if uexWidget.finishWidget exists; for appId abc it runs
     * uexWidget.finishWidget('0','abc').
     */
    public void cbToFinishWidget(String appId) {
        LogUtils.logDebug("cbToFinishWidget: " + appId);
        onCallback("javascript:if(uexWidget.finishWidget){uexWidget.finishWidget('" + "0" + "','" + appId
                + "');}");
    }

    /**
     * Acts only when called with no arguments; the view is built before the frame check and added
     * only when a frame exists, and the reply with 1 is sent immediately.
     */
    public void openSubAppMgr(String[] parm) {
        LogUtils.logDebug("openSubAppMgr");
        if (parm.length == 0) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isSubAppMgrOpened) {
                        LogUtils.logDebug("openSubAppMgr TAG SubAppListMgrActivity");
                        SubAppListMgrView subAppListMgrView = new SubAppListMgrView(mContext,
                                EUExAppStoreMgr.this, mBrwView.getCurrentWidget());
                        ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                        if (mViewFrameConfig != null) {
                            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                                    (int) mViewFrameConfig.width,
                                    (int) mViewFrameConfig.height);
                            mLayoutParams.leftMargin = (int) mViewFrameConfig.x;
                            mLayoutParams.topMargin = (int) mViewFrameConfig.y;
                            String tag = "SubAppListMgrActivity";
                            addViewToWebView(tag, subAppListMgrView, mLayoutParams);
                            isSubAppMgrOpened = true;
                        }
                    }
                }
            });
            jsCallback(CALLBACK_OPEN_SUB_APP_MGR, 0, 0, 1);
        }
    }

    /**
     * Flag cleared before posting; the reply with 0 is always sent.
     */
    public void closeSubAppMgr(String[] parm) {
        LogUtils.logDebug("closeSubAppMgr");
        if (isSubAppMgrOpened && mContext != null) {
            isSubAppMgrOpened = false;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logDebug("closeSubAppMgr TAG SubAppListMgrActivity");
                    closeSubAppMgr();
                }
            });
        }
        jsCallback(CALLBACK_CLOSE_SUB_APP_MGR, 0, 0, 0);
    }

    /**
     * Unlike closeAppStore, the flag is checked and cleared on the UI thread, and no reply is sent
     * to the page.
     */
    public void closeAppDetial(String[] parm) {
        LogUtils.logDebug("closeAppDetial");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAppDetialOpened) {
                        isAppDetialOpened = false;
                        if (AppStoreOptionVO.isShowDiscuss()) {
                            closeAppInfoActivity();
                        } else {
                            closeAppDetailsActivity();
                        }
                    }
                }
            });
        }
    }

    /**
     * The discuss list is refreshed even when no evaluate view was open, so the page can call this
     * after an evaluation to reload comments.
     */
    public void closeSubmitAppEvaluate(String[] parm) {
        LogUtils.logDebug("closeSubmitAppEvaluate");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSubmitAppEvaluateOpened) {
                        isSubmitAppEvaluateOpened = false;
                        removeViewFromCurWindow("SubmitAppDiscussTAG");
                    }
                    AppInfoDiscussView.getInstance().refresh();
                }
            });
        }
    }

    /**
     * Removes the view registered under ShowWapActivity, if any, then resumes the store view; no
     * reply is sent.
     */
    public void closeWebView(String[] parm) {
        LogUtils.logDebug("closeWebView");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logDebug("closeWebView TAG ShowWapActivity");
                    removeViewFromCurWindow("ShowWapActivity");
                    onResume("AppStoreMainView");
                }
            });
        }
    }

    /**
     * Static so download code can notify the page without holding an instance; it sends nothing
     * until open or openTilesHomePage has recorded one.
     */
    public static void onStartDownload() {
        LogUtils.logDebug("onStartDownload");
        EUExAppStoreMgr eUEX = EUExAppStoreMgr.getInstance();
        if (null != eUEX) {
            eUEX.jsCallback(EUExAppStoreMgr.CALLBACK_ON_START_DOWNLOAD, 0, 0, null);
        }
    }

    /**
     * Sends the progress as a decimal string, so 42 arrives as "42".
     */
    public static void cbGetProgress(int progress) {
        String js = String.valueOf(progress);
        EUExAppStoreMgr eUEX = EUExAppStoreMgr.getInstance();
        if (null != eUEX) {
            eUEX.jsCallback(EUExAppStoreMgr.CALLBACK_GET_PROGRESS, 0, 0, js);
        }
    }

    /**
     * Coordinates arrive already scaled; the flag is tested on the caller's thread but set inside
     * the runnable, after the view is added.
     */
    private void openAppStoreOneTime(final int x, final int y, final int width,
                                     final int height) {
        if (!isAppStoreOpened) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tag = "AppStoreMainView";
                    Rect frame = new Rect();
                    ((Activity) mContext).getWindow().getDecorView()
                            .getWindowVisibleDisplayFrame(frame);
                    int windowTitleHeight = frame.height();
                    ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                    mAppStoreMainView = new AppStoreMainView(
                            mContext, EUExAppStoreMgr.this,
                            mBrwView.getCurrentWidget(), mViewFrameConfig,
                            windowTitleHeight, htmlScale);
                    RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                            width, height);
                    mLayoutParams.leftMargin = x;
                    mLayoutParams.topMargin = y;
                    addViewToWebView(tag, mAppStoreMainView, mLayoutParams);
                    isAppStoreOpened = true;
                }
            });
        }
    }

    /**
     * With no argument the host comes from the resource, and with one argument that argument is
     * the host; both forms skip the view and set headless mode. Four or more arguments are x, y,
     * width and height, and exactly five adds the host.
     */
    public void open(String[] parm) {
        LogUtils.logDebug("into open");
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        try {
            appstore_host = EUExUtil.getString("appstore_host");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sInstance = this;

        // Headless path: only URLs are set up and no view is built, so installs are tracked
        // through installAppData.
        if (1 >= parm.length) {
            if (1 == parm.length) {
                appstore_host = parm[0];
            }
            AppStoreURLMgr.initUrls(mContext, appstore_host, mBrwView
                    .getCurrentWidget().m_appId);
            isVisibleAppStroe = false;
        } else {
            // With two or three arguments this block is skipped, so URLs and frame stay unset and
            // the store view below is opened with a zero-size frame.
            if (4 <= parm.length) {
                isVisibleAppStroe = true;
                try {
                    if (5 == parm.length) {
                        appstore_host = parm[4];
                    }
                    saveViewFrame(storeViewFrameConfig, parm);
                    // Values are parsed as floats and truncated, so "12.7" gives 12; a parse
                    // failure sends the parm error and returns before any view is built.
                    x = (int) Float.parseFloat(parm[0]);
                    y = (int) Float.parseFloat(parm[1]);
                    width = (int) Float.parseFloat(parm[2]);
                    height = (int) Float.parseFloat(parm[3]);
                    AppStoreURLMgr.initUrls(mContext, appstore_host, mBrwView
                            .getCurrentWidget().m_appId);
                    LogUtils.logDebug("open: x=" + x + " y=" + y + " w=" + width
                            + " h=" + height);
                } catch (NumberFormatException e) {
                    errorCallback(0, 0, EUExUtil.getString("plugin_uexemm_parm_error"));
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    errorCallback(
                            0,
                            0,
                            EUExUtil.getString("plugin_appstore_unknown_error") + ":"
                                    + e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }

            try {
                // The ad URL is built from the mcm_host resource plus a fixed path ending in
                // softToken=; when the resource is absent, the failure is only logged.
                String mcmHost = EUExUtil.getString("mcm_host") + "/mobileContentManage/getTop3RecommendPublishContents?softToken=";
                AppStoreURLMgr.setUrlMcmAd(mcmHost);
            } catch (Exception e) {
                LogUtils.logDebug("mcm_host is not exist: " + e.getMessage());
            }

            try {
                // No success reply is sent here; cbOpenHomePage is a separate reply.
                openAppStoreOneTime((int) (x * scale), (int) (y * scale),
                        (int) (width * scale), (int) (height * scale));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void cbOpenHomePage() {
        jsCallback(CALLBACK_OPEN, 0, 0, null);
    }

    /**
     * Only the store view is resized, unlike setStoreFrame, which falls back to the tiles home
     * page; the parsed ints are used only for logging, since setViewFrame reads the stored frame.
     */
    public void setFrame(String[] parm) {
        LogUtils.logDebug("setFrame");
        if (parm.length >= 4) {
            try {
                saveViewFrame(storeViewFrameConfig, parm);
                int x = (int) Float.parseFloat(parm[0]);
                int y = (int) Float.parseFloat(parm[1]);
                int width = (int) Float.parseFloat(parm[2]);
                int height = (int) Float.parseFloat(parm[3]);
                LogUtils.logDebug("x=" + (int) (x * scale) + ", y="
                        + (int) (y * scale) + ", widgh="
                        + (int) (width * scale) + ", height="
                        + (int) (height * scale));
                String tag = "AppStoreMainView";
                View addView = addToWebViewsMap.get(tag);
                setViewFrame(addView, storeViewFrameConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the instance recorded by open or openTilesHomePage, or null before either has run.
     */
    public static EUExAppStoreMgr getInstance() {
        return sInstance;
    }

    /**
     * Closes only the store view and the app list, leaving tiles, details and other pages in
     * place, and sends no reply.
     */
    public void close(String[] parm) {
        LogUtils.logDebug("close");
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAppStoreOpened) {
                        isAppStoreOpened = false;
                        closeMyAppActivity();
                    }
                    if (isAppsListOpened) {
                        isAppsListOpened = false;
                        if (AppStoreOptionVO.isShowClassificationAppList()) {
                            closeAppListMainView();
                        } else {
                            closeAppListView();
                        }
                    }
                }
            });
        }
    }

    /**
     * After the list is removed, the store view's resume hook runs so it can update itself.
     */
    private void closeAppListMainView() {
        LogUtils.logDebug("closeAppStore TAG AppListMainActivity");
        String tag = "AppListMainActivity";
        removeViewFromCurWindow(tag);
        onResume("AppStoreMainView");
    }

    /**
     * Clearing the field turns refresh and setHidden into no-ops until the store is opened again.
     */
    private void closeMyAppActivity() {
        LogUtils.logDebug("closeMyAppActivity");
        String tag = "AppStoreMainView";
        removeViewFromCurWindow(tag);
        mAppStoreMainView = null;
    }

    private void closeAppListView() {
        LogUtils.logDebug("closeAppListActivity TAG AppListActivity");
        String tag = "AppListActivity";
        removeViewFromCurWindow(tag);
        onResume("AppStoreMainView");
    }

    private void closeAppDetailsActivity() {
        LogUtils.logDebug("closeAppDetailsActivity");
        String tag = "AppDetailsActivityTAG";
        removeViewFromCurWindow(tag);
    }

    private void closeAppInfoActivity() {
        LogUtils.logDebug("closeAppInfoActivity");
        String tag = "AppInfoActivityTAG";
        removeViewFromCurWindow(tag);
    }

    private void closeTilesHomePage() {
        String tag = "AppTileMainActivity";
        removeViewFromCurWindow(tag);
        mAppTileMainView = null;
    }

    private void closeMoreTiles() {
        String tag = "TileListMgrActivity";
        removeViewFromCurWindow(tag);
    }

    private void closeSubAppMgr() {
        String tag = "SubAppListMgrActivity";
        removeViewFromCurWindow(tag);
    }

    /**
     * Detaching the view and dropping its entry happen under the map lock; removing the entry
     * frees the tag so the same page can be added again, and an unknown tag does nothing.
     */
    private void removeViewFromCurWindow(String key) {
        synchronized (addToWebViewsMap) {
            View view = addToWebViewsMap.get(key);
            if (view != null) {
                removeViewFromCurrentWindow(view);
                view.destroyDrawingCache();
                addToWebViewsMap.remove(key);
            }
        }
    }

    /**
     * Adds the view only when its tag is free; otherwise the passed view is logged and dropped,
     * while callers still set their opened flag.
     */
    public void addViewToWebView(String tag, View view, RelativeLayout.LayoutParams mLayoutParams) {
        LogUtils.logDebug("addViewToWebView tag:" + tag);
        synchronized (addToWebViewsMap) {
            if ((addToWebViewsMap.get(tag) == null)) {
                addViewToCurrentWindow(view, mLayoutParams);
                addToWebViewsMap.put(tag, view);
            } else {
                LogUtils.logErrorO(tag + "view has added to web.");
            }
        }
    }

    /**
     * Passes the browser scale as an extra value to the tile view alongside the visible frame
     * height and htmlScale.
     */
    private void showAppTilesHomePage(final int x, final int y, final int width,
                                      final int height) {
        if (!isAppTileOpened) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tag = "AppTileMainActivity";
                    Rect frame = new Rect();
                    ((Activity) mContext).getWindow().getDecorView()
                            .getWindowVisibleDisplayFrame(frame);
                    int windowTitleHeight = frame.height();
                    ViewFrameConfig mViewFrameConfig = getUserViewFrameConfig();
                    float alpha = mBrwView.getScale();
                    mAppTileMainView = new AppTileMainView(
                            mContext, EUExAppStoreMgr.this,
                            mBrwView.getCurrentWidget(), mViewFrameConfig,
                            windowTitleHeight, htmlScale, alpha);
                    RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                            width, height);
                    mLayoutParams.leftMargin = x;
                    mLayoutParams.topMargin = y;
                    addViewToWebView(tag, mAppTileMainView, mLayoutParams);
                    isAppTileOpened = true;
                }
            });
        }
    }

    /**
     * Needs at least five arguments: x, y, width, height and, at exactly five, the host; with more
     * than five the resource host is kept. Fewer arguments are only logged, and neither sInstance
     * nor the view is set.
     */
    public void openTilesHomePage(String[] parm) {
        LogUtils.logDebug("into openTilesHomePage");
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        if (parm.length >= 5) {
            try {
                appstore_host = EUExUtil.getString("appstore_host");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sInstance = this;
            isVisibleAppStroe = true;
            try {
                if (5 == parm.length) {
                    appstore_host = parm[4];
                }
                saveViewFrame(storeViewFrameConfig, parm);
                x = (int) Float.parseFloat(parm[0]);
                y = (int) Float.parseFloat(parm[1]);
                width = (int) Float.parseFloat(parm[2]);
                height = (int) Float.parseFloat(parm[3]);
                AppStoreURLMgr.initUrls(mContext, appstore_host, mBrwView
                        .getCurrentWidget().m_appId);
                LogUtils.logDebug("openTilesView: x=" + x + " y=" + y + " w="
                        + width + " h=" + height);
            } catch (NumberFormatException e) {
                errorCallback(0, 0, EUExUtil.getString("plugin_uexemm_parm_error"));
                e.printStackTrace();
                return;
            } catch (Exception e) {
                errorCallback(
                        0,
                        0,
                        EUExUtil.getString("plugin_appstore_unknown_error") + ":"
                                + e.getMessage());
                e.printStackTrace();
                return;
            }

            try {
                String mcmHost = EUExUtil.getString("mcm_host") + "/mobileContentManage/getTop3RecommendPublishContents?softToken=";
                AppStoreURLMgr.setUrlMcmAd(mcmHost);
            } catch (Exception e) {
                LogUtils.logDebug("mcm_host is not exist: " + e.getMessage());
            }
            try {
                showAppTilesHomePage((int) (x * scale), (int) (y * scale),
                        (int) (width * scale), (int) (height * scale));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.logDebug("openTilesView parm error.");
        }
    }

    /**
     * Reapplies a stored frame to a view that is already added; a null view or context returns at
     * once.
     */
    private void setViewFrame(final View view, final ViewFrameConfig mViewFrameConfig) {
        if (view == null || mContext == null)
            return;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float scale = 1.0f;
                // On API 18 and lower the browser scale is applied; for example, with scale 2, x
                // 10 and width 100 give a margin of 20 and a width of 200, while newer versions
                // use the values as stored.
                if (Build.VERSION.SDK_INT <= 18) {
                    scale = mBrwView.getScale();
                }
                int x = (int) (mViewFrameConfig.x * scale);
                int y = (int) (mViewFrameConfig.y * scale);
                int width = (int) mViewFrameConfig.width;
                int height = (int) mViewFrameConfig.height;
                // Zero or negative sizes such as MATCH_PARENT or WRAP_CONTENT pass through
                // unscaled.
                if (width > 0) {
                    width = (int) (width * scale);
                }
                if (height > 0) {
                    height = (int) (height * scale);
                }
                // The view's current layout params are read as FrameLayout.LayoutParams and edited
                // in place before being set again.
                final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view
                        .getLayoutParams();
                layout.width = width;
                layout.height = height;
                layout.leftMargin = x;
                layout.topMargin = y;
                view.setLayoutParams(layout);
                view.invalidate();
            }
        });
    }

    /**
     * Copies only an initialised source, multiplying position and size by scale and copying the
     * frame's own scale unmultiplied.
     */
    private void saveViewFrame(ViewFrameConfig mViewFrameConfig, ViewFrameConfig tempViewFrameConfig) {
        if (tempViewFrameConfig.isInit) {
            mViewFrameConfig.x = tempViewFrameConfig.x * scale;
            mViewFrameConfig.y = tempViewFrameConfig.y * scale;
            mViewFrameConfig.width = tempViewFrameConfig.width * scale;
            mViewFrameConfig.height = tempViewFrameConfig.height * scale;
            mViewFrameConfig.scale = tempViewFrameConfig.scale;
            mViewFrameConfig.isInit = true;
        }
        LogUtils.logDebug("saveViewFrame " + mViewFrameConfig.toString());
    }

    /**
     * Expects at least four numeric strings; a NumberFormatException propagates to the caller,
     * which open and openTilesHomePage turn into a parm error reply.
     */
    private void saveViewFrame(ViewFrameConfig mViewFrameConfig, String[] parm) {
        mViewFrameConfig.x = Float.parseFloat(parm[0]) * scale;
        mViewFrameConfig.y = Float.parseFloat(parm[1]) * scale;
        mViewFrameConfig.width = Float.parseFloat(parm[2]) * scale;
        mViewFrameConfig.height = Float.parseFloat(parm[3]) * scale;
        mViewFrameConfig.isInit = true;
        LogUtils.logDebug("saveViewFrame " + mViewFrameConfig.toString());
    }

    /**
     * Returns the shared static frame object itself, the app-list frame first, then the store
     * frame, or null when neither is set, in which case most open methods add nothing.
     */
    public ViewFrameConfig getUserViewFrameConfig() {
        ViewFrameConfig viewFrameConfig = null;
        if (appListViewFrameConfig.isInit) {
            viewFrameConfig = appListViewFrameConfig;
        } else if (storeViewFrameConfig.isInit) {
            viewFrameConfig = storeViewFrameConfig;
        }
        return viewFrameConfig;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only in headless mode and only for request codes recorded by
        // installApp; removing the entry means each code is reported once.
        if (!isVisibleAppStroe) {
            AppBean appBean = null;
            if (null != installAppData) {
                appBean = installAppData.remove(requestCode);
            }
            if (null != appBean) {
                // A cancelled install with a package name reports 1 if the app is installed
                // anyway, or 4 if it is not; any other result, or a missing package name, reports
                // 0.
                int appState = 0;
                String packageName = appBean.getPackageName();
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (!TextUtils.isEmpty(packageName)) {
                        if (AppUtils.isNativeAppInstalled(mContext, packageName)) {
                            appState = 1;
                        } else {
                            appState = 4;
                        }
                    }
                }
                cbLoadWidget(appState, appBean, "");
            }
        }
    }

    private int getInstallAppResquestCode() {
        // Returns a value from 1000 to 9999, since Math.random is below 1.
        int num = (int) (Math.random() * 9000 + 1000);
        return num;
    }

    /**
     * Opens the APK through an ACTION_VIEW intent with the package-archive type so the system
     * installer handles it; the app is recorded only in headless mode, so only then does
     * onActivityResult report a result.
     */
    public void installApp(AppBean appBean, File appFile) {
        Uri uri = Uri.fromFile(appFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        int resquestCode = getInstallAppResquestCode();
        if (!isVisibleAppStroe) {
            installAppData.put(resquestCode, appBean);
        }
        startActivityForResult(intent, resquestCode);
    }

    /**
     * params[0] is an app JSON; an unparseable bean gets status 0 with the param error message,
     * while malformed JSON is only logged.
     */
    public void loadWidget(String[] params) {
        LogUtils.logDebug("loadWidget:" + SystemTime.getNowTime());
        if (params.length >= 1) {
            try {
                JSONObject jsonObject = new JSONObject(params[0]);
                AppBean appBean = AppStoteDataParser.parseAppBean(jsonObject);
                if (null == appBean) {
                    LogUtils.logError("loadWidget params error");
                    cbLoadWidget(0, appBean, EUExUtil.getString("plugin_appstore_param_error"));
                } else {
                    synchronized (loadWidgetMap) {
                        String appId = appBean.getAppId();
                        long now = System.currentTimeMillis();
                        // 同一应用300毫秒内的重复请求直接回调
                        if (!loadWidgetMap.containsKey(appId)
                                || now - loadWidgetMap.get(appId) > 300) {
                            // The time is stored only for accepted calls; for example, with an
                            // accepted call at 1000 ms, a call at 1200 gets status 3 without
                            // updating the time, and one at 1301 is accepted.
                            loadWidgetMap.put(appId, now);
                            // The state sent on is 4 with the locally installed version for an
                            // installed app, and 0 otherwise.
                            if (AppUtils.isAppInstalled(mContext, appBean)) {
                                String version = AppUtils.getAppLocalVersion(mContext, appBean);
                                appBean.setInstallVersion(version);
                                appBean.setState(4);
                            } else {
                                appBean.setState(0);
                            }
                            ViewDataManager3.loadWidget(mContext, mBrwView.getCurrentWidget(), appBean);
                        } else {
                            cbLoadWidget(3, appBean, "");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Statuses 1 and 2 clear the app's throttle entry, so the next loadWidget for that app is not
     * held back; that cleanup happens even when no instance is recorded to receive the reply.
     */
    public static void cbLoadWidget(int status, AppBean appBean, String info) {
        LogUtils.logDebug("cbLoadWidget: " + status + " appId:" + (appBean == null ? null : appBean.getAppId()));
        synchronized (loadWidgetMap) {
            if (1 == status || 2 == status) {
                if (appBean != null && loadWidgetMap.containsKey(appBean.getAppId())) {
                    loadWidgetMap.remove(appBean.getAppId());
                }
            }
        }
        EUExAppStoreMgr eUEX = EUExAppStoreMgr.getInstance();
        if (null != eUEX) {
            JSONObject json = null;
            try {
                json = new JSONObject();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // A null bean is sent as data {}, and status is sent as a string, so status 1
                // arrives as "1".
                JSONObject appJson = new JSONObject(appBean == null ? "{}" : AppStoteDataParser.appBeanToJsonStr(appBean));
                try {
                    json.put("status", "" + status);
                    json.put("data", appJson);
                    json.put("info", info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            eUEX.jsCallback(EUExAppStoreMgr.CALLBACK_LOAD_WIDGET, 0, 0, (json == null ? "" : json.toString()));
        }
    }

    /**
     * params[0] is ignored; params[1] must be a non-empty JSON string carrying username and
     * password.
     */
    public void setKeyAndValue(String[] params) {
        LogUtils.logDebug("setKeyAndValue");
        if (params != null && params.length > 1) {
            if (!TextUtils.isEmpty(params[1])) {
                setValue(params[1]);
            }
        }
    }

    /**
     * A missing username gives AppStoreURLMgr an empty string, since optString defaults to empty,
     * while UserInfoVO receives "undefined_null".
     */
    private void setValue(String json) {
        LogUtils.logDebug("setValue： " + json);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                AppStoreURLMgr.setUserName(jsonObject.optString("username"));
                UserInfoVO.setUserName(jsonObject.optString("username", "undefined_null"));
                AppStoreURLMgr.setPassWord(jsonObject.optString("password"));
                LogUtils.logDebug("username: " + AppStoreURLMgr.getUserName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty or null payload is dropped; otherwise it is forwarded unchanged.
     */
    public void adPicClick(String parms) {
        if (!TextUtils.isEmpty(parms)) {
            jsCallback(EUExAppStoreMgr.CALLBACK_ADPicClick, 0, 0, parms);
        }
    }

    /**
     * Acts only when called with no arguments; the search screen receives the current frame when
     * one is set, plus the current widget.
     */
    public void searchApp(String[] params) {
        LogUtils.logDebug("searchApp");
        if (params.length == 0) {
            Intent intent = new Intent(mContext, AppSearchActivity.class);
            ViewFrameConfig viewFrameConfig = getUserViewFrameConfig();
            if (viewFrameConfig != null) {
                intent.putExtra("viewFrameConfig", viewFrameConfig);
            }
            intent.putExtra("currentWidgetData", mBrwView.getCurrentWidget());
            startActivity(intent);
        }
    }

    /**
     * params[0] is passed as a string to the store view; nothing happens when this instance has
     * not built that view.
     */
    public void setHidden(final String[] params) {
        LogUtils.logDebug("setHidden");
        if (params == null || params.length < 1) {
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String visible = params[0];
                if (mAppStoreMainView != null) {
                    mAppStoreMainView.setVisible(visible);
                }
            }
        });
    }

    /**
     * Returns the browser scale captured by the first instance, not this instance's own view.
     */
    public float getWebScale() {
        return webScale;
    }

}
