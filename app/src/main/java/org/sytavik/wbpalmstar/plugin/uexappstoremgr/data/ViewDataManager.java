/*
 * Drives a sub-app's update and install flow: an update check either starts a download at once or
 * shows a confirm dialog. The download runs as an AppDownTask, and the result is unzipped and
 * recorded in the local database, or handed to the installer for native apps. Results go back
 * through ViewDataMgrCallBack and EUExAppStoreMgr callbacks. The static mAppTaskList and
 * AppStoreMainView.APP_DOWNLOAD_LIST track in-flight downloads across instances, so the same app
 * is not downloaded twice. updateDownTask links update() to launch() type 1, so an app is not
 * opened while its update download is unfinished.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Executors;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.upgrade.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class ViewDataManager implements AppStoreConstant {
    private Context mContext;
    private WWidgetData mWgtData;

    /**
     * Used as the callback for confirmed and forced updates started from hasNewAppHandler; no code
     * in this class assigns it.
     */
    protected ViewDataMgrCallBack mViewDataMgrCallBack;
    /**
     * Bean of the most recent launch() call; launch type 1 opens this bean and getAppBean()
     * returns it.
     */
    private AppBean mAppBean;

    /**
     * Tasks added through addTask(); this class only appends to the list.
     */
    private LinkedList<AsyncTask<Void, Void, Object>> unzipTaskList = new LinkedList<>();
    /**
     * Static, so one list is shared by every ViewDataManager. Type-0 download tasks add themselves
     * in doInBackground and remove themselves on cancel or completion.
     */
    private static AppTaskList mAppTaskList = new AppTaskList();

    /**
     * Last download started by update(); launch type 1 reads its status to decide whether the app
     * may be opened yet.
     */
    private AppDownTask updateDownTask;

    public ViewDataManager(Context context, WWidgetData wgtData) {
        mContext = context;
        mWgtData = wgtData;
    }

    /**
     * Scans every entry instead of stopping at the first match; the answer is true if any task id
     * equals the bean's app id. A null bean always gives false, and an empty list gives false.
     */
    public static boolean downloadTaskRun(AppBean appBean) {
        boolean isAppTaskRun = false;
        int count = mAppTaskList.size();
        for (int i = 0; i<count; i++) {
            if (appBean != null && mAppTaskList.getTask(i) != null
                    && appBean.getAppId().equals(mAppTaskList.getTask(i).getTaskId())) {
                isAppTaskRun = true;
            }
        }
        return isAppTaskRun;
    }

    /**
     * Does nothing when no EUExAppStoreMgr instance exists.
     */
    private void finishWidget(String appId) {
        EUExAppStoreMgr eUExAppStoreMgr = EUExAppStoreMgr.getInstance();
        if (eUExAppStoreMgr != null) {
            eUExAppStoreMgr.cbToFinishWidget(appId);
        }
    }

    public static AppTaskList getAppTaskList() {
        return mAppTaskList;
    }

    /**
     * Works on a clone so that setting the new install version does not change the caller's bean.
     * If cloning fails, an empty AppBean is used instead. The gray-release strategy id is saved
     * before any branch runs. If neither needConfirm nor forceUpdate is set, nothing follows that
     * step: no download starts and no dialog opens.
     */
    private void hasNewAppHandler(Context context, final AppBean appBean,
                                  final EMMStartUpVO mEmmStartUpInfo, boolean isCheckAppStatus, String negativeBtnText, String info, boolean isOpenApp) {
        AppBean mAppBean = new AppBean();
        try {
            mAppBean = (AppBean) appBean.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        mAppBean.setInstallVersion(mEmmStartUpInfo.getNewVersion());
        GrayRelease.saveGrayReleaseStrategyId(context, mEmmStartUpInfo, mAppBean.getAppId());
        if (!mEmmStartUpInfo.getNeedConfirm() && mEmmStartUpInfo.getForceUpdate()) {// 不需要确认，则更新并打开
            // Type 0 makes the finished download be unzipped as a fresh install record (see
            // unzip).
            update(context, mAppBean, 0, mEmmStartUpInfo, EUExAppStoreMgr.isVisibleAppStroe, mViewDataMgrCallBack);
        } else if (mEmmStartUpInfo.getNeedConfirm()) {
            showUpdateDialog(context, mAppBean, mEmmStartUpInfo, isCheckAppStatus, EUExAppStoreMgr.isVisibleAppStroe, mViewDataMgrCallBack, negativeBtnText, info, isOpenApp);
        }
    }

    /**
     * A null bean is ignored. Otherwise the app state is set to 0, the row is deleted from
     * "app_list", and any open main view is refreshed. When the store view is hidden, the row is
     * deleted again and the JS callback cbDeleteMyApps is sent. Cached data is removed last in
     * both cases.
     */
    public static void removeNativeApp(Context context, AppBean bean) {

        if (bean != null) {
            // Save the state to the database
            new AppBeanDao(context).updateAppState(bean.getAppId(), 0, null);
            // Remove the app from the local list
            String appId = bean.getAppId();
            int newApp = bean.getNewApp();
            LogUtils.logDebug("removePackagepkgName: " + bean.getPackageName() + " " + newApp);
            new AppBeanDao(context).deleteApp("app_list", appId);

            AppStoreMainView appStoreIns = AppStoreMainView.getInstance();
            if (appStoreIns != null) {
                appStoreIns.refreshLocalAppData();
            }

            if (!EUExAppStoreMgr.isVisibleAppStroe) {
                new AppBeanDao(context).deleteApp("app_list", bean.getAppId());
                EUExAppStoreMgr.getInstance().jsCallback("uexAppStoreMgr.cbDeleteMyApps", 0, 0, 1);
            }

            // Delete the app's cached data
            AppUtils.delAppCacheData(context, EUExAppStoreMgr.getRootWData(), bean);
        }

    }

    /**
     * Shows nothing unless context is an Activity, because the dialog is built on that Activity's
     * UI thread.
     */
    private void showUpdateDialog(final Context context, final AppBean appBean,
                                  final EMMStartUpVO mEmmStartUpInfo, final boolean isCheckAppStatus, final boolean isVisibleAppStroe, final ViewDataMgrCallBack mViewDataMgrCallBack, final String negativeBtnText, final String info, final boolean isOpenApp) {

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder build = new AlertDialog.Builder(context);
                    build.setTitle(EUExUtil.getString("plugin_appstore_upgrade_prompt"));
                    String msg = mEmmStartUpInfo.getUpdateHints();
                    // When the server sends no update hint, the default message resource is used.
                    msg = TextUtils.isEmpty(msg) ? context.getString(EUExUtil.getResStringID("plugin_app_market_update_file_default_msg"))
                            : msg;
                    build.setMessage(msg);
                    build.setPositiveButton(EUExUtil.getString("plugin_appstore_app_upgrade"),
                            new PositiveListener(context, appBean, mEmmStartUpInfo, isVisibleAppStroe, mViewDataMgrCallBack, isOpenApp));
                    // For an optional update, the negative button uses the caller's label and
                    // leaves the widget running. For a forced update, it becomes an exit button
                    // that finishes the widget.
                    if (!mEmmStartUpInfo.getForceUpdate()) {
                        build.setNegativeButton(negativeBtnText,
                                new NegativeListener(context, appBean, false, mEmmStartUpInfo, info));
                    } else {
                        build.setNegativeButton(EUExUtil.getString("plugin_appstore_exit_app"),
                                new NegativeListener(context, appBean, true, mEmmStartUpInfo, info));
                    }
                    AlertDialog dialog = build.create();
                    // Touches outside the dialog cannot dismiss it, so only the back key or
                    // NegativeListener's dialog.cancel() reaches the cancel listener below.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // NegativeListener calls cancel(), and cancel() also fires this
                            // listener, so the app status check runs after a negative click as
                            // well.
                            if (isCheckAppStatus) {
                                AppUtils.checkAppStatus(context, appBean, mEmmStartUpInfo);
                            }
                        }
                    });
                    // If show() throws, the exception is printed and no dialog appears; no
                    // callback reports it.
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }


    /**
     * Skips the download when AppStoreMainView already reports one running for this app id.
     * Otherwise it starts a download of the new version and stores it in updateDownTask for launch
     * type 1 to check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void update(final Context context, final AppBean mAppBean, final int type,
                        final EMMStartUpVO mEmmStartUpInfo, boolean isVisibleAppStroe, final ViewDataMgrCallBack mCallBack) {

        if (AppStoreMainView.isDownloadRunning(mAppBean.getAppId())) {
            LogUtils.logDebugO("update downloadTask is Running"
                    + ": " + mAppBean.getAppId());
        } else {
            // The last constructor argument is needConfirm, which is passed through to the
            // AppDownTask.
            updateDownTask = new AppDownTask(context, mAppBean, type, isVisibleAppStroe, mEmmStartUpInfo.getNeedConfirm()) {
                @Override
                protected Object doInBackground(Object... params) {
                    // reported "install" operation
                    AppHttpDataManager.appInstallReport(context, mAppBean, ViewDataManager.this.mWgtData);
                    final String updateUrl = mEmmStartUpInfo.getNewAppUrl();
                    // Downloads from the new-version URL with the "1" flag and the package type
                    // from the start-up info. Any result other than a File is returned unchanged
                    // and is never unzipped.
                    Object obj = super.doInBackground(updateUrl, "1", mEmmStartUpInfo.getPkgType());
                    if (obj != null && obj instanceof File) {
                        final File file = (File) obj;
                        // A second background task fetches the app detail to find the upgrade
                        // version. It records the update (bean, version, URL, local file path)
                        // only when that version is non-empty. It runs apart from the unzip
                        // started in handleOnCompleted, so the two are not ordered.
                        new AsyncTask<Void, Object, String>() {

                            @Override
                            protected String doInBackground(Void... params) {

                                return AppUtils.getAppUpgradeVersion(AppHttpDataManager.getAppDetialFormAppBean(mAppBean.getAppId(),
                                        context, ViewDataManager.this.mWgtData));

                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    new AppBeanDao(context).addUpdate(mAppBean, result, updateUrl, file.getAbsolutePath());
                                }
                            }
                        }.executeOnExecutor(Executors.newCachedThreadPool());


                    }
                    return obj;
                }

                @Override
                public void handleOnCanceled(MyAsyncTask mTask) {
                    super.handleOnCanceled(mTask);
                    // Clears the running marker so a later update() or launch() for this app can
                    // start a new download.
                    AppStoreMainView.APP_DOWNLOAD_LIST
                            .remove(mAppBean.getAppId());
                }

                @Override
                public void handleOnCompleted(MyAsyncTask mTask, Object obj) {
                    AppStoreMainView.APP_DOWNLOAD_LIST
                            .remove(mAppBean.getAppId());
                    // Unzips with type 0 and isUpdate true, using the callback given to update()
                    // rather than the field.
                    if (obj != null && obj instanceof File) {
                        File file = (File) obj;
                        ViewDataManager.this.unzip(context, mAppBean, file.getAbsolutePath(), 0,
                                true, mEmmStartUpInfo, mCallBack);
                    }

                }
            };
            // The marker is put before execution starts, so isDownloadRunning returns true for
            // this app id from that point.
            AppStoreMainView.APP_DOWNLOAD_LIST.put(mAppBean.getAppId(),
                    mAppBean);
            updateDownTask.executeOnExecutor(Executors.newCachedThreadPool());

        }
    }

    /**
     * Appends without checking for duplicates.
     */
    void addTask(AsyncTask<Void, Void, Object> task) {
        unzipTaskList.add(task);
    }

    /**
     * type 0 downloads and installs, type 1 opens the app, and any other type starts a download
     * task that does nothing with its result. this.mAppBean is set first so type 1 opens the bean
     * passed in.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void launch(Context context, AppBean appBean, int type,
                          final boolean isUpdate, final String pkgType, final EMMStartUpVO startUpInfo, boolean isVisibleAppStroe, final ViewDataMgrCallBack mViewDataMgrCallBack) {
        this.mAppBean = appBean;
        switch (type) {
            case 0:
                // Offline, a toast is shown and the method returns before any state change.
                // Online, the state becomes 2 and onStartDownload fires, then control falls
                // through into default, because case 0 has no break.
                boolean isOnline = NetworkUtils.isOnline(context);
                if (isOnline) {
                    new AppBeanDao(context).updateAppState(appBean.getAppId(), 2, null);
                    mViewDataMgrCallBack.onStartDownload();
                } else {
                    ViewUtils.showToast(context,
                            EUExUtil.getString("plugin_appstore_not_force"),
                            Toast.LENGTH_SHORT);
                    return;
                }
            default:
                // A download already marked running for this app id is only logged. The marker is
                // checked here, but this branch never puts one.
                if (AppStoreMainView.isDownloadRunning(appBean.getAppId())) {
                    LogUtils.logDebugO("update downloadTask is Running"
                            + ": " + appBean.getAppId());
                } else {
                    new AppDownTask(context, appBean, type, isVisibleAppStroe, true) {

                        @SuppressWarnings("unchecked")
                        @Override
                        protected Object doInBackground(Object... params) {
                            LogUtils.logDebug("AppDownTask doInBackground type:" + type);
                            Object data = null;
                            // Only type 0 registers in mAppTaskList, reports the install and
                            // downloads. For other types, data stays null, and the completion
                            // handler then takes no action.
                            switch (type) {
                                case 0:
                                    mAppTaskList.addTask(this);
                                    AppHttpDataManager.appInstallReport(mContext, appBean, ViewDataManager.this.mWgtData);
                                    LogUtils.logDebugO("sub app download url:" + appBean.getDownloadUrl());
                                    data = super.doInBackground(appBean.getDownloadUrl(), "0", pkgType);
                            }
                            return data;
                        }

                        @Override
                        public void handleOnCanceled(MyAsyncTask mTask) {
                            super.handleOnCanceled(mTask);
                            mAppTaskList.removeTask(this);
                            LogUtils.logDebug("handleOnCanceled " + getStatus());
                        }

                        @Override
                        public void handleOnCompleted(MyAsyncTask task, Object result) {
                            // The task is removed from mAppTaskList before the result is handled,
                            // so downloadTaskRun no longer reports it even if installing fails.
                            super.handleOnCompleted(task, result);
                            mAppTaskList.removeTask(this);
                            LogUtils.logDebug("handleOnCompleted " + getStatus());
                            // A null result is a failure only for type 0. For example, a type-0
                            // download that returns null calls downAppFail with the isUpdate value
                            // given to launch.
                            if (result == null && type == 0) {
                                mViewDataMgrCallBack.downAppFail(mContext, appBean, startUpInfo, isUpdate);
                            } else {
                                // Native apps go to the system installer only when a File exists
                                // on disk. The state is set to 1, the APK path is saved, and the
                                // stored progress is cleared. Web apps with a File result are
                                // unzipped instead.
                                if (AppUtils.isNativeApp(appBean.getType())) {
                                    if (result instanceof File) {
                                        File file = (File) result;
                                        if (file != null && file.exists()) {
                                            // Save the state to the database
                                            new AppBeanDao(mContext).updateAppState(
                                                    appBean.getAppId(), 1, null);
                                            // Install the application
                                            EUExAppStoreMgr.getInstance()
                                                    .installApp(appBean, file);
                                            AppLocalDataManager.saveApkPath(
                                                    mContext,
                                                    appBean.getAppId(),
                                                    file.getAbsolutePath());
                                            AppLocalDataManager.removeProgress(
                                                    mContext, appBean.getAppId());
                                        }
                                    }
                                } else {
                                    switch (type) {
                                        case 0:
                                            if (result instanceof File) {
                                                File file = (File) result;
                                                // Save the state to the database
                                                new AppBeanDao(mContext).updateAppState(
                                                        appBean.getAppId(),
                                                        1, null);
                                                ViewDataManager.this.unzip(mContext, appBean,
                                                        file.getAbsolutePath(), type,
                                                        isUpdate, startUpInfo, mViewDataMgrCallBack);
                                            }
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                    }.executeOnExecutor(Executors.newCachedThreadPool());
                }
                break;
            case 1:
                if (updateDownTask != null) {
                    LogUtils.logDebug("update downTask status:" + updateDownTask.getStatus());
                }
                // Opening waits for the last update download. If it is still PENDING or RUNNING,
                // this call does nothing and the app is not opened later either. The manager's
                // mContext is used, not the context argument.
                if (updateDownTask == null || AsyncTask.Status.FINISHED == updateDownTask.getStatus()) {//If the status of the last update task is completed
                    mViewDataMgrCallBack.openApp(mContext, mAppBean);
                    LogUtils.logDebug("AppDownTask doInBackground TYPE_ACTION_APP_OPEN");
                }
                break;

        }
    }

    /**
     * The install report runs on its own background thread and is not awaited, so the app opens
     * right away whether or not the report succeeds.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onWebAppClicked(final Context context, final WWidgetData mWgtData, final AppBean appBean, boolean skipReport) {
        if (!skipReport) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // reported "install" operation
                    AppHttpDataManager.appInstallReport(context, appBean, mWgtData);
                    return null;
                }
            }.executeOnExecutor(Executors.newCachedThreadPool());
        }

        AppUtils.openApp(context, appBean, AppStoreUtils.getOpenSubAppInfo(context, appBean.getAppId()), true);
    }

    /**
     * Returns true for any non-update. For an update, it returns needConfirm, or true when
     * startUpInfo is null. Example: isUpdate true with needConfirm false gives false, so unzip
     * skips the cbLoadWidget(5) notice.
     */
    protected boolean isShowPrompt(boolean isUpdate, EMMStartUpVO startUpInfo) {
        // Indicates whether the dialog box is displayed
        boolean showPrompt = true;
        if (isUpdate) {
            if (startUpInfo != null) {
                // Whether to open the verification
                showPrompt = startUpInfo.getNeedConfirm();
            }
        }
        return isUpdate ? showPrompt : true;
    }


    /**
     * Needs external storage and enough free space. It then extracts the package off the UI thread
     * and records the version, path and state in the database. The result is reported through
     * unzipPostExecute, whose result is null on failure. A missing or empty filePath is only
     * logged, and no callback runs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void unzip(final Context context, final AppBean appBean,
                         final String filePath, int type, final boolean isUpdate, final EMMStartUpVO startUpInfo, final ViewDataMgrCallBack mViewDataMgrCallBack) {
        if (!FileUtils.isExistSdcard()) {
            ViewUtils.showToast(context,
                    EUExUtil.getString("plugin_appstore_no_sd_card"), Toast.LENGTH_SHORT);
            return;
        }
        // The free-size value is treated as megabytes and turned into bytes to compare with the
        // package length: for example, 50 gives 52,428,800 bytes, so a 60 MB package is refused.
        long sdFreeSize = FileUtils.getSDFreeSize() * 1024L * 1024L;
        if (!TextUtils.isEmpty(filePath)
                && new File(filePath).exists()
                && (sdFreeSize <
                (new File(filePath).length()))) {
            ViewUtils.showToast(context,
                    EUExUtil.getString("plugin_appstore_not_enough_storage"), Toast.LENGTH_SHORT);
            return;
        }
        final int mType = type;
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            new AsyncTask<Void, Void, String>() {
                Dialog dialog;

                @Override
                protected String doInBackground(Void... params) {
                    String unzipPath = null;

                    // The package is extracted under the widget save path with this manager passed
                    // in. A null or missing result path counts as failure.
                    String path = AppUtils.installSubWidget(
                            context,
                            ViewDataManager.this, appBean.getAppId(),
                            filePath, AppStoreUtils.getWidgetSavePath(),
                            null);

                    if (!TextUtils.isEmpty(path)
                            && new File(path).exists()) {
                        // The path is joined directly to "config.xml", so it is assumed to end
                        // with a separator.
                        String version = AppUtils
                                .getWidgetLocalVersion(path
                                        + "config.xml");
                        appBean.setInstallVersion(version);
                        // State 4 and the install path are set on the bean before the database
                        // writes below, which copy them from the bean.
                        appBean.setState(4);
                        appBean.setInstallPath(path);
                        LogUtils.logDebug(" unzip doInBackground path : "
                                + filePath);

                        // Delete update information corresponding to the original record
                        AppDownLoadDb.deleteUpdateFromDb(context,
                                appBean.getDownloadUrl());
                        GrayRelease.checkGrayReleaseNewVersion(context, appBean);
                        // mType 0 stores a new app record with state, path and version. mType 1
                        // updates the version and deletes the stored update record. Both mark the
                        // new-app state as 3, and other types write nothing here.
                        switch (mType) {
                            case 0:
                                // Save to the database
                                new AppBeanDao(context)
                                        .addAppBean("t_apps",
                                                appBean);
                                //Modify the download state
                                new AppBeanDao(context).updateAppState(
                                        appBean.getAppId(), appBean.getState(), appBean.getInstallPath());
                                new AppBeanDao(context)
                                        .updateAppVer(appBean, version);
                                new AppBeanDao(context)
                                        .updateNewAppState(
                                                appBean.getAppId(), 3);
                                break;
                            case 1:
                                // Update database information
                                LogUtils.logDebug(" unzip TYPE_OPEN Version: "
                                        + appBean.getInstallVersion());
                                new AppBeanDao(context)
                                        .updateAppVer(appBean, version);
                                new AppBeanDao(context).deleteUpdate(appBean
                                        .getAppId());
                                new AppBeanDao(context)
                                        .updateNewAppState(
                                                appBean.getAppId(), 3);
                                break;

                            default:
                                break;
                        }

                        unzipPath = path;
                    } else {
                        // This callback runs inside doInBackground, so it is on a worker thread,
                        // not the UI thread. unzipPostExecute still follows, with a null result.
                        mViewDataMgrCallBack.unzipFail(context, appBean, startUpInfo, isUpdate);
                    }
                    return unzipPath;
                }

                @Override
                protected void onPostExecute(String result) {
                    mViewDataMgrCallBack.unzipPostExecute(context, appBean, result, filePath, dialog, mType, isUpdate, startUpInfo);
                }

                @Override
                protected void onPreExecute() {
                    // The load notice (code 5) is sent only when a prompt applies, per
                    // isShowPrompt.
                    if (isShowPrompt(isUpdate, startUpInfo)) {//need confirm
                        EUExAppStoreMgr.cbLoadWidget(5, appBean, "");
                    }
                }
            }.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            LogUtils.logDebug("unzip filePath is invalid");
        }
    }


    /**
     * Handles the update button. It broadcasts an acknowledgement only to this app's own package,
     * finishes the running widget, then starts the type-0 download of the new-version URL with
     * isUpdate true.
     */
    class PositiveListener implements DialogInterface.OnClickListener {
        private Context mContext;
        private AppBean appBean;
        private EMMStartUpVO startUpInfo;
        private boolean isVisibleAppStroe;
        private ViewDataMgrCallBack viewDataMgrCallBack;

        public PositiveListener(Context context, AppBean ab, EMMStartUpVO su, boolean iVAS, ViewDataMgrCallBack vdVBack, boolean isOpenApp) {
            mContext = context;
            appBean = ab;
            startUpInfo = su;
            isVisibleAppStroe = iVAS;
            viewDataMgrCallBack = vdVBack;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Broadcast that the update was confirmed
            Intent in = new Intent("org.sytavik.emm.widgetupdate.event.ack.action");
            in.putExtra("appId", appBean.getAppId());
            in.putExtra("type", "doUpdateWithConfirm");
            in.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(in);

            finishWidget(appBean.getAppId());
            // The bean's download URL is replaced with the new version's URL before launch,
            // because launch downloads from getDownloadUrl().
            appBean.setDownloadUrl(startUpInfo.getNewAppUrl());
            appBean.setState(0);
            new AppBeanDao(mContext)
                    .updateAppState(appBean.getAppId(), 0, appBean.getInstallPath());
            // Update
            launch(mContext, appBean, 0, true,
                    startUpInfo.getPkgType(), startUpInfo, isVisibleAppStroe, viewDataMgrCallBack);
        }
    }

    /**
     * isForceUpdate comes from the dialog. When it is true, the widget is finished. When it is
     * false, an app of type 2 is opened with the given info. The gray-release version is freed in
     * both cases.
     */
    class NegativeListener implements DialogInterface.OnClickListener {
        private Context mContext;
        private AppBean appBean;
        private boolean isForceUpdate;
        private EMMStartUpVO mEmmStartUpInfo;
        private String info;

        public NegativeListener(Context context, AppBean ab, boolean isUpdate, EMMStartUpVO emmStartUpInfo, String mi) {
            mContext = context;
            appBean = ab;
            isForceUpdate = isUpdate;
            mEmmStartUpInfo = emmStartUpInfo;
            info = mi;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // cancel() rather than dismiss(), so the dialog's cancel listener also runs.
            dialog.cancel();
            if (isForceUpdate) {
                finishWidget(appBean.getAppId());
            } else {
                if (2 == appBean.getType()) {
                    AppUtils.openApp(mContext, appBean, info, false);
                }
            }
            GrayRelease.freeGrayReleaseVersion(mContext, appBean, mEmmStartUpInfo);
        }

    }

    public Context getContext() {
        return mContext;
    }

    public AppBean getAppBean() {
        return mAppBean;
    }

    /**
     * Receives results of downloads and unzips. unzipFail is invoked from a background thread;
     * openApp, downAppFail and onStartDownload are invoked from where launch or its task callbacks
     * run.
     */
    public interface ViewDataMgrCallBack {
        public void openApp(final Context context, final AppBean appbean);

        public void downAppFail(Context context, AppBean appBean, EMMStartUpVO startUpInfo, boolean isUpdate);

        public void onStartDownload();

        public void unzipPostExecute(Context context, AppBean appBean, String result, String filePath, Dialog dialog,
                                     int type, boolean isUpdate, EMMStartUpVO startUpInfo);

        public void unzipFail(Context context, AppBean appBean, EMMStartUpVO startUpInfo, boolean isUpdate);
    }

    public ViewDataMgrCallBack getViewDataMgrCallBack() {
        return mViewDataMgrCallBack;
    }

    /**
     * Reports code 2 with the info when a new version URL exists, and code 1 with null otherwise.
     * The update is handled with no app-status check and without opening the app.
     */
    public void checkUpdate(Context context, EUExAppStoreMgr appStoreMgr, AppBean appbean, EMMStartUpVO mEMMStartUp, String info) {
        if (mEMMStartUp.hasNewAppUrl()) {
            appStoreMgr.cbCheckUpdate(2, info);
            hasNewAppHandler(context, appbean, mEMMStartUp, false, EUExUtil.getString("plugin_appstore_cancel"), null, false);
        } else {
            appStoreMgr.cbCheckUpdate(1, null);
        }
    }

    /**
     * An empty info string or "{}" is skipped without any callback. Parse errors are printed and
     * also produce no callback.
     */
    public void checkUpdate(final Context context,
                            final AppBean appBean, final String info, boolean isCheckAppStatus, boolean isVisibleAppStroe, ViewDataMgrCallBack mVDMBack) {
        if (!TextUtils.isEmpty(info) && !info.equals("{}")) {
            try {
                EMMStartUpVO startUpInfo = AppStoteDataParser.parseEmmStartUpInfo(info);
                checkUpdate(context, appBean, startUpInfo, isCheckAppStatus, isVisibleAppStroe, mVDMBack, EUExUtil.getString("plugin_appstore_cancel"), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a new URL, hasNewAppHandler decides between a forced download and a dialog, and it uses
     * the mViewDataMgrCallBack field, not this parameter. Without one, the app status is checked
     * only when isCheckAppStatus is true.
     */
    public void checkUpdate(final Context context, final AppBean appBean, EMMStartUpVO mEMMStartUp, boolean isCheckAppStatus, boolean isVisibleAppStroe, ViewDataMgrCallBack mViewDataMgrCallBack, String negativeBtnText, String info) {
        if (mEMMStartUp.hasNewAppUrl()) {
            hasNewAppHandler(context, appBean, mEMMStartUp, isCheckAppStatus, negativeBtnText, info, true);
        } else if (isCheckAppStatus) {
            AppUtils.checkAppStatus(context, appBean, mEMMStartUp);
        }

    }

}
