/*
 * Shows the store's app list in a ListView that is filled by one background request made at
 * construction. The request body carries the soft token and, when given, the category. The
 * server's "appList" array is parsed on the worker thread, and the adapter is reloaded on the UI
 * thread. The download state receiver is handed the same adapter and is registered only between
 * attach and detach, so rows redraw only while the view is in a window.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver.DownloadStateAppListReceiver;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter.AppListViewAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The store's apps as a list, all of them or those of one category; download state broadcasts
 * redraw the rows while the list is shown.
 */
public class AppListView extends AppListBaseView {

    private final WWidgetData mWgtData;
    private final String appType;
    private final ListView listView;
    private final AppListViewAdapter adapter;
    /**
     * One receiver per list view, so that the register in onAttachedToWindow and the unregister in
     * onDetachedFromWindow act on the same object.
     */
    private final DownloadStateAppListReceiver downloadStateRcv = new DownloadStateAppListReceiver();

    public AppListView(Context context, EUExAppStoreMgr euExAppStoreMgr, WWidgetData widgetData) {
        this(context, widgetData, null);
    }

    /** The apps of the category named appType, or all apps when it is null. */
    public AppListView(Context context, WWidgetData widgetData, String appType) {
        super(context);
        mWgtData = widgetData;
        this.appType = appType;
        listView = new ListView(context);
        // Starts empty; rows appear only after onPostExecute in load calls reload.
        adapter = new AppListViewAdapter(context, widgetData, new ArrayList<AppBean>());
        listView.setAdapter(adapter);
        // Done before the view can be attached, since onAttachedToWindow registers this receiver
        // and its broadcasts reach the adapter given here.
        downloadStateRcv.updateAdapter(adapter);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs last, after the adapter exists, because onPostExecute in load uses it.
        load();
    }

    private void load() {
        new AsyncTask<Void, Void, ArrayList<AppBean>>() {
            @Override
            protected ArrayList<AppBean> doInBackground(Void... params) {
                JSONObject body = new JSONObject();
                try {
                    body.put("softToken", AppStoreTokenUtils.getSoftToken(mContext));
                    // A null appType leaves the key out, so the request is not narrowed to one
                    // category.
                    if (appType != null) {
                        body.put("appType", appType);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return AppStoteDataParser.parseAppListWithKey("appList", AppStoteHttpURLConnection
                        .downLoadAppList(AppStoreURLMgr.getUrlSearchList(), mContext, mWgtData, body).getResult());
            }

            @Override
            protected void onPostExecute(ArrayList<AppBean> apps) {
                // A null parse result and an empty list both show the no-data hint and keep
                // whatever rows are already shown.
                if (apps == null || apps.isEmpty()) {
                    Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    adapter.reload(apps);
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Only redraws the current rows from the adapter's data; the list is not fetched again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mContext.registerReceiver(downloadStateRcv, new IntentFilter("plugin_appstore_notify_download_status"));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the register in onAttachedToWindow; unregistering a receiver that is not
        // registered makes Android throw IllegalArgumentException.
        mContext.unregisterReceiver(downloadStateRcv);
        super.onDetachedFromWindow();
    }
}
