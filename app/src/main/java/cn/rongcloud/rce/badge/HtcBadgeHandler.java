/*
 * Sets the launcher badge through two broadcasts, one naming the app's launcher component and one
 * its package name, each carrying the count. The launcher component is resolved once in the
 * constructor and reused for every update. Both broadcasts are sent only when the package manager
 * finds a receiver for at least one of them; otherwise the update is silently dropped.
 */
package cn.rongcloud.rce.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class HtcBadgeHandler implements BadgeCountUpdater {
    private Context context;
    /**
     * Flattened into the component extra of the notification broadcast on every update.
     */
    private ComponentName launcherComponent;

    // update the "com.htc.launcher.extra.COMPONENT" and "com.htc.launcher.extra.COUNT"
    private static final String NOTIFICATION_ACTION = "com.htc.launcher.action.SET_NOTIFICATION";
    private static final String NOTIFICATION_KEY_COMPONENT
            = "com.htc.launcher.extra.COMPONENT";
    private static final String NOTIFICATION_KEY_COUNT
            = "com.htc.launcher.extra.COUNT";

    // update the "count" and "packagename"
    private static final String DESKTOP_SHORTCUT_ACTION
            = "com.htc.launcher.action.UPDATE_SHORTCUT";
    private static final String PACKAGENAME = "packagename";
    private static final String DESKTOP_KEY_COUNT = "count";

    public HtcBadgeHandler(Context context) {
        this.context = context;

        // get the shortcut component string
        final Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        launcherComponent = launchIntent.getComponent();
    }

    /**
     * True when at least one broadcast receiver is registered for the intent; a null or empty
     * result counts as none.
     */
    private boolean hasReceiver(Intent intent) {
        // check for receivers for the intent
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        if ((receivers != null) && (receivers.size() > 0)) {
            return true;
        }
        return false;
    }

    @Override
    public void updateBadgeCount(int count) {
        // try the shortcut intents
        Intent notificationIntent = new Intent(NOTIFICATION_ACTION);
        notificationIntent.putExtra(NOTIFICATION_KEY_COMPONENT, launcherComponent.flattenToShortString());
        notificationIntent.putExtra(NOTIFICATION_KEY_COUNT, count);
        Intent shortcutIntent = new Intent(DESKTOP_SHORTCUT_ACTION);
        shortcutIntent.putExtra(PACKAGENAME, context.getPackageName());
        shortcutIntent.putExtra(DESKTOP_KEY_COUNT, count);

        // If either intent has a receiver, both are sent, so one with no receiver simply goes
        // unheard.
        if (hasReceiver(notificationIntent) || hasReceiver(shortcutIntent)) {
            context.sendBroadcast(notificationIntent);
            context.sendBroadcast(shortcutIntent);
        }
    }
}
