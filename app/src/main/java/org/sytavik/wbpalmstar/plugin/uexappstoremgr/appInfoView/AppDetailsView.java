/*
 * Shows the detail page for one app bean and turns its progress bar into an install or download
 * button. The constructor inflates the layout and fills the fields and screenshot gallery in
 * initView. initAppDetailData then sets the status label and progress, and onStart registers a
 * receiver for download status broadcasts. A tap runs AddAppListener, which records the bean in
 * the app database, refreshes the store list, and then marks the app installed, installs or unzips
 * a download already on disk, or starts a download through ViewDataManager2. onDetachedFromWindow
 * unregisters the receiver and asks the host plugin to close the page.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver.DownloadStateAppInfoReceiver;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter.AppDetailsGalleryAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDb;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyGallery;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppDetailsView extends RelativeLayout implements AppStoreConstant {
    public static final String TAG = "AppDetailsActivityTAG";
    /**
     * Null until onStart registers it and null again after onDetachedFromWindow unregisters it, so
     * at most one receiver is registered per view.
     */
    private DownloadStateAppInfoReceiver downloadStatusRcv;//下载状态的广播接收者
    private EUExAppStoreMgr mEuExAppStoreMgr;
    /**
     * Held per instance. The bean field is static, so every instance shares the bean of the most
     * recently constructed view.
     */
    private Context mContext;
    /**
     * Filled in initView by resource name; downloadPercent shows either a percentage or a status
     * string, and the receiver built in onStart also writes to it.
     */
    private TextView appName, appSize, downloadNum, appVersion, updateTime, developerName, appDiscription, title, downloadPercent;
    private ImageView appIcon, back;
    private View rootView, titleLayout;
    private static AppBean mAppBean;
    private MyGallery gallery;
    private ImageLoaderManager loaderManager;
    private ResoureFinder finder;
    private Drawable defaultIconBg;
    /**
     * Shows download progress and also serves as the install button through AddAppListener.
     */
    private ProgressBar appState;

    private WWidgetData mWgtData;

    /**
     * Order matters: initView must run first because it assigns back, appState and
     * downloadPercent, which the click listener, initAppDetailData and onStart all use.
     */
    public AppDetailsView(Context context,EUExAppStoreMgr euExAppStoreMgr,WWidgetData wgtData,AppBean appBean){
        super(context);
        mContext = context;
        this.mEuExAppStoreMgr = euExAppStoreMgr;
        this.mWgtData = wgtData;
        mAppBean = appBean;

        // With attachToRoot true the layout is added to this RelativeLayout and inflate returns
        // this view itself, so rootView is this.
        rootView = LayoutInflater.from(mContext)
                .inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_app_details_activity"),this,true);
        loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
        /*****************初始化标题栏**************/
        initView();

        /******************监听事件*****************/
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEuExAppStoreMgr != null){
                    // The same call is made from onDetachedFromWindow; both pass an empty argument
                    // array.
                    mEuExAppStoreMgr.closeAppDetial(new String[0]);
                }
            }
        });

        /******************初始化数据****************/
        initAppDetailData();
        // Registered last because the receiver is built with appState and downloadPercent, which
        // exist only after initView.
        this.onStart();
    }


    /**初始化数据**/
    private void initAppDetailData() {
        title.setText(EUExUtil.getString("plugin_appstore_app_details"));
        // A stored progress other than 100 is shown at once, e.g. 37 sets the bar to 37 and the
        // label to "37%"; at 100 the bar keeps its default and the label is left to the switch
        // below.
        int progress = AppLocalDataManager.getProgress(mContext, mAppBean.getAppId());
        if (progress != 100) {
            appState.setProgress(progress);
            downloadPercent.setText(progress + "%");
        }
        appState.setClickable(false);//当前按进度显示，不可点击

        String appId = mAppBean.getAppId();
        // Database copy of the app, or null if it was never stored; its state and newApp pick the
        // label, while the type comes from mAppBean.
        AppBean bean = new AppBeanDao(mContext).getAppBean(appId);

        // Under Android's View rules, setting a click listener makes the bar clickable again, so
        // the button stays disabled only where a branch below calls setClickable(false).
        appState.setOnClickListener(new AddAppListener(mAppBean));

        // Types 2 and 4 share one branch and 3 is handled as a widget; any other type leaves the
        // label as set above.
        switch (mAppBean.getType()) {
            case 1:
                // For type 1, having a database row is enough to count as installed.
                if (bean != null) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_installed"));
                    appState.setClickable(false);

                } else {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                }
                break;

            case 2:
            case 4://apk应用
                // State 4 counts as installed only when newApp is not 2 and the package is present
                // on the device. State 4 with newApp 2 shows the update label, and state 2 keeps
                // the progress text. Anything else, including no row, shows not installed.
                if (bean != null && bean.getState() == 4 && bean.getNewApp() != 2
                        && AppUtils.isNativeAppInstalled(mContext, bean.getPackageName())) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_install_complete"));
                    appState.setClickable(false);
                } else if (bean != null && bean.getState() == 4
                        && bean.getNewApp() == 2) {

                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));
                } else if (bean != null && bean.getState() == 2) {
                    // 下载中，保留进度显示
                } else {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                }
                break;

            case 3: //widget应用
                // Same order of checks as the apk branch, but installation is tested with
                // isWidgetInstalled on the app id rather than a package name.
                if (bean != null && bean.getState() == 4 && bean.getNewApp() != 2 && AppUtils.isWidgetInstalled(appId)) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_install_complete"));
                    appState.setClickable(false);
                } else if (bean != null && bean.getState() == 4 && bean.getNewApp() == 2) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));

                } else if (bean != null && bean.getState() == 2) {
                    // 下载中，保留进度显示
                } else {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                }
                break;
        }

    }

    /**
     * Looks up each child by resource name and fills the static text and images from the shared
     * mAppBean.
     */
    private void initView() {
        title = (TextView) rootView.findViewById(EUExUtil.getResIdID("centerTitle"));
        downloadPercent = (TextView) rootView.findViewById(EUExUtil.getResIdID("downloadPercent"));
        back = (ImageView) rootView.findViewById(EUExUtil.getResIdID("back"));
        appState = (ProgressBar) rootView.findViewById(EUExUtil.getResIdID("appState"));


        back.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_back"));
        //标题栏布局
        titleLayout = rootView.findViewById(EUExUtil.getResIdID("title"));
        // The title height from AppStoreMainView applies only when positive; 0 or less keeps the
        // layout's own height.
        if(AppStoreMainView.TITLE_HEIGHT > 0){
            LayoutParams params = (LayoutParams) titleLayout.getLayoutParams();
            params.height = AppStoreMainView.TITLE_HEIGHT;
            titleLayout.setLayoutParams(params);
        }

        //设置是否显示顶部和底部栏
        if(AppStoreOptionVO.isShowAllViewsInWeb()){
            titleLayout.setVisibility(View.GONE);
        }

        //滑动浏览图
        gallery = (MyGallery) rootView.findViewById(EUExUtil.getResIdID("myGallery"));

        //应用名
        appName = (TextView) rootView.findViewById(EUExUtil.getResIdID("appName"));
        //appSize
        appSize = (TextView) rootView.findViewById(EUExUtil.getResIdID("appSize"));
        //downloadNum
        downloadNum = (TextView) rootView.findViewById(EUExUtil.getResIdID("downloadNum"));
        //appVersion
        appVersion = (TextView) rootView.findViewById(EUExUtil.getResIdID("appVersion"));
        //updateTime
        updateTime = (TextView) rootView.findViewById(EUExUtil.getResIdID("updateTime"));
        //developerName
        developerName = (TextView) rootView.findViewById(EUExUtil.getResIdID("developerName"));
        //appDiscription
        appDiscription = (TextView) rootView.findViewById(EUExUtil.getResIdID("appDiscription"));
        //应用icon
        appIcon = (ImageView) rootView.findViewById(EUExUtil.getResIdID("imageView"));

        appName.setText(mAppBean.getAppName());
        // The size is shown as returned with "M" appended, e.g. 12.5 becomes "12.5M"; no unit
        // conversion happens here.
        appSize.setText(mAppBean.getAppSize() + "M");
        downloadNum.setText(mAppBean.getDownloadNum() + " " + EUExUtil.getString("plugin_appstore_download_time"));
        appVersion.setText(AppUtils.getAppInstallVersion(mAppBean));
        updateTime.setText(mAppBean.getUpdateTime());
        developerName.setText(mAppBean.getAppCreator());
        appDiscription.setText(mAppBean.getAppDiscription());

        finder = ResoureFinder.getInstance(mContext);

        defaultIconBg = finder.getDrawable("plugin_appstoremgr_icon_bg");
        String imageLoc = mAppBean.getIconLoc();
        // The default background is shown until the icon at imageLoc finishes loading.
        NetworkUtils.asyncLoadImage(mContext, appIcon, imageLoc, defaultIconBg, loaderManager);

        ArrayList<String> imageTextList = new ArrayList<String>();
        // The empty list created above is replaced by the bean's own list, so getShortImgList must
        // not return null.
        imageTextList = mAppBean.getShortImgList();
        imageTextList.ensureCapacity(4);

        AppDetailsGalleryAdapter adapter = new AppDetailsGalleryAdapter(mContext);
        Map<String, String> imageMap = null;
        // Each screenshot URL becomes a one-entry map under the key "image", added in list order.
        for (int j = 0, lenj = imageTextList.size(); j < lenj; j++) {
            imageMap = new HashMap<String, String>();
            imageMap.put("image", imageTextList.get(j));
            adapter.addObject(imageMap);
        }
        gallery.setAdapter(adapter);
        // With no screenshots, the empty adapter is still set but the gallery block and its
        // divider are hidden.
        if (imageTextList.size() == 0) {
            View galleryLayout = rootView.findViewById(EUExUtil.getResIdID("gallery_layout"));
            galleryLayout.setVisibility(galleryLayout.GONE);
            ImageView galleryDivider = (ImageView)rootView.findViewById(EUExUtil.getResIdID("my_gallery_divider"));
            galleryDivider.setVisibility(galleryDivider.GONE);

        }

    }

    /**
     * Converts dp to pixels by display density and truncates, e.g. 10 dp at density 1.5 gives 15,
     * and 3 dp gives 4 (from 4.5).
     */
    public int dimension2Pixels(int dipValue, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.density;
        return (int) (dipValue * scale);
    }

    //注销广播接收者并关闭详情
    @Override
    public void onDetachedFromWindow() {
        // Clearing the field after unregistering lets a later onStart register a fresh receiver.
        if(downloadStatusRcv != null){
            mContext.unregisterReceiver(downloadStatusRcv);
            downloadStatusRcv = null;
        }
        // Detaching also triggers the close request, the same one the back button sends.
        if(mEuExAppStoreMgr != null){
            mEuExAppStoreMgr.closeAppDetial(new String[0]);
        }

        super.onDetachedFromWindow();
    }

    //广播接收者
    protected void onStart() {
        // The guard keeps repeated onStart calls from registering a second receiver.
        if(downloadStatusRcv == null){
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("plugin_appstore_notify_download_status");

            downloadStatusRcv = new DownloadStateAppInfoReceiver(mContext, mAppBean,appState,downloadPercent);
            mContext.registerReceiver(downloadStatusRcv, downloadFilter);
        }
    }


    /**
     * Holds its own bean reference, which onClick may replace with the database copy. It decides
     * between install, unzip and download each time the progress bar is tapped.
     */
    class AddAppListener implements OnClickListener {

        AppBean appBean;

        public AddAppListener(AppBean appbean) {
            this.appBean = appbean;
        }

        public void onClick(View v) {

            final String appId = appBean.getAppId();
			/*添加到app数据库*/
            AppBean app = new AppBeanDao(mContext).getAppBean(appId);
            // The first tap inserts the bean into "app_list". Later taps swap the held bean for
            // the stored row, so its type and state come from the database from then on.
            if (app == null) {
                new AppBeanDao(mContext).addAppBean("app_list", appBean);
            } else {
                appBean = new AppBeanDao(mContext).getAppBean(appId);
            }
            //更新应用列表
            AppStoreMainView.getInstance().refreshLocalAppData();

            /*区分点击不同按钮*/
            if (appBean.getType() != 1) {
                //区分不同"安装应用"的状态
                AppTaskList appTaskList = ViewDataManager2.getAppTaskList();
                // The download URL also keys the lookup of a finished download in AppDownLoadDb.
                final String path = appBean.getDownloadUrl();
                ViewDataManager2 dataManager = ViewDataManager2.getInstance();
                switch (appBean.getType()) {

                    case 4:
                    case 2:
                        String id = appBean.getAppId();

                        // -3 stands for "no stored row"; it differs from 4, so an installed
                        // package with no row still goes to changeAppStateToInstall.
                        int curState = -3;
                        AppBean curApp = new AppBeanDao(mContext).getAppBean(id);
                        if (curApp != null) {
                            curState = curApp.getState();
                        }
                        // The package is on the device but not yet marked installed, so only the
                        // stored state is updated and nothing is downloaded.
                        if (AppUtils.isNativeAppInstalled(mContext, appBean.getPackageName()) && curState != 4) {
                            AppUtils.changeAppStateToInstall(mContext,mWgtData,appBean);
                        } else {// 否则即没有安装或者安装了旧的版本
                            // 判断任务队列中是否存在这个应用任务，若在下载队列中则不会重复下载
                            if (!appTaskList.isExistTask(id, mContext)) {
                                // Looks for a finished download of this URL: info[0] is the file
                                // path and info[1] is its recorded size, which is compared with
                                // File.length in bytes.
                                String[] info = AppDownLoadDb.getFilePathFromDownload(mContext, path);
                                if (info != null) {
                                    String filePath = info[0];
                                    String fileSize = info[1];
                                    if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
                                        // fileSize must be a decimal integer; parseInt throws
                                        // NumberFormatException otherwise.
                                        int size = Integer.parseInt(fileSize);
                                        File f = new File(filePath);
                                        // Only a file whose length equals the recorded size counts
                                        // as complete. For example, 1048576 recorded and 1048576
                                        // on disk installs at once, while a shorter file falls
                                        // through to a new download.
                                        if (f.exists() && f.length() == size) {
                                            EUExAppStoreMgr.getInstance().installApp(appBean, f);
                                            AppLocalDataManager.saveApkPath(mContext, appBean.getAppId(),
                                                    f.getAbsolutePath());
                                            AppLocalDataManager.removeProgress(mContext, appBean.getAppId());
                                            // Leaves the switch so that launch below is skipped
                                            // once the existing file is installed.
                                            break;
                                        }
                                    }
                                }
                                // Reached when no complete file was found; it starts a download
                                // with flag 0. The whole block is skipped if the task is already
                                // queued.
                                dataManager.launch(mContext, appBean, 0);
                            }
                        }
                        break;
                    case 3:// 当前为widget应用状态
                        // 判断当前应用在任务列表中是否存在，若存在则不必再添加进下载任务
                        if (!appTaskList.isExistTask(appBean.getAppId(), mContext)) // 可以放进任务队列
                        {
                            // 判断数据库中的应用状态,若已下载但不是最新应用，则执行一键安装(点击按钮并不会启动应用)
                            if ((appBean.getState() == 1 || appBean.getState() == 4)
                                    && AppUtils.isWidgetInstalled(appBean.getAppId())) {
                                // Returns a pending update as {file path, version}, or null when
                                // there is none.
                                String[] update = new AppBeanDao(mContext).getUpdate(appBean.getAppId());
                                if (update != null) {
                                    String appFile = update[0];
                                    String appVersion = update[1];
                                    // Only an existing ".zip" with a version is unpacked, using
                                    // flag 1. A record whose file is missing is deleted, and every
                                    // miss then falls through to launch with flag 1.
                                    if (!TextUtils.isEmpty(appFile) && appFile.endsWith(".zip") && !TextUtils.isEmpty(appVersion)) {
                                        File f = new File(appFile);
                                        if (f.exists()) {
                                            appBean.setInstallVersion(appVersion);
                                            dataManager.unzip(mContext, appBean, appFile, 1);
                                            break;
                                        } else {
                                            new AppBeanDao(mContext).deleteUpdate(appBean.getAppId());
                                        }
                                    }
                                }

                                // Installed widget with no usable update file on disk: downloads
                                // again with flag 1, unlike the 0 used for a first install.
                                dataManager.launch(mContext, appBean, 1);
                            } else {
                                LogUtils.logDebug("lll==============尚未下载，开始下载");
                                // Same complete-file check as the apk branch, but a complete
                                // widget package is unzipped with flag 0 instead of installed.
                                String[] info = AppDownLoadDb.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
                                if (info != null) {
                                    String filePath = info[0];
                                    String fileSize = info[1];
                                    if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileSize)) {
                                        int size = Integer.parseInt(fileSize);
                                        File f = new File(filePath);
                                        if (f.exists() && f.length() == size) {
                                            dataManager.unzip(mContext, appBean, filePath, 0);
                                            break;
                                        }
                                    }
                                }
                                // No complete package on disk, so a fresh download starts with
                                // flag 0.
                                dataManager.launch(mContext, appBean, 0);
                            }
                        }
                        break;
                }

            } else {
                // Type 1 never downloads; a tap only updates the stored state, and it does nothing
                // once the state is 4.
                if (appBean.getState() != 4) {
                    AppUtils.changeAppStateToInstall(mContext,mWgtData,appBean);
                }
            }
        }

    }

}
