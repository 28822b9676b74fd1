/*
 * Sets the badge with one broadcast carrying the package name, the launcher activity class and the
 * count; it is sent on every update without checking for a receiver.
 */
package cn.rongcloud.rce.badge;

import android.content.Context;
import android.content.Intent;

public class VivoBadgeHandler implements BadgeCountUpdater {
    private Context context;

    public VivoBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void updateBadgeCount(int count) {
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        final String pkgName = context.getPackageName();
        // Resolved again on each update rather than cached.
        final String clsName = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .getComponent()
                .getClassName();
        intent.putExtra("packageName", pkgName);
        intent.putExtra("className", clsName);
        intent.putExtra("notificationNum", count);
        context.sendBroadcast(intent);
    }
}
