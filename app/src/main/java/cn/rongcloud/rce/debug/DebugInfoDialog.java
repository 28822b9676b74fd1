/*
 * Shows one block of diagnostic lines in an alert dialog, chosen by the position passed to the
 * constructor: server build info fetched asynchronously, the app key from the manifest meta-data,
 * or the installed package's version details. Each loader appends strings to a shared list and
 * notifies the adapter, which draws one row per string. A status text is the list's empty view, so
 * it shows the waiting message until rows arrive and switches to an error message if the server
 * request fails.
 */
package cn.rongcloud.rce.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.ServerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DebugInfoDialog extends AlertDialog {

    private LayoutInflater inflater;
    /**
     * Backing rows for the adapter, one string per row; nothing in this class ever clears it.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Holds the waiting text, or the error text after a failed server request; it is visible only
     * while items is empty.
     */
    private TextView statusText;
    private ListView listView;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row and its holder are reused when the list supplies one; a new row is
            // inflated only otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rc_item_debug_text, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.getTitle().setText(items.get(position));
            return convertView;
        }


        class ViewHolder {
            private View rootView;
            private TextView titleView;

            ViewHolder(View v) {
                rootView = v;
                rootView = v;
                // Each row hides its second divider, so together with the zero divider height set
                // on the list, rows appear without separators.
                rootView.findViewById(R.id.rce_divider_2).setVisibility(View.GONE);
                titleView = v.findViewById(R.id.title);
            }

            public TextView getTitle() {
                return titleView;
            }
        }
    };

    /**
     * A pos of 0 asks for the server version, 1 for the app key and 2 for the app version; any
     * other value leaves the list empty, so only the waiting text is shown.
     */
    public DebugInfoDialog(Context context, int pos) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        statusText = new TextView(context);
        statusText.setText(R.string.rce_about_debug_wait);

        listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(statusText);
        frameLayout.addView(listView);
        // While items is empty, the list hides itself and shows statusText instead.
        listView.setEmptyView(statusText);

        setView(frameLayout);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.rce_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        switch (pos) {
            case 0:
                showServerVersion();
                break;
            case 1:
                showAppKey();
                break;
            case 2:
                showAppVersion();
                break;
            default:
                break;
        }
    }

    /**
     * If the package lookup fails, nothing is added and the waiting text stays on screen.
     */
    private void showAppKey() {
        setTitle(R.string.rce_about_debug_app_key);

        ApplicationInfo appInfo = null;
        try {
            PackageManager packageManager = getContext().getPackageManager();
            appInfo = packageManager.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appInfo != null) {
            String appKey = appInfo.metaData.getString("RONG_CLOUD_APP_KEY");
            items.add(appKey);

            adapter.notifyDataSetChanged();
        }
    }

    private void showAppVersion() {
        setTitle(R.string.rce_about_debug_app_version);

        PackageInfo packageInfo = null;
        PackageManager packageManager = getContext().getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = packageInfo.versionCode;
        String versionName = packageInfo.versionName;
        long lastUpdateTime = packageInfo.lastUpdateTime;

        // DateFormat.format accepts a Number as epoch milliseconds, so lastUpdateTime is formatted
        // directly as year-month-day in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        new Date();
        String lastUpdateTimeString = simpleDateFormat.format(lastUpdateTime);

        StringBuilder builder = new StringBuilder();
        builder.append("VersionCode: ").append(versionCode);
        items.add(builder.toString());
        // The builder is reused by replacing its whole content with the next label, so a version
        // code of 42 first yields the row "VersionCode: 42" and the same builder then starts over
        // with "VersionName: ".
        builder.replace(0, builder.length(), "VersionName: ").append(versionName);
        items.add(builder.toString());
        builder.replace(0, builder.length(), "LastUpdateTime: ").append(lastUpdateTimeString);
        items.add(builder.toString());

        adapter.notifyDataSetChanged();
    }

    /**
     * The result arrives later through callback; until then the waiting text is shown.
     */
    private void showServerVersion() {
        setTitle(R.string.rce_about_debug_server_version);
        AuthTask.getInstance().getServerInfo(callback);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the dialog's own reference to the callback after the dialog is gone.
        callback = null;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Field initializers run before the constructor body, so this callback is already set when the
     * constructor calls showServerVersion, even though it is declared further down.
     */
    private SimpleResultCallback<ServerInfo> callback = new SimpleResultCallback<ServerInfo>() {
        @Override
        public void onSuccessOnUiThread(ServerInfo serverInfo) {
            showServerInfo(serverInfo);
        }

        // Rows stay empty on failure, so statusText remains the visible empty view and now shows
        // the error message.
        @Override
        public void onFailOnUiThread(RceErrorCode rceErrorCode) {
            super.onFailOnUiThread(rceErrorCode);
            if (statusText != null) {
                statusText.setText(R.string.rce_about_debug_error);
            }
        }

        // Appends three labelled rows from the server info, then notifies the adapter, which makes
        // the list replace the waiting text.
        private void showServerInfo(ServerInfo serverInfo) {
            StringBuilder builder = new StringBuilder();
            builder.append("Version: ").append(serverInfo.getVersion());
            items.add(builder.toString());
            builder.replace(0, builder.length(), "Branch: ").append(serverInfo.getBranch());
            items.add(builder.toString());
            builder.replace(0, builder.length(), "BuildTime: ").append(serverInfo.getBuildTime());
            items.add(builder.toString());

            adapter.notifyDataSetChanged();
        }
    };
}
