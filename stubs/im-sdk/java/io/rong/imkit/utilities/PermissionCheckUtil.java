// Stand-in for the IM SDK's UI kit permission helpers over the platform's permission calls.
package io.rong.imkit.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckUtil {
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    public static boolean checkPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions not yet granted; true when all are granted already. */
    public static boolean requestPermissions(Activity activity, String[] permissions) {
        return requestPermissions(activity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
    }

    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** Whether the app may draw over other apps; if not and goSetting, opens the system setting. */
    public static boolean canDrawOverlays(Context context, boolean goSetting) {
        boolean granted = Settings.canDrawOverlays(context);
        if (!granted && goSetting) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return granted;
    }
}
