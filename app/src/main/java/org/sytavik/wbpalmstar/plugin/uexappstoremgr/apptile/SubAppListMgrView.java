/*
 * Lists the user's installed apps with a delete button on each row. The list is rebuilt from the
 * local app table, filtered to apps installed on the device, on construction, on resume and after
 * each delete. The adapter reads the shared apps field, so each rebuild clears it, refills it and
 * then notifies.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListBaseView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The sub-app manager: the user's installed apps, each with a button that deletes it.
 */
public class SubAppListMgrView extends AppListBaseView {

    private final WWidgetData mWgtData;
    /**
     * Owned by this view and read by the adapter below. It is changed only in refreshLocalData,
     * whose callers here all run on the UI thread.
     */
    private final List<AppBean> apps = new ArrayList<AppBean>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppBean app = apps.get(position);
            // A new row is built on every call and convertView is not reused, so a row is never
            // left bound to a previous app.
            LinearLayout row = new LinearLayout(mContext);
            TextView name = new TextView(mContext);
            name.setText(app.getAppName());
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(mContext);
            delete.setText("\u2715");
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The app is captured per row, so the click deletes the app this row shows.
                    // refreshLocalData then re-reads the table so that the row disappears.
                    AppUtils.deleteApp(mContext, mWgtData, app);
                    refreshLocalData();
                }
            });
            row.addView(delete);
            return row;
        }
    };

    public SubAppListMgrView(Context context, EUExAppStoreMgr euExAppStoreMgr, WWidgetData widgetData) {
        super(context);
        mWgtData = widgetData;
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refreshLocalData();
    }

    @Override
    public void refreshLocalData() {
        apps.clear();
        List<AppBean> installed = AppBean.filterInstallApp(mContext, new AppBeanDao(mContext).getAppBeanList());
        // A null result leaves the list empty instead of failing.
        if (installed != null) {
            apps.addAll(installed);
        }
        // Notifies only after both the clear and the refill, so the ListView never draws from a
        // half-built list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        refreshLocalData();
    }
}
