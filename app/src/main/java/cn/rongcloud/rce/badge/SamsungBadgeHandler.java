/*
 * Sets the launcher badge count by broadcasting a BADGE_COUNT_UPDATE intent that carries the app's
 * package, its launch activity's class and the count.
 */
package cn.rongcloud.rce.badge;

import android.content.Context;
import android.content.Intent;

public class SamsungBadgeHandler implements BadgeCountUpdater {
    private Context context;

    public SamsungBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void updateBadgeCount(int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        final String pkgName = context.getPackageName();
        // The class name is taken from the intent the launcher uses to start the app, so the badge
        // is tied to that activity's icon.
        final String clsName = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .getComponent()
                .getClassName();
        intent.putExtra("badge_count_package_name", pkgName);
        intent.putExtra("badge_count_class_name", clsName);
        intent.putExtra("badge_count", count);
        context.sendBroadcast(intent);
    }
}
