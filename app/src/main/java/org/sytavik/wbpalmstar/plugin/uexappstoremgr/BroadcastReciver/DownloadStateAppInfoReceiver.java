/*
 * Keeps one app's progress bar and status text in step with download broadcasts. Each broadcast is
 * first filtered to this package and to the bound app's id. The app's saved record is then read
 * through AppBeanDao, and its state picks one of three displays.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

/**
 * Keeps an app detail view's progress bar and state text in step with the download state
 * broadcasts of its app.
 */
public class DownloadStateAppInfoReceiver extends BroadcastReceiver {

    private final AppBean appBean;
    private final ProgressBar appState;
    private final TextView downloadPercent;

    public DownloadStateAppInfoReceiver(Context context, AppBean appBean, ProgressBar appState,
            TextView downloadPercent) {
        this.appBean = appBean;
        this.appState = appState;
        this.downloadPercent = downloadPercent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without this extra gives a null id. That id fails the equals check below, so
        // the broadcast is ignored.
        String appId = intent.getStringExtra("plugin_appstore_notify_download_status_appId");
        // The intent must name this app's package explicitly. An implicit broadcast returns null
        // from getPackage, the equals check fails, and the broadcast is dropped.
        if (!context.getPackageName().equals(intent.getPackage()) || !appBean.getAppId().equals(appId)) {
            return;
        }
        // The state is read again from stored data on every broadcast, not taken from the intent.
        // A missing record falls through to the last branch.
        AppBean local = new AppBeanDao(context).getAppBean(appId);
        // State 4 shows a full bar and the install-complete text, and makes the bar unclickable.
        if (local != null && local.getState() == 4) {
            appState.setProgress(100);
            downloadPercent.setText(EUExUtil.getString("plugin_appstore_install_complete"));
            appState.setClickable(false);
        } else if (local != null && local.getState() == 2) {
            // State 2 shows the stored percentage. For example, 37 sets the bar to 37 and the text
            // to "37%".
            int progress = AppLocalDataManager.getProgress(context, appId);
            appState.setProgress(progress);
            downloadPercent.setText(progress + "%");
        } else {
            // Any other state, or no record at all, resets the bar to 0 and shows the
            // not-installed text.
            appState.setProgress(0);
            downloadPercent.setText(EUExUtil.getString("plugin_appstore_not_install"));
        }
    }
}
