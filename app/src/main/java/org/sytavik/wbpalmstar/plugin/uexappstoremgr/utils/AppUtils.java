/*
 * Static helpers that take an app-store entry through its lifecycle: checking whether it is
 * installed, reading its local version, comparing versions, opening it, unpacking widget packages
 * and deleting it. Most methods branch on AppBean.getType(). Types 2 and 4 are handled as Android
 * packages through PackageManager, type 3 through a widget directory and its config file, and type
 * 1 through stored AppBean records or an embedded browser view. Opening a type-2 app can first go
 * through checkNativeUpdate, which hands an upgrade request to ViewDataManager2 or
 * ViewDataManager3 depending on EUExAppStoreMgr.isVisibleAppStroe. Deleting a non-native app ends
 * in delAppCacheData, which clears the app's local records and files and reports the uninstall on
 * a background thread.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.ShowWapView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDb;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class AppUtils implements AppStoreConstant {

    private static final String TAG = "AppUtils";

    /**
     * Extras key under which openNativeApp passes the main app's access token to the launched
     * package.
     */
    private static final String KEY_MAIN_ACCESSTOKEN = "mainAccessToken";

    /**
     * Package that openNativeApp starts through the explicit component FIRST_ACTIVITY_ZH instead
     * of its launch intent, both on the first attempt and in the fallback.
     */
    private static final String SPECIAL_PACKAGENAME_ZH = "com.lotus.sync.traveler";
    private static final String FIRST_ACTIVITY_ZH = "com.lotus.sync.traveler.LotusMail";

    /**
     * Writes 4 into the app's stored state, the same field that delAppCacheData resets to 0, and
     * then sends an install report through AppHttpDataManager.
     */
    public static void changeAppStateToInstall(Context context, WWidgetData wgtData, AppBean appBean) {
        AppBeanDao appBeanDao = new AppBeanDao(context);
        appBeanDao.updateAppState(appBean.getAppId(), 4, null);
        AppHttpDataManager.appInstallReport(context, appBean, wgtData);
    }

    /**
     * Acts only when the start-up data reports widget status "000"; any other status shows
     * nothing. The server's close hint is shown unless it is empty or the literal "error", and in
     * those cases a localized suspended-service message is used instead.
     */
    public static void checkAppStatus(Context context, AppBean app, EMMStartUpVO data) {
        if ("000".equalsIgnoreCase(data.getWidgetStatus())) {
            if (!TextUtils.isEmpty(data.getCloseHints()) && !data.getCloseHints().equalsIgnoreCase("error")) {
                DialogView.showDialog(context, data.getCloseHints(), app.getAppId());
            } else {
                DialogView.showDialog(context, EUExUtil.getString("plugin_appstore_sub_app_suspend_service"), app.getAppId());
            }
        }
    }

    /**
     * 校验并安装原生应用更新包
     */
    private static boolean checkNativeUpdate(Context context, AppBean appBean, String params) {
        String maxVersion = appBean.getMaxVersion();
        String installVersion = appBean.getInstallVersion();
        // Without both a max version and an installed version there is nothing to compare, so
        // openApp goes on to open the app normally.
        if (TextUtils.isEmpty(maxVersion) || TextUtils.isEmpty(installVersion)) {
            return false;
        }
        // Versions are compared segment by segment, numerically where possible. A max version that
        // is equal or lower means there is no update.
        if (compareVersion(maxVersion, installVersion) <= 0) {//无更新，直接返回
            return false;
        }

        // The manager is picked by whether the store view is visible, and the same flag is passed
        // on to checkUpdate.
        ViewDataManager viewDataManager;
        if (EUExAppStoreMgr.isVisibleAppStroe) {
            viewDataManager = ViewDataManager2.getInstance();
        } else {
            viewDataManager = ViewDataManager3.getInstance();
        }

        // Builds a start-up record that describes an optional upgrade: the user must confirm, it
        // is not forced, the package type is "upgrade", and it points at the app's download URL
        // with maxVersion as the new version.
        EMMStartUpVO data = new EMMStartUpVO();
        data.setNewAppUrl(appBean.getDownloadUrl());
        data.setNewVersion(maxVersion);
        data.setNeedConfirm(true);
        data.setForceUpdate(false);
        data.setPkgType("upgrade");
        viewDataManager.checkUpdate(context, appBean, data, false, EUExAppStoreMgr.isVisibleAppStroe, viewDataManager.getViewDataMgrCallBack(), EUExUtil.getString("plugin_appstore_open"), params);
        // Returning true makes openApp return without launching, because the update flow now owns
        // what happens next.
        return true;
    }

    /**
     * Splits both strings on dots and walks the longer length, padding the shorter one with "0",
     * so "1.2" equals "1.2.0". Each pair of trimmed segments is compared as longs, so "1.10" is
     * greater than "1.9". If either segment fails to parse, the pair is compared as strings
     * instead. The first nonzero result is returned as is, so callers should read only its sign. A
     * null argument throws on split.
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].trim() : "0";
            String q = i < y.length ? y[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(p).compareTo(Long.valueOf(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns true at the first stored AppBean whose newApp flag is 1. A null or empty list
     * returns false.
     */
    public static boolean checkNewApp(Context context) {
        List<AppBean> list = new AppBeanDao(context).getAppBeanList();
        if (list == null || list.size() == 0) {
            return false;
        }
        for (int i = 0, len = list.size(); i < len; i++) {
            AppBean app = list.get(i);
            if (app.getNewApp() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the app's local traces: its pending download task, its paused-list entry, its DAO
     * state (reset to 0), its downloaded files, its default, download and app_list rows, its
     * download-task row keyed by URL, its saved progress, and finally its data directory.
     * TargetApi covers executeOnExecutor, which Android provides from Honeycomb on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void delAppCacheData(final Context context, final WWidgetData widgetData, AppBean appBean) {
        final String appId = appBean.getAppId();
        ViewDataManager2.removeTask(appBean);
        AppStoreMainView.APP_PAUSE_LIST.remove(appBean);
        AppBeanDao appBeanDao = new AppBeanDao(context);
        appBeanDao.updateAppState(appId, 0, "");
        appBeanDao.deleteDownFileWithDB(appBean);
        appBeanDao.deleteDefaultApp(appId);
        appBeanDao.deleteDownloadApp(appId);
        appBeanDao.deleteApp("app_list", appId);
        AppDownLoadDb.deleteTaskFromDB(context, appBean.getDownloadUrl());
        AppLocalDataManager.removeProgress(context, appId);
        // The uninstall report runs on a newly created cached pool so the network call stays off
        // the caller's thread. Its result is ignored, so a failed report does not undo the local
        // deletion.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return AppHttpDataManager.appUninstallReport(context, widgetData, appId);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
        // Runs as soon as the report task is started, without waiting for it to finish.
        deleteAppData(appId);

    }

    /**
     * A null bean is ignored. For types 2 and 4, an installed package gets the system uninstall
     * screen and nothing else is cleared here, while a package that is already gone is dropped
     * through ViewDataManager.removeNativeApp. Type 3 deletes its widget directory first, and type
     * 3 and every other type then fall through to delAppCacheData.
     */
    public static void deleteApp(Context context, WWidgetData wgtData, AppBean appBean) {
        if (appBean == null) {
            return;
        }

        switch (appBean.getType()) {
            case 2:
            case 4:
                if (isNativeAppInstalled(context, appBean.getPackageName())) {
                    unInstallApp(context, appBean.getPackageName());
                } else {
                    ViewDataManager.removeNativeApp(context, appBean);
                }

                return;
            case 3:
                String widgetDir = AppStoreUtils.getWidgetInstallPath(appBean.getAppId());
                if (!TextUtils.isEmpty(widgetDir)) {
                    File widget = new File(widgetDir);
                    if (widget.exists()) {
                        FileUtils.DeleteFile(widget);
                    }
                }
                break;
        }
        delAppCacheData(context, wgtData, appBean);
    }

    /**
     * Deletes the app's data directory only when its path is non-empty and exists on disk;
     * otherwise it does nothing.
     */
    public static void deleteAppData(String appId) {
        // 删除data目录
        String path = AppStoreUtils.getWidgetDataSavePath(appId);
        if (!TextUtils.isEmpty(path)) {
            File dataDir = new File(path);
            if (dataDir.exists()) {
                FileUtils.DeleteFile(dataDir);
            }
        }
    }

    /**
     * Returns the versionName that PackageManager reports, or "" when the package is not
     * installed; the exception is only printed.
     */
    public static String gatNativeAppLocalVersionName(
            Context context, String packageName) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName,
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取原生应用的安装版本
     */
    public static String getAppInstallVersion(AppBean appBean) {
        // Uses the current version when no usable install version is stored.
        String installVersion = appBean.getInstallVersion();
        if (TextUtils.isEmpty(installVersion) || "null".endsWith(installVersion)) {
            installVersion = appBean.getCurVersion();
        }
        return installVersion;
    }

    /**
     * 获取app安装的本地版本
     */
    public static String getAppLocalVersion(Context context, AppBean appBean) {
        String localVersion = "";
        switch (appBean.getType()) {
            case 1:
            case 2:
                localVersion = appBean.getInstallVersion();
                break;
            case 3:
                String configPath = AppStoreUtils.getConfigPathByAppId(appBean.getAppId());
                localVersion = getWidgetLocalVersion(configPath);
                break;
            case 4:
                localVersion = gatNativeAppLocalVersionName(context, appBean.getPackageName());
                break;
            default:
                LogUtils.logErrorO("getAppLocalVersion, app type error!");
                break;
        }
        return localVersion;
    }

    /**
     * Prefers the max version, then the install version, then the current version, skipping empty
     * values. Returns null for a null bean, and returns whatever the current version holds when
     * all three are empty.
     */
    public static String getAppUpgradeVersion(AppBean bean) {
        if (bean == null) {
            return null;
        }
        String version = bean.getMaxVersion();
        if (TextUtils.isEmpty(version)) {
            version = bean.getInstallVersion();
            if (TextUtils.isEmpty(version)) {
                version = bean.getCurVersion();
            }
        }

        return version;
    }

    /**
     * 获得本地安装的widget版本号
     */
    public static String getWidgetLocalVersion(String path) {
        String localVersion = "";
        LogUtils.logDebug("path:" + path);
        try {
            if (!TextUtils.isEmpty(path)) {
                FileInputStream localfis = FileUtils.getFileInputStream(path);
                if (localfis != null) {
                    localVersion = WidgetDataMgr.getWidgetDataOfXML(localfis).m_ver;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logDebug("getAppLocalVersion:" + localVersion);
        return localVersion;
    }

    /**
     * 解压EMM物理分发增量包文件
     */
    public static String installSubWidget(final Context context,
                                          final ViewDataManager viewDataManager,
                                          final String widgetpath, final String srcPath,
                                          final String desPath, final String oldbundlePath) {
        // Looks up BUtility.installSubWidget by reflection and calls it with the widget path,
        // source, destination and old bundle path. isInvoked is set only after that call returns,
        // so any lookup or invocation exception leaves it false.
        String installResult = "";
        boolean isInvoked = false;
        try {
            Class cls = Class.forName("org.sytavik.wbpalmstar.base.BUtility");
            Method callMethod;
            callMethod = cls.getMethod("installSubWidget", String.class,
                    String.class, String.class, String.class);
            try {
                installResult = (String) callMethod.invoke(viewDataManager,
                        widgetpath, srcPath, desPath, oldbundlePath);
                isInvoked = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on both success and failure. When the reflective call did not
            // complete, srcPath is unzipped into desPath with FileUtils.unzip. A missing srcPath
            // is printed and the method returns "".
            if (!isInvoked) {
                LogUtils.logErrorO("App can not support dynamic loading plugins\uff01");
                try {
                    installResult = FileUtils.unzip(new FileInputStream(srcPath), desPath, oldbundlePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return installResult;
    }

    /**
     * Type 1 counts as installed when a database record exists, types 2 and 4 when PackageManager
     * knows the package, and type 3 when the widget config file exists. Other types log an error
     * and return false.
     */
    public static boolean isAppInstalled(Context context, AppBean appBean) {
        boolean isInstall = false;
        switch (appBean.getType()) {
            case 1:
                isInstall = isWebAppInstall(context, appBean.getAppId());
                break;

            case 2:
            case 4:
                isInstall = isNativeAppInstalled(context, appBean.getPackageName());
                break;
            case 3:
                isInstall = isWidgetInstalled(appBean.getAppId());
                break;
            default:
                LogUtils.logErrorO("isAppInstalled, app type error! appId:" + appBean.getAppId());
                break;
        }
        return isInstall;
    }

    /**
     * Matches the two types that deleteApp, isAppInstalled and openApp treat as Android packages.
     */
    public static boolean isNativeApp(int appType) {
        if (2 == appType
                || 4 == appType) {
            return true;
        }
        return false;
    }

    public static boolean isNativeAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        boolean isAncestralApp = false;
        // An empty package name is reported as not installed without querying PackageManager.
        if (!TextUtils.isEmpty(packageName)) {
            // 判断程序是否存在
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // cause by: android.content.pm.PackageManager$NameNotFoundException
                // if package isn't installed
                LogUtils.logDebug("packageNameNotFound==" + packageName + " " + e.getMessage());
            }
            if (packageInfo != null) {
                isAncestralApp = true;
            }
        }

        return isAncestralApp;
    }

    /**
     * Installed here means only that AppBeanDao has a row for appId; nothing on disk is checked.
     */
    public static boolean isWebAppInstall(Context context, String appId) {
        AppBeanDao appBeanDao = new AppBeanDao(context);
        AppBean app = appBeanDao.getAppBean(appId);
        if (app != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks only that the widget's config file exists, so a widget directory without its config
     * counts as not installed.
     */
    public static boolean isWidgetInstalled(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        String widgetConfig = AppStoreUtils.getConfigPathByAppId(appId);
        File file = new File(widgetConfig);
        return file.exists();
    }

    /**
     * 打开应用界面
     */
    public static void openApp(Context context, AppBean appBean, String params, boolean checkUpdate) {
        // When the store option routes clicks to the web layer, the bean goes to
        // EUExAppStoreMgr.onAppClick and nothing is opened here, even if the bean is null.
        if (AppStoreOptionVO.isOnAppClickCbToWeb()) {
            EUExAppStoreMgr.getInstance().onAppClick(appBean);
        } else {
            if (appBean != null) {
                switch (appBean.getType()) {
                    // Only type 2 consults checkNativeUpdate; type 4 always opens directly.
                    case 2:

                        //checkUpdate为true时先检查更新，有更新则不直接打开
                        if(checkUpdate && checkNativeUpdate(context, appBean, params)){
                            return;
                        }

                        openNativeApp(context, appBean.getPackageName(), params);
                        break;
                    case 1:
                        // Type 1 uses its download URL as the page address with openType 1, so it
                        // opens in the embedded view rather than an external browser.
                        startWidgetWithBrowser(context, appBean.getDownloadUrl(),
                                1, params);
                        break;
                    case 3:
                        startWidget(appBean);
                        break;
                    case 4:
                        openNativeApp(context, appBean.getPackageName(), params);

                        break;
                    default:
                        LogUtils.logErrorO("openApp app Type error!!!");
                        break;
                }
            }
        }
    }

    /**
     * 打开原生应用
     */
    private static void openNativeApp(Context context, String packageName, String paramsToSubApp) {
        String appId;
        try {
            // The main app id selects which access token is forwarded to the sub app.
            appId = AppStoreUtils.getMainAppId(context);
        } catch (Exception e) {
            LogUtils.logDebug("getAppId ERROR, use sharePreference");
            appId = AppStoreUtils.getMainAppId(context);
        }
        String token = AppStoreTokenUtils.getAccessTokenByAppId(appId, context);
        Bundle param = new Bundle();
        param.putString(KEY_MAIN_ACCESSTOKEN, token);

        //解析paramsToSubApp到子应用
        JSONObject jsonObject;
        // paramsToSubApp must be a JSON object. A malformed string is printed and the app still
        // opens with only the token. Each top-level key is copied as a string through optString,
        // so a nested object arrives as its JSON text.
        if (!TextUtils.isEmpty(paramsToSubApp)) {
            try {
                jsonObject = new JSONObject(paramsToSubApp);

                Iterator<String> it = jsonObject.keys();
                LogUtils.logDebug("open sub native App:");
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObject.optString(key);
                    param.putString(key, value);
                    LogUtils.logDebug("key:" + key + " value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry. The
            // putExtras call below then throws, which sends control to the fallback in the catch
            // block.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            // For this package, the launch intent is replaced by an explicit component with
            // FLAG_ACTIVITY_NEW_TASK.
            if (SPECIAL_PACKAGENAME_ZH.equals(packageName)) {
                intent = new Intent();
                intent.setComponent(new ComponentName(SPECIAL_PACKAGENAME_ZH,
                        FIRST_ACTIVITY_ZH));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtras(param);
            context.startActivity(intent);

        } catch (Exception e) {
            // Fallback: finds an ACTION_MAIN activity of the package and starts it by explicit
            // component, carrying the same extras.
            LogUtils.logDebug("android.intent.appCategory.LAUNCHER is not found :" + e.getMessage());
            try {
                String acModuleName = "";
                if (!SPECIAL_PACKAGENAME_ZH.equals(packageName)) {
                    // For a package that is not installed, getPackageInfo throws
                    // NameNotFoundException, and that case shows the not-installed toast.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                    resolveIntent.setPackage(packageInfo.packageName);
                    List<ResolveInfo> resolveinfoList = context.getPackageManager()
                            .queryIntentActivities(resolveIntent, 0);
                    Iterator<ResolveInfo> resolveIterator = resolveinfoList.iterator();
                    // Takes the first activity that PackageManager returns. If there is none,
                    // acModuleName stays empty and nothing is started or shown.
                    ResolveInfo resolveinfo = resolveIterator.hasNext() ? resolveIterator.next() : null;
                    if (resolveinfo != null) {
                        acModuleName = resolveinfo.activityInfo.name;
                    }
                } else {
                    acModuleName = FIRST_ACTIVITY_ZH;
                }
                if (!TextUtils.isEmpty(acModuleName)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName(packageName, acModuleName);
                    intent.setComponent(cn);
                    intent.putExtras(param);
                    context.startActivity(intent);
                }
            } catch (PackageManager.NameNotFoundException e1) {
                LogUtils.logDebug(Intent.ACTION_MAIN + " is not found :" + e1.getMessage());
                Toast.makeText(context, EUExUtil.getString("plugin_appstore_app_not_install"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 打开子应用
     */
    private static void startWidget(AppBean appBean) {
        String appId = appBean.getAppId();
        // A null or empty appId does nothing.
        if (appId != null && !"".equals(appId)) {
            // With the store view visible, the request goes to the page as a JavaScript call
            // uexAppStoreMgr.startWidget(appId, '0', appKey), guarded so it does nothing if the
            // page lacks that function. Otherwise EUExAppStoreMgr.cbLoadWidget is called with 1.
            if (EUExAppStoreMgr.isVisibleAppStroe) {
                StringBuilder js = new StringBuilder();
                js.append("javascript:if(uexAppStoreMgr.startWidget){uexAppStoreMgr.startWidget('");
                js.append(appId);
                js.append("','");
                js.append("0");
                js.append("','");
                js.append(appBean.getAppKey());
                js.append("');}");
                EUExAppStoreMgr.getInstance().onCallback(
                        js.toString());
            } else {
                EUExAppStoreMgr.cbLoadWidget(1, appBean, "");
            }
        }
    }

    /**
     * 打开网页应用：openType为0或1时在内嵌窗口中打开，否则用外部浏览器打开
     */
    public static void startWidgetWithBrowser(Context context, String appUrl, int openType, String paramsToPage) {
        int h = 0;
        // paramsToPage is merged into the URL only when it is non-empty.
        appUrl = TextUtils.isEmpty(paramsToPage) ? appUrl : AppStoreUtils.setWebUrlParams(appUrl, paramsToPage);
        if (openType == 1 || openType == 0) {
            EUExAppStoreMgr plugin = EUExAppStoreMgr.getInstance();
            ShowWapView showWapView = new ShowWapView(context, plugin, openType, appUrl);
            // For openType 1 the view is placed at config.x with width config.width, height
            // config.height + config.y and top margin 0. For example, x 0, y 64, width 360 and
            // height 500 give a 360 by 564 view at the top.
            ViewFrameConfig config = plugin.getUserViewFrameConfig();
            int left = (int) config.x;
            int w = (int) config.width;
            int top = (int) config.height + (int) config.y;

            // openType 0 uses config.y as the top margin and config.width as the height.
            if (openType == 0) {
                h = (int) config.y;
                top = (int) config.width;
            }
            // On API 18 and below, the width and height are divided by the web scale, so 720 at
            // scale 2.0 becomes 360. The left and top margins are not scaled.
            if (Build.VERSION.SDK_INT <= 18) {
                float scale = plugin.getWebScale();
                w = (int) (w / scale);
                top = (int) (top / scale);
            }
            RelativeLayout.LayoutParams showWapParam = new RelativeLayout.LayoutParams(w, top);
            showWapParam.leftMargin = left;
            showWapParam.topMargin = h;
            plugin.addViewToWebView("ShowWapActivity", showWapView, showWapParam);
        } else {
            // Any other openType opens the URL in an external activity that handles VIEW for
            // browsable links. If no such activity exists, a short toast is shown instead of
            // throwing.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(appUrl));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, EUExUtil.getString("plugin_appstore_operation_not_perform"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 1、先构建卸载的URI，1、再构建一个意图，2、最后再开启 ---- 用户点确定，自己删除 ---- 用户点返回，不删除
     */
    public static void unInstallApp(Context context, String packageName) {

        // The system uninstall screen only asks the user. Nothing here learns the outcome, so no
        // local records are cleared by this call.
        Uri apkUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, apkUri);
        context.startActivity(intent);
    }

}
