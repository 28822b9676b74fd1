/*
 * Builds the store's home page: a four-column grid of the user's apps above an OK button that
 * starts hidden. The constructor shows the locally stored apps at once, then asks ViewDataManager2
 * for the installed app list. callBackAllRes merges the server's list with the local one on the UI
 * thread, replaces the grid's adapter and tells the plugin the home page is open. The last view
 * constructed is kept in a static field for getInstance, and the static download collections
 * belong to the class, not to any one view.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.GridView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter.AppGridViewAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewFrameConfig;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The store's home: the user's apps as a grid (the installed list from the server merged into the
 * local one), with a done button for leaving delete mode. The download lists are shared by every
 * store view: apps being downloaded by app id, and apps whose download is paused.
 */
public class AppStoreMainView extends AppListBaseView implements ViewDataManager2.AppStoreDataCallback,
        AppStoreConstant {

    /**
     * Set from the frame's y scaled by the page's html scale, for example y 50 at scale 1.5 gives
     * 75. It keeps its last value when no frame or a zero scale is given.
     */
    public static int TITLE_HEIGHT = 0;
    /**
     * Concurrent collections, so several threads can use them without outside locking. The map is
     * keyed by app id, which isDownloadRunning looks up.
     */
    public static final Map<String, AppBean> APP_DOWNLOAD_LIST = new ConcurrentHashMap<String, AppBean>();
    public static final List<AppBean> APP_PAUSE_LIST = new CopyOnWriteArrayList<AppBean>();

    private static AppStoreMainView sInstance;

    private final EUExAppStoreMgr mEUExAppStoreMgr;
    private final WWidgetData mWgtData;
    private final HeaderGridView mMyAppGridView;
    private final Button mDelAppOkBtn;

    public AppStoreMainView(Context context, EUExAppStoreMgr euExAppStoreMgr, WWidgetData widgetData,
            ViewFrameConfig viewFrameConfig, int mainActivityHeight, float htmlScale) {
        super(context);
        // Each new main view replaces the one that getInstance returns.
        sInstance = this;
        mEUExAppStoreMgr = euExAppStoreMgr;
        mWgtData = widgetData;
        if (viewFrameConfig != null && htmlScale != 0) {
            TITLE_HEIGHT = (int) (viewFrameConfig.y * htmlScale);
        }
        mDelAppOkBtn = new Button(context);
        // The grid is placed ABOVE this button by id, so the button needs an id before the grid's
        // layout rule is made.
        mDelAppOkBtn.setId(generateViewId());
        mDelAppOkBtn.setText(android.R.string.ok);
        // GONE takes no space, so the grid reaches the bottom until something shows the button
        // through getDeltetAppOkButton.
        mDelAppOkBtn.setVisibility(GONE);
        LayoutParams okParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        okParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mDelAppOkBtn, okParams);
        mMyAppGridView = new HeaderGridView(context);
        mMyAppGridView.setNumColumns(4);
        mMyAppGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridParams.addRule(ABOVE, mDelAppOkBtn.getId());
        addView(mMyAppGridView, gridParams);

        new ViewDataManager2(context, widgetData, euExAppStoreMgr, this);
        // Shows the stored list first, so the grid is not empty while the server request runs.
        showApps(new AppBeanDao(context).getAppBeanList());
        ViewDataManager2.performAsyncLoadMyAppListDataAction(context, widgetData,
                AppStoreURLMgr.getUrlInstallAppList(), this, false, false, false);
    }

    public static AppStoreMainView getInstance() {
        return sInstance;
    }

    public static boolean isDownloadRunning(String appId) {
        // A null id counts as not running instead of reaching ConcurrentHashMap.containsKey, which
        // throws on a null key.
        return appId != null && APP_DOWNLOAD_LIST.containsKey(appId);
    }

    private void showApps(List<AppBean> apps) {
        // A new adapter on each call, so any state held by the previous adapter is dropped.
        mMyAppGridView.setAdapter(new AppGridViewAdapter(mContext, apps, mMyAppGridView, mWgtData, this));
    }

    @Override
    public void callBackAllRes(final ViewDataManager2.AppStoreData data) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result skips the merge, but cbOpenHomePage still runs, so the plugin is
                // told the page opened either way.
                if (data != null) {
                    // Merges the server's list into the locally stored apps; a null return leaves
                    // the grid as it was.
                    List<AppBean> apps = AppLocalDataManager.refrshAppData(mContext, data.appList,
                            new AppBeanDao(mContext).getAppBeanList(), true);
                    if (apps != null) {
                        showApps(apps);
                    }
                }
                mEUExAppStoreMgr.cbOpenHomePage();
            }
        });
    }

    @Override
    public void refreshLocalData() {
        refreshLocalAppData();
    }

    public void refreshLocalAppData() {
        showApps(new AppBeanDao(mContext).getAppBeanList());
    }

    /** "true" or "1" hides the store, anything else shows it. */
    public void setVisible(String hidden) {
        // Example: "1" gives GONE, while "false" or null gives VISIBLE.
        setVisibility("true".equals(hidden) || "1".equals(hidden) ? GONE : VISIBLE);
    }

    public Button getDeltetAppOkButton() {
        return mDelAppOkBtn;
    }

    public HeaderGridView getMyAppListGridView() {
        return mMyAppGridView;
    }

    public EUExAppStoreMgr getEUExAppStoreMgrInstance() {
        return mEUExAppStoreMgr;
    }
}
