/*
 * Loads app-store data and runs background downloads of apps, using Android AsyncTasks and one
 * shared instance of this manager. performAsyncLoadMyAppListDataAction fetches the app list plus
 * optional MCM, ad and tile data, and hands an AppStoreData to a callback. When that load finishes
 * or is cancelled, it releases a static semaphore that autoDownloadApp's background task waits on,
 * so auto-download goes on only after a list load has ended. autoDownloadApp then stores each
 * listed app and its tiles locally and passes apps that are not installed, or are locally marked
 * newApp 2, to downLoadApp, which registers an AppDownTask in the shared task list. Finished
 * downloads are either installed as APKs or unzipped through getInstance(), whose callback reports
 * failures, opens apps or refreshes the list view.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListBaseView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.upgrade.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class ViewDataManager2 extends ViewDataManager implements
        AppStoreConstant {
    /**
     * Set only by the first constructor call; getInstance returns null until some instance has
     * been constructed.
     */
    private static ViewDataManager2 mViewDataManager2;
    /**
     * Starts with zero permits, so the acquire in autoDownloadApp blocks until an app-list load
     * releases a permit in onPostExecute or onCancelled.
     */
    private static final Semaphore initDateSeamphore = new Semaphore(0);

    /**
     * Refreshed when an unzip finishes with way 0, which is the way downLoadApp uses.
     */
    private AppListBaseView mAppListView;

    public ViewDataManager2(Context context, WWidgetData mWidgetData,
                            EUExAppStoreMgr euAppStore, AppListBaseView mAppListView) {
        super(context, mWidgetData);
        // Only the first instance registers itself and its callback; later instances still run the
        // super constructor but leave mAppListView and mViewDataMgrCallBack unset here.
        if (null != mViewDataManager2) return;
        EUExUtil.init(context);
        mViewDataManager2 = this;
        this.mAppListView = mAppListView;

        // This callback is what the unzip and launch overloads below pass to the superclass, so it
        // decides what happens after a download, an unzip or a launch.
        mViewDataMgrCallBack = new ViewDataMgrCallBack() {

            @Override
            public void onStartDownload() {
                LogUtils.logDebug("ViewDataManager2 onStartDownload");

            }

            @Override
            public void downAppFail(final Context context, AppBean mAppBean,
                                    final EMMStartUpVO vo, boolean isFormSearch) {
                // Only the toast depends on isShowPrompt; the state reset to 0, the notify
                // broadcast and the gray-release cleanup happen on every failure.
                if (ViewDataManager2.this.isShowPrompt(isFormSearch, vo)) {
                    ViewUtils.showToast(context,
                            EUExUtil.getString("plugin_appstore_download_fail"), Toast.LENGTH_SHORT);
                }
                new AppBeanDao(context).updateAppState(mAppBean.getAppId(),
                        0, null);
                context.sendBroadcast(AppStoreUtils
                        .getNotifyDownloadIntent(context.getPackageName(),
                                mAppBean.getAppId()));
                GrayRelease.freeGrayReleaseVersion(context, mAppBean, vo);
            }

            @Override
            public void unzipPostExecute(Context context, AppBean mAppBean, String result, String zipPath,
                                         Dialog dialog, int way, boolean isFormSearch, final EMMStartUpVO vo) {
                // The archive is deleted before the result is checked, so it is removed whether or
                // not a result was produced.
                File f = new File(zipPath);
                if (f != null) {
                    f.delete();
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
                // With a null result only the deletion and dialog dismissal happen; there is no
                // broadcast and no follow-up action.
                if(result != null){
                    context.sendBroadcast(AppStoreUtils
                            .getNotifyDownloadIntent(context.getPackageName(),
                                    mAppBean.getAppId()));
                    // way selects the follow-up: 1 opens the app, 0 refreshes the list view, and
                    // any other value does nothing. For example, downLoadApp unzips with way 0, so
                    // an auto-downloaded web app ends in a list refresh.
                    switch (way) {
                        case 1:
                            AppUtils.openApp(context, mAppBean, null, true);
                            break;
                        case 0:
                            mAppListView.refreshLocalData();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void unzipFail(final Context context, AppBean mAppBean, final EMMStartUpVO vo, boolean isFormSearch) {
                LogUtils.logDebug("unzip failed");
                // Gray release is freed here only when a start-up VO is given, unlike downAppFail,
                // which always calls it.
                if(vo != null){
                    GrayRelease.freeGrayReleaseVersion(context, mAppBean, vo);
                }
            }

            @Override
            public void openApp(Context context, AppBean mAppBean) {
                AppUtils.openApp(context, mAppBean, null, true);
            }
        };

    }



    /**
     * 应商店应用(自动截取应用列表，从其中找出没有安装及未下载的App下载到本地并解压)
     *
     * @param mContext
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void autoDownloadApp(final Context mContext,
                                       final WWidgetData mWgtData, final boolean iswantTiles) {
        AsyncTask<Void, Void, List<AppBean>> mAsyncTask = new AsyncTask<Void, Void, List<AppBean>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<AppBean> doInBackground(Void... params) {
                // The request body carries the soft token; when iswantTiles is true it also gets
                // "iswantTiles" set to "F", the same body the tile request in
                // performAsyncLoadMyAppListDataAction sends.
                JSONObject json = AppStoteDataParser.changeSoftTokenToJson(mContext);
                if (iswantTiles) {
                    try {
                        json.put("iswantTiles", "F");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String urlStr = AppStoreURLMgr.getUrlSearchList();
                // The list is downloaded before waiting on the semaphore, so this request can
                // overlap with the foreground list load.
                String jsonStr = AppStoteHttpURLConnection.downLoadAppList(urlStr, mContext, mWgtData, json).getResult();
                LogUtils.logDebug("autoDownloadApp doInBackground");

                // 等待应用列表数据加载完成后再继续
                try {
                    // Acquire then release in finally: the task passes once a permit exists and
                    // puts it back, so every later auto-download also passes. For example, permits
                    // go 0, then 1 after a list load, then 0 on acquire, then 1 again on release.
                    initDateSeamphore.acquire();
                } catch (InterruptedException e) {
                } finally {
                    initDateSeamphore.release();
                }

                // Parsing happens only after the wait, on the response fetched earlier.
                return AppStoteDataParser.parseAppListWithKey("appList",
                        jsonStr);
            }

            @Override
            protected void onPostExecute(List<AppBean> result) {
                LogUtils.logDebug("autoDownloadApp onPostExecute");
                // A null parse result means nothing is stored and nothing is downloaded.
                if (result != null) {
                    for (AppBean appBean : result) {
                        boolean isAppInstalled = AppUtils.isAppInstalled(mContext, appBean);
                        String appId = appBean.getAppId();
                        AppBean localAppBean = new AppBeanDao(mContext)
                                .getAppBean(appId);
                        ArrayList<AppTileBean> tilesList = appBean.getTilesList();
                        //保存app_list与app_tile_list的数据
                        if (localAppBean == null) {
                            new AppBeanDao(mContext).addAppBean(
                                    "app_list", appBean);
                        }
                        new AppTileBeanDao(mContext).addTileList(
                                "app_tile_list", tilesList);
                        LogUtils.logDebug("autoDownloadApp onPostExecute appId:" + appId
                                + " isAppInstalled:" + isAppInstalled + " localAppBean null:"
                                + (localAppBean == null));
                        //未安装的app，或本地记录newApp为2的app，需要后台下载
                        if (!isAppInstalled || (localAppBean != null && localAppBean.getNewApp() == 2)) {
                            // Skips apps that already have a task in the shared list, so repeated
                            // runs do not start a second download.
                            if (!getAppTaskList().isExistTask(appId, mContext)) {
                                LogUtils.logDebug("autoDownloadApp onPostExecute !isExistTask");
                                downLoadApp(mContext, appBean, mWgtData);
                            }
                        }
                    }
                }
            }
        };

        //每次执行的时候都运行在不同的线程中,彼此并不阻塞
        mAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
    }


    /**
     * Returns silently when offline, leaving the state untouched. Otherwise it sets the state to 2
     * before checking whether a download is already running, so the state is 2 even when the
     * method returns early.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void downLoadApp(final Context context, final AppBean mAppBean,
                                    final WWidgetData mWidgetData) {
        if (!NetworkUtils.isOnline(context)) {
            return;
        }
        LogUtils.logDebug("into downLoadApp");
        new AppBeanDao(context).updateAppState(mAppBean.getAppId(),
                2, null);
        //if app is downloading return
        if (AppStoreMainView.isDownloadRunning(mAppBean.getAppId())) {
            LogUtils.logDebugO("update downloadTask is Running: " + mAppBean.getAppId());
            return;
        }
        // 构造下载执行器
        AppDownTask mAppDownTask = new AppDownTask(context, mAppBean, 0,
                true, true) {
            @Override
            protected void onPreExecute() {
                LogUtils.logDebug("downLoadApp onPreExecute");
                super.onPreExecute();
            }

            // Sends the install report first, then delegates the download to the parent task with
            // the app's URL and the fixed arguments "0" and "upgrade".
            @SuppressWarnings("unchecked")
            @Override
            protected Object doInBackground(Object... params) {
                AppHttpDataManager.appInstallReport(mContext, mAppBean,
                        mWidgetData);
                return super.doInBackground(mAppBean.getDownloadUrl(), "0",
                        "upgrade");
            }

            // Both cancellation and completion remove the task from the shared list, so
            // isExistTask stops seeing it and a later auto-download can start it again.
            @Override
            public void handleOnCanceled(MyAsyncTask mTask) {
                super.handleOnCanceled(mTask);
                getAppTaskList().removeTask(this);
                LogUtils.logDebug("handleOnCanceled " + this.getStatus());
            }

            @Override
            public void handleOnCompleted(MyAsyncTask mTask, Object result) {
                super.handleOnCompleted(mTask, result);
                getAppTaskList().removeTask(this);
                LogUtils.logDebug("handleOnCompleted " + this.getStatus());
                // A null result counts as a failure: a toast is shown, the state is reset to 0 and
                // the download record is deleted by its URL.
                if (result == null) {
                    ViewUtils.showToast(mContext, mAppBean.getAppName() + " "
                            + EUExUtil.getString("plugin_appstore_download_fail"), Toast.LENGTH_LONG);
                    new AppBeanDao(mContext).updateAppState(
                            mAppBean.getAppId(), 0,
                            null);
                    AppDownLoadDb.deleteUpdateFromDb(mContext,
                            appBean.getDownloadUrl());
                } else {
                    // Native apps get their APK installed, its path saved and the stored progress
                    // cleared; any other type is unzipped. Both branches act only when the result
                    // is a File.
                    if (AppUtils.isNativeApp(appBean.getType())) {
                        if (result instanceof File) {
                            File mApkFile = (File) result;
                            if (mApkFile != null && mApkFile.exists()) {
                                new AppBeanDao(mContext).updateAppState(
                                        mAppBean.getAppId(),
                                        1,
                                        null);
                                EUExAppStoreMgr.getInstance().installApp(
                                        mAppBean, mApkFile);
                                AppLocalDataManager.saveApkPath(mContext, mAppBean.getAppId(), mApkFile.getAbsolutePath());
                                AppLocalDataManager.removeProgress(mContext, mAppBean.getAppId());
                            }
                        }
                    } else {
                        if (result instanceof File) {
                            File f = (File) result;
                            new AppBeanDao(mContext).updateAppState(
                                    mAppBean.getAppId(),
                                    1,
                                    null);
                            // Goes through the singleton, so it uses that instance's callback and
                            // needs the constructor to have run before any download completes.
                            ViewDataManager2.getInstance().unzip(mContext,
                                    mAppBean, f.getAbsolutePath(), 0);
                        }
                    }
                }
            }
        };
        // Added to the list before it executes, so isExistTask and removeTask can find it right
        // away.
        getAppTaskList().addTask(mAppDownTask);
        // Each call gets its own cached pool, so a download never queues behind tasks on the
        // default AsyncTask executor.
        mAppDownTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public static ViewDataManager2 getInstance() {
        return mViewDataManager2;
    }

    /**
     * Convenience overload that passes false and null for the extra parameters, with this
     * instance's callback.
     */
    public void unzip(Context context, AppBean appBean, String zipPath, int way) {
        unzip(context, appBean, zipPath, way, false, null, mViewDataMgrCallBack);
    }

    /**
     * Launches with the fixed "upgrade" argument, a true flag and this instance's callback.
     */
    public void launch(Context context, AppBean appBean, int way) {
        launch(context, appBean, way, false, "upgrade", null, true, mViewDataMgrCallBack);
    }

    /**
     * 未处于EMM启动状态的应用先在后台标记为EMM启动状态，再交给父类处理
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onWebAppClicked(final Context context, final WWidgetData wWidgetData, final AppBean webAppBean) {
        // State 4 is treated as already being in EMM start-up.
        boolean isEMMStartUpApp = false;
        if (webAppBean.getState() == 4) {
            isEMMStartUpApp = true;
        }
        if (!isEMMStartUpApp) {
            // The state update runs on a background thread, while the super call below runs at
            // once with the flag computed beforehand, so on a first click the superclass receives
            // false.
            AsyncTask<Void, Void, Void> asynTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... unused) {
                    new AppBeanDao(context).updateAppState(webAppBean.getAppId(),
                            4, "");
                    webAppBean.setState(4);
                    return null;
                }
            };
            asynTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
        super.onWebAppClicked(context, wWidgetData, webAppBean, isEMMStartUpApp);
    }

    /**
     * 异步任务，显示loading对话框，获取数据
     *
     * @param context            Context
     * @param mWidgetData        widgetData
     * @param appListDownloadUrl 请求应用列表的url
     * @param dataCallback       获取数据后的callback
     */
    public static void performAsyncLoadMyAppListDataAction(final Context context,
                                                           final WWidgetData mWidgetData,
                                                           final String appListDownloadUrl,
                                                           final AppStoreDataCallback dataCallback,
                                                           final boolean showMcm,
                                                           final boolean showAd,
                                                           final boolean needTiles) {
        // Offline, the callback gets null right away and a toast is shown. This path does not
        // release initDateSeamphore.
        if (!NetworkUtils.isOnline(context)) {
            dataCallback.callBackAllRes(null);
            ViewUtils.showToast(context,
                    EUExUtil.getString("plugin_appstore_not_force"), Toast.LENGTH_SHORT);
        } else {
            // Uses execute(), so it runs on the default AsyncTask executor, unlike the download
            // tasks.
            new AsyncTask<Object, Void, AppStoreData>() {
                Dialog progressDialog = null;

                protected void onPreExecute() {
                    progressDialog = DialogView.showLoadingDialog(context,
                            EUExUtil.getString("plugin_appstore_load_app_list"));
                    progressDialog.show();
                }

                @Override
                protected AppStoreData doInBackground(Object... params) {
                    // Network is checked again in the background; a null return reaches
                    // onPostExecute, which passes null to the callback.
                    if (!NetworkUtils.isOnline(context)) {
                        LogUtils.logDebug("No Network!");
                        return null;
                    } else {
                        JSONObject paramJson = new JSONObject();
                        try {
                            paramJson.put("softToken", AppStoreTokenUtils.getSoftToken(context));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        List<AppBean> appList = AppStoteDataParser.parseAppListWithKey("appList",
                                AppStoteHttpURLConnection.downLoadAppList(appListDownloadUrl, context, mWidgetData, paramJson).getResult());

                        List<AppBean> mcmList = null;
                        if (showMcm) {
                            // The soft token is appended directly to the MCM URL rather than sent
                            // in a JSON body.
                            String mcmUrl = AppStoreURLMgr.getUrlMcmAd()
                                    + AppStoreTokenUtils.getSoftToken(context);
                            mcmList = AppStoteDataParser
                                    .parseMCMDocumentInfoJsonArray(AppStoteHttpURLConnection.sendGetRequest(context, mWidgetData, mcmUrl).getResult());
                        }

                        List<AppBean> adList = null;
                        if (showAd) {
                            //请求广告列表(大图广告、广告滚动条)
                            adList = AppStoteDataParser.parseAdJsonArray(
                                    AppStoteHttpURLConnection.downLoadAppList(
                                            AppStoreURLMgr.getUrlGreatAppList(), context, mWidgetData,
                                            AppStoteDataParser.changeSoftTokenToJson(context)).getResult());
                        }
                        ArrayList<AppTileBean> appTileList = null;
                        if (needTiles) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
                                json.put("iswantTiles", "F");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ArrayList<AppBean> apps = AppStoteDataParser.parseAppListWithKey("appList",
                                    AppStoteHttpURLConnection.downLoadAppList(AppStoreURLMgr.getUrlSearchList(), context, mWidgetData,
                                            json).getResult());
                            // Tiles come only from apps that survive filterInstallApp on the
                            // fetched list.
                            appTileList = AppTileBean.getTileListFromAppList(AppBean.filterInstallApp(context, apps));
                        }
                        return new AppStoreData(appList, adList, mcmList, appTileList);
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancelled load still reports null to the callback and releases the
                    // semaphore, so a waiting autoDownloadApp task can go on.
                    if (isCancelled()) {
                        dataCallback.callBackAllRes(null);
                        initDateSeamphore.release();
                    }
                }

                @Override
                protected void onPostExecute(AppStoreData data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The callback runs before the release, so its result is delivered before a
                    // waiting auto-download resumes.
                    dataCallback.callBackAllRes(data);
                    initDateSeamphore.release();
                }
            }.execute();
        }

    }

    /**
     * 异步任务，显示loading对话框，获取应用详情
     *
     * @param context       Context
     * @param mWidgetData   widgetData
     * @param dataCallback  获取数据后的callback
     * @param appId         请求的应用id
     */
    public static void performLoadAppDetailDataAction(final Context context,
                                                      final WWidgetData mWidgetData,
                                                      final AppDetailDataCallback dataCallback,
                                                      final String appId) {
        // Offline, only a toast is shown; the callback is never called.
        if (!NetworkUtils.isOnline(context)) {
            ViewUtils.showToast(context,
                    EUExUtil.getString("plugin_appstore_not_force"), Toast.LENGTH_SHORT);
        } else {
            new AsyncTask<Object, Void, AppBean>() {
                Dialog progressDialog = null;

                protected void onPreExecute() {
                    progressDialog = DialogView.showLoadingDialog(context,
                            EUExUtil.getString("plugin_appstore_load_app_detail"));
                    progressDialog.show();
                }

                @Override
                protected AppBean doInBackground(Object... params) {
                    if (!NetworkUtils.isOnline(context)) {
                        LogUtils.logDebug("No Network!");
                        return null;
                    } else {
                        String jsonStr = AppHttpDataManager.getAppDetail(appId, context, mWidgetData);
                        return AppStoteDataParser.parseAppDetailData("appDetail", jsonStr);
                    }
                }
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (isCancelled()) {
                        android.widget.Toast.makeText(context,
                                EUExUtil.getString("plugin_appstore_cancel_request"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onPostExecute(AppBean mAppBean) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A failed or empty detail shows a toast and skips the callback, so
                    // callBackRes only ever receives a non-null bean.
                    if (mAppBean == null) {
                        android.widget.Toast.makeText(context,
                                EUExUtil.getString("plugin_appstore_net_data_abnomal"), Toast.LENGTH_SHORT).show();
                    } else {
                        dataCallback.callBackRes(mAppBean);                   }
                }
            }.execute();
        }
    }


    //**************************************************
    //	应用详情回调接口
    //**************************************************
    public interface AppDetailDataCallback {
        void callBackRes(AppBean appBean);
    }

    //**************************************************
    //	应用商店回调接口
    //**************************************************
    public interface AppStoreDataCallback {
        void callBackAllRes(AppStoreData mData);
    }

    /**
     * Result of a list load; adList, mcmTitleList and tileList stay null when their flags are off,
     * and the whole object is null when the load fails.
     */
    public static class AppStoreData {
        public List<AppBean> appList; // 应用列表数据源
        public List<AppBean> adList; // 包含大图广告、广告滚动条数据源
        public List<AppBean> mcmTitleList; // mcm文档列表
        public ArrayList<AppTileBean> tileList;

        public AppStoreData(List<AppBean> appList, List<AppBean> adList,
                            List<AppBean> mcmTitleList, ArrayList<AppTileBean> tileList) {
            super();
            this.appList = appList;
            this.adList = adList;
            this.mcmTitleList = mcmTitleList;
            this.tileList = tileList;
        }
    }

    /**
     * 取消该应用正在进行的下载任务
     */
    public static void removeTask(AppBean mAppBean) {
        // Cancels every task whose id matches the app, not only the first; setWait(false) is
        // called before cancel(true) so a waiting task is released as it is interrupted.
        AppTaskList mTaskList = getAppTaskList();
        if (mTaskList != null) {
            int size = mTaskList.size();
            // The size is read once before the loop, so it counts the tasks present at the start.
            for (int i = 0; i < size; i++) {
                AppDownTask task = mTaskList.getTask(i);
                if (task != null
                        && mAppBean.getAppId().equals(task.getTaskId())) {
                    mTaskList.getTask(i).setWait(false);
                    mTaskList.getTask(i).cancel(true);
                }
            }
        }
    }

}
