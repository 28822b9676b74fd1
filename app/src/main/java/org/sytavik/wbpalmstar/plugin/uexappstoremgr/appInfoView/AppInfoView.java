/*
 * Builds an app detail screen: a title bar with a back button and a download progress bar, above a
 * two-page ViewPager with a details page and a discussion page, whose tab titles are drawn by a
 * horizontal scroll view. The constructor inflates the layout and links the pager and the tab
 * strip to each other. It then fills the progress bar and its status text from saved progress and
 * the locally stored AppBean, and registers a broadcast receiver that keeps those same two widgets
 * current. Tapping the progress bar runs AddAppListener, which picks install, update, unzip,
 * launch or nothing by the bean's type and stored state. Detaching unregisters the receiver and
 * asks the plugin to close the detail view.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver.DownloadStateAppInfoReceiver;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDb;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyHorizontalScrollView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppInfoView extends AppInfoBaseView implements AppStoreConstant {
    public static final String TAG = "AppInfoActivityTAG";
    private Context mContext;
    private EUExAppStoreMgr mEuExAppStoreMgr;
    private WWidgetData mWgtData;
    private AppBean mAppBean;
    private ViewPager mViewPager;
    private MyHorizontalScrollView scrollView;
    private TextView title, downloadPercent;
    private ImageView back;
    private ProgressBar appState;
    private View titleLayout;
    /**
     * Registered in onStart and cleared in onDetachedFromWindow; null means no registration is
     * active, which keeps onStart from registering twice.
     */
    private DownloadStateAppInfoReceiver downloadStatusRcv;
    private ArrayList<String> myTitleList = new ArrayList<String>();
    /**
     * Page order must match myTitleList: index 0 is details and index 1 is discussion, and
     * onPageSelected indexes this list with the pager position.
     */
    private ArrayList<AppInfoBaseView> fragmentsList;
    private boolean isTitleClick = false;

    public AppInfoView(Context context, EUExAppStoreMgr euExAppStoreMgr, WWidgetData wgtData, AppBean appBean) {
        super(context);
        this.mContext = context;
        this.mEuExAppStoreMgr = euExAppStoreMgr;
        this.mWgtData = wgtData;
        this.mAppBean = appBean;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int id_app_main_layout = EUExUtil.getResLayoutID("plugin_appstoremgr_app_info_main");
        inflater.inflate(id_app_main_layout, this, true);
        mViewPager = (ViewPager) findViewById(EUExUtil.getResIdID("viewpager"));
        scrollView = (MyHorizontalScrollView) findViewById(EUExUtil.getResIdID("scrollView"));
        title = (TextView) findViewById(EUExUtil.getResIdID("centerTitle"));
        downloadPercent = (TextView) findViewById(EUExUtil.getResIdID("downloadPercent"));
        back = (ImageView) findViewById(EUExUtil.getResIdID("back"));
        appState = (ProgressBar) findViewById(EUExUtil.getResIdID("appState"));
        back.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_back"));
        titleLayout = findViewById(EUExUtil.getResIdID("title"));
        // TITLE_HEIGHT is applied only when positive; otherwise the layout's own height stays. The
        // cast requires the title's parent in this layout to be a RelativeLayout.
        if (AppStoreMainView.TITLE_HEIGHT > 0) {
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            layoutParam.height = AppStoreMainView.TITLE_HEIGHT;
            titleLayout.setLayoutParams(layoutParam);
        }
        // In web mode the native title bar, with its back button and progress bar, is hidden
        // entirely.
        if (AppStoreOptionVO.isShowAllViewsInWeb()) {
            titleLayout.setVisibility(View.GONE);
        }
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the plugin instead of removing the view here;
                // onDetachedFromWindow makes the same call.
                if (mEuExAppStoreMgr != null) {
                    mEuExAppStoreMgr.closeAppDetial(new String[0]);
                }
            }
        };
        back.setOnClickListener(clickListener);
        fragmentsList = new ArrayList<AppInfoBaseView>();
        AppInfoDetailsView detailsView = new AppInfoDetailsView(mContext, mAppBean);
        AppInfoDiscussView disscussView = new AppInfoDiscussView(mContext, mEuExAppStoreMgr, mAppBean, mWgtData);
        fragmentsList.add(detailsView);
        fragmentsList.add(disscussView);
        myTitleList.add(0, EUExUtil.getString("plugin_appstore_app_details"));
        myTitleList.add(1, EUExUtil.getString("plugin_appstore_ueser_evalute"));
        // The scroll view is given the pager and the titles so a tab tap can move the pager; the
        // page listener below moves the tab highlight the other way.
        scrollView.setAnim(true);
        scrollView.setPager(mViewPager);
        scrollView.setAllTitle1(myTitleList, this);
        mViewPager.setAdapter(new TabPagerAdapter(mViewPager, fragmentsList));
        mViewPager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both page views built, so the pager never has to
        // rebuild either one.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                scrollView.setViewPager(position);
                // Each selection sends the visibility hint to the page that became current; the
                // page that was left is not told.
                fragmentsList.get(position).setUserVisibleHint(true);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Initial values are set before onStart registers the receiver, so later download
        // broadcasts update on top of them.
        initAppDetailData();
        onStart();
    }

    /**
     * Does nothing while a receiver is already registered. The receiver gets the bean plus the
     * same progress bar and text view, and it listens only for the plugin's download status
     * action.
     */
    protected void onStart() {
        if (downloadStatusRcv == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("plugin_appstore_notify_download_status");
            downloadStatusRcv = new DownloadStateAppInfoReceiver(mContext, mAppBean, appState, downloadPercent);
            mContext.registerReceiver(downloadStatusRcv, intentFilter);
        }
    }

    private void initAppDetailData() {
        title.setText(mAppBean.getAppName());
        // Saved progress is shown unless it is 100: for 40 the bar shows 40 and the text reads
        // "40%"; at 100 both keep their layout defaults and the switch below decides the text.
        int progress = AppLocalDataManager.getProgress(mContext, mAppBean.getAppId());
        if (progress != 100) {
            appState.setProgress(progress);
            downloadPercent.setText(progress+"%");
        }

        // setOnClickListener makes the view clickable again, so this call is undone two lines
        // later; only the setClickable(false) calls inside the switch leave the bar unclickable.
        appState.setClickable(false);
        String appId = mAppBean.getAppId();
        AppBean localBean = new AppBeanDao(mContext).getAppBean(appId);
        AddAppListener addAppListener = new AddAppListener(mAppBean);
        appState.setOnClickListener(addAppListener);
        // The bean's type picks the installed check: type 1 needs only a local record, types 2 and
        // 4 check the native package, and type 3 checks the widget; any other type leaves the text
        // as set above.
        switch (mAppBean.getType()) {
            case 1:
                if (localBean != null) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_installed"));
                    appState.setClickable(false);
                    break;
                }
                downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                break;
            case 2:
            case 4:
                // The complete text needs all four conditions: a record, state 4, newApp not 2,
                // and the package actually installed. State 4 with newApp 2 shows the update text
                // instead and stays clickable.
                if (localBean != null && localBean.getState() == 4 && localBean.getNewApp() != 2
                        && AppUtils.isNativeAppInstalled(mContext, localBean.getPackageName())) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_install_complete"));
                    appState.setClickable(false);
                    break;
                }
                if (localBean != null && localBean.getState() == 4 && localBean.getNewApp() == 2) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));
                    break;
                }
                // a running download keeps the progress text
                if (localBean != null && localBean.getState() == 2) {
                    break;
                }
                // Anything else, including having no local record, shows not-installed and stays
                // clickable.
                downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                break;
            case 3:
                // Same decisions as for types 2 and 4, except that installation is checked against
                // widgets by app id instead of by package name.
                if (localBean != null && localBean.getState() == 4 && localBean.getNewApp() != 2
                        && AppUtils.isWidgetInstalled(appId)) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_install_complete"));
                    appState.setClickable(false);
                    break;
                }
                if (localBean != null && localBean.getState() == 4 && localBean.getNewApp() == 2) {
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));
                    break;
                }
                if (localBean != null && localBean.getState() == 2) {
                    break;
                }
                downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
                break;
            default:
                break;
        }
    }

    /**
     * Tap handler for the progress bar. It first makes sure a local record exists, then acts on
     * the stored copy, so state comes from the database and not from the bean given to the view.
     */
    class AddAppListener implements OnClickListener {

        AppBean appBean;

        public AddAppListener(AppBean appBean) {
            this.appBean = appBean;
        }

        @Override
        public void onClick(View v) {

            String appId = appBean.getAppId();
            // A missing record is written under "app_list" and the passed bean is used as is;
            // otherwise the field is replaced by the stored bean, so later taps on this listener
            // see the replacement.
            if (new AppBeanDao(mContext).getAppBean(appId) == null) {
                new AppBeanDao(mContext).addAppBean("app_list", appBean);
            } else {
                this.appBean = new AppBeanDao(mContext).getAppBean(appId);
            }
            switch (appBean.getType()) {
                case 1:
                    // Type 1 changes state only when it is not already 4, and always shows the
                    // installed text.
                    if (appBean.getState() != 4) {
                        AppUtils.changeAppStateToInstall(mContext,mWgtData,appBean);
                    }
                    downloadPercent.setText(EUExUtil.getString("plugin_appstore_installed"));
                    break;
                default:
                    AppTaskList appTaskList = ViewDataManager2.getAppTaskList();
                    String currentAppId = appBean.getAppId();
                    // The main list's local data is refreshed through its singleton before any
                    // type-specific action.
                    AppStoreMainView.getInstance().refreshLocalAppData();
                    ViewDataManager2 instance = ViewDataManager2.getInstance();

                    switch (appBean.getType()) {
                        case 3:

                            // An existing task for this app ends the tap with no action.
                            if (appTaskList.isExistTask(currentAppId, mContext)) {
                                break;
                            }
                            // For state 1 or 4 with the widget installed, a pending update is
                            // unzipped with mode 1 if its zip is present; otherwise the installed
                            // widget is launched with mode 1.
                            if (1 == appBean.getState() || 4 == appBean.getState()) {
                                if (AppUtils.isWidgetInstalled(appBean.getAppId())) {
                                    String[] update = (new AppBeanDao(mContext))
                                            .getUpdate(appBean.getAppId());
                                    if (update != null) {
                                        String apkPath = update[0];

                                        String version = update[1];
                                        if (!TextUtils.isEmpty(apkPath) && apkPath.endsWith(".zip")
                                                && !TextUtils.isEmpty(version)) {
                                            // If the zip is missing, the update record is deleted
                                            // and control reaches the mode-1 launch below; a
                                            // record that fails the zip or version checks is left
                                            // in place.
                                            File file = new File(apkPath);
                                            if (file.exists()) {
                                                // updateBean is the same object as appBean, so
                                                // setting the version here also changes the
                                                // listener's bean.
                                                AppBean updateBean = appBean;
                                                updateBean.setCurVersion(version);
                                                instance.unzip(mContext, updateBean, apkPath,
                                                        1);
                                                break;
                                            } else {
                                                (new AppBeanDao(mContext))
                                                        .deleteUpdate(appBean.getAppId());
                                            }
                                        }
                                    }
                                    instance.launch(mContext, appBean, 1);
                                    break;
                                }
                            }
                            // Reached when the widget is not installed or the state is not 1 or 4.
                            // An earlier download is reused only when complete: a recorded size of
                            // "2048" and a 2048-byte file is unzipped with mode 0, while a shorter
                            // or missing file or an empty record launches with mode 0. The size
                            // string must parse as an int.
                            LogUtils.logDebug("lll==============尚未下载，验证登陆，开始下载");
                            String[] filePathFromDownload = AppDownLoadDb.getFilePathFromDownload(
                                    mContext, appBean.getDownloadUrl());
                            if (null != filePathFromDownload) {
                                String apkPath = filePathFromDownload[0];
                                String apkSize = filePathFromDownload[1];
                                if (!TextUtils.isEmpty(apkPath) && !TextUtils.isEmpty(apkSize)) {
                                    int recordSizeInt = Integer.parseInt(apkSize);
                                    File file = new File(apkPath);
                                    if (file.exists() && file.length() == recordSizeInt) {
                                        instance.unzip(mContext, appBean, apkPath, 0);
                                    } else {
                                        instance.launch(mContext, appBean, 0);
                                    }

                                } else {
                                    instance.launch(mContext, appBean, 0);
                                }

                            } else {
                                instance.launch(mContext, appBean, 0);
                            }
                            break;
                        case 2:
                        case 4:
                            AppBeanDao appBeanDao = new AppBeanDao(mContext);
                            AppBean appBeanTemp = appBeanDao.getAppBean(currentAppId);
                            // state2 stays 0 when there is no record, which counts as "not 4" in
                            // the check below.
                            int state2 = 0;
                            if (appBeanTemp != null) {
                                state2 = appBeanTemp.getState();
                            }
                            // An installed package whose stored state is not 4 is only moved to
                            // the installed state; nothing is downloaded.
                            if (AppUtils.isNativeAppInstalled(mContext,appBean.getPackageName()) && state2 != 4) {
                                AppUtils.changeAppStateToInstall(mContext,mWgtData,appBean);
                            } else {
                                // Otherwise an existing task ends the tap, as it does for type 3.
                                if (appTaskList.isExistTask(currentAppId, mContext)) {
                                    break;
                                }
                                String[] filePathFromDownload1 = AppDownLoadDb.getFilePathFromDownload(
                                        mContext, appBean.getDownloadUrl());

                                // 本地下载过
                                boolean isInstalled = false;
                                if (filePathFromDownload1 != null) {
                                    String apkPath = filePathFromDownload1[0];
                                    String apkSize = filePathFromDownload1[1];

                                    if (!TextUtils.isEmpty(apkPath) && !TextUtils.isEmpty(apkSize)) {
                                        int recordSizeInt = Integer.parseInt(apkSize);
                                        File file = new File(apkPath);
                                        // A file of exactly the recorded length is installed
                                        // directly, its path is saved, its saved progress is
                                        // removed, and isInstalled skips the launch; every other
                                        // case launches with mode 0.
                                        if (file.exists() && file.length() == recordSizeInt) {

                                            EUExAppStoreMgr.getInstance().installApp(appBean, file);
                                            AppLocalDataManager.saveApkPath(mContext,appBean.getAppId(),file.getAbsolutePath());
                                            AppLocalDataManager.removeProgress(mContext, appBean.getAppId());
                                            isInstalled = true;
                                        }
                                    }
                                }

                                if (!isInstalled) {
                                    instance.launch(mContext, appBean, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
            }
        }

    }

    public boolean isTitleClick() {
        return isTitleClick;
    }

    public void setTitleClick(boolean isTitleClick) {
        this.isTitleClick = isTitleClick;
    }

    /**
     * Serves views that are already built from the shared list instead of creating pages; each
     * page's root view is the key object returned to the pager.
     */
    public static class TabPagerAdapter extends PagerAdapter {
        private ViewPager mViewPager;
        private ArrayList<AppInfoBaseView> fragmentList;

        public TabPagerAdapter(ViewPager viewPager, ArrayList<AppInfoBaseView> fragmentList) {
            this.fragmentList = fragmentList;
            mViewPager = viewPager;
        }

        public int getCount() {
            return fragmentList.size();
        }

        public AppInfoBaseView getItem(int position) {
            return fragmentList.get(position);
        }

        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Identity comparison works because instantiateItem returns the page's root view itself.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position past the list size returns null and adds nothing. For position 1, the
            // second entry's rootView is added to the pager at child index 1.
            View itemView = null;
            if (position < fragmentList.size()) {
                AppInfoBaseView fragment = fragmentList.get(position);
                itemView = fragment.rootView;
                mViewPager.addView(itemView, position);
            }
            return itemView;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The receiver is unregistered and the field cleared, so a later onStart registers a fresh
        // one instead of skipping.
        if (downloadStatusRcv != null) {
            mContext.unregisterReceiver(downloadStatusRcv);
            downloadStatusRcv = null;
        }
        // Detaching also asks the plugin to close the detail view, the same call the back button
        // makes.
        if (mEuExAppStoreMgr != null) {
            mEuExAppStoreMgr.closeAppDetial(new String[0]);
        }
        super.onDetachedFromWindow();
    }
}
