/*
 * Sets the badge through a call on the launcher's content provider, passing the package, the
 * launcher activity class and the count in a Bundle. Each update first rechecks the installed
 * launcher's versionCode and calls the provider only once support has been detected.
 */
package cn.rongcloud.rce.badge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import io.rong.common.RLog;

public class HuaweiBadgeHandler implements BadgeCountUpdater {
    private static final String TAG = HuaweiBadgeHandler.class.getSimpleName();

    private Context context;
    /**
     * Only ever set to true, so after one successful check later failed checks leave it on.
     */
    boolean isSupported = false;

    public HuaweiBadgeHandler(Context context) {
        this.context = context;
    }

    /**
     * A missing launcher package throws, which is printed and leaves the flag unchanged.
     */
    public void checkSupportedByVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
            if (packageInfo.versionCode >= 63025) {
                isSupported = true;
            }
            RLog.d(TAG, "checkIsSupportedByVersion versionCode " + packageInfo.versionCode
                    + " isSupportedBade: " + isSupported);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateBadgeCount(int count) {
        checkSupportedByVersion();
        if (isSupported) {
            try {
                String launcherClassName = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName())
                        .getComponent().getClassName();

                Bundle extras = new Bundle();
                extras.putString("package", context.getPackageName());
                extras.putString("class", launcherClassName);
                extras.putInt("badgenumber", count);
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/" +
                        "badge/"), "change_badge", null, extras);
            } catch (Exception e) {
                // Any failure, such as no launch intent or no matching provider, is printed and
                // the update dropped.
                e.printStackTrace();
            }
        }
    }
}
