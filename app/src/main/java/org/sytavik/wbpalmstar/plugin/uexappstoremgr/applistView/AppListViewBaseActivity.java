/*
 * Base activity for store list screens: it registers a download state receiver in onCreate and
 * unregisters it in onDestroy. On the way out it also dismisses any progress dialog a subclass has
 * set.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver.DownloadStateAppListReceiver;

/**
 * A store screen with an app list: while it lives, download state broadcasts redraw its list.
 */
public class AppListViewBaseActivity extends Activity {

    protected DownloadStateAppListReceiver downloadStateRcv;
    /**
     * Left null here; subclasses set it, and onDestroy dismisses it only if set.
     */
    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadStateRcv = new DownloadStateAppListReceiver();
        registerReceiver(downloadStateRcv, new IntentFilter("plugin_appstore_notify_download_status"));
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        unregisterReceiver(downloadStateRcv);
        super.onDestroy();
    }
}
