package cn.rongcloud.rce.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Sends the user to this app's page in the system settings, where a refused permission can be
 * granted.
 */
public class SettingManagerUtil {
    private static final SettingManagerUtil INSTANCE = new SettingManagerUtil();

    public static SettingManagerUtil getInstance() {
        return INSTANCE;
    }

    public void jumpSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
