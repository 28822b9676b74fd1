/*
 * Shows the list of Android release versions fetched through ThemeTask and opens the release notes
 * for the one tapped. The ListView starts on an empty list. On success the callback replaces
 * versionList with the response's Android entries and hands them to the adapter; a failure or an
 * empty result shows emptyView instead. A tap sends the matching bean to ReleaseNoteActivity under
 * the updateInfo extra.
 */
package cn.rongcloud.rce.ui.me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryVersionInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Starts empty and is replaced by the fetched list. onItemClick indexes it with the row
     * position, so it must be the same list the adapter shows.
     */
    private List<HistoryVersionInfo.AndroidBean> versionList = new ArrayList<>();
    private VersionInfoAdapter adapter;

    private TextView emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_history_version);

        ListView listView = (ListView) findViewById(R.id.rce_version_list_view);
        emptyView = (TextView) findViewById(R.id.empty_history);
        adapter = new VersionInfoAdapter(versionList, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Success casts the result to HistoryVersionInfo and passes it to showVersionList; failure
        // lets the base callback run first, then reveals emptyView.
        ThemeTask.getInstance().getHistoryVersionList(new SimpleResultCallback() {

            public void showVersionList(HistoryVersionInfo historyVersionInfo) {
                versionList = historyVersionInfo.getAndroid();
                // A null or empty list both count as no history, and the adapter keeps its
                // original empty list.
                if (versionList != null && versionList.size() > 0) {
                    adapter.setVersions(versionList);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                showVersionList((HistoryVersionInfo) o);
            }
        });

    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_version_history);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty response can leave versionList null, so the tap is ignored in that case.
        if (versionList != null) {
            HistoryVersionInfo.AndroidBean bean = versionList.get(position);
            Intent intent = new Intent(this, ReleaseNoteActivity.class);
            // The bean goes in as an extra, so AndroidBean has to be Serializable or Parcelable to
            // match a putExtra overload.
            intent.putExtra("updateInfo", bean);
            startActivity(intent);
        }
    }

    /**
     * Holds a row's two TextViews in the view's tag, so recycled rows skip findViewById.
     */
    static final class VersionViewHolder {
        TextView versionInfoView;
        TextView versionTimeView;
    }

    /**
     * A thin BaseAdapter over the versions list; setVersions swaps in a new list and notifies the
     * ListView to redraw.
     */
    static class VersionInfoAdapter extends BaseAdapter {

        private VersionViewHolder holder;
        private List<HistoryVersionInfo.AndroidBean> versions;

        private Context context;

        VersionInfoAdapter(List<HistoryVersionInfo.AndroidBean> versions, Context context) {
            this.versions = versions;
            this.context = context;
        }

        void setVersions(List<HistoryVersionInfo.AndroidBean> versions) {
            this.versions = versions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return versions.size();
        }

        @Override
        public Object getItem(int position) {
            return versions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list has no stable ids.
            return position;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows inflate the layout and store a holder as the view's tag; recycled rows
            // fetch that holder back.
            if (convertView == null) {
                holder = new VersionViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.rce_history_version_item, parent, false);
                holder.versionInfoView = (TextView) convertView.findViewById(R.id.version_info);
                holder.versionTimeView = (TextView) convertView.findViewById(R.id.version_time);
                convertView.setTag(holder);
            } else {
                holder = (VersionViewHolder) convertView.getTag();
            }
            HistoryVersionInfo.AndroidBean bean = versions.get(position);
            // The resource string is a format pattern that takes the version name.
            holder.versionInfoView.setText(String.format(context.getString(R.string.rce_update_introduction), bean.getVersionName()));
            // The creation date is formatted as yyyy-MM-dd in the device's default locale and time
            // zone; format accepts a Date or a millisecond number.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            holder.versionTimeView.setText(format.format(bean.getCreateDt()));
            return convertView;
        }
    }
}
