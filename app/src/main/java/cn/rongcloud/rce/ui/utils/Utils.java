/*
 * Static helpers for the UI layer: a time-salted short hash, overlay and call-phone permission
 * checks and requests, hiding the soft keyboard, network and package queries, a per-key
 * double-click guard, a custom error toast and a field-by-field staff comparison. The helpers work
 * independently, except that the phone-permission request and check both rely on
 * checkCanDrawOverlays. The only shared state is the static map of last click times behind
 * isFastDoubleClick.
 */
package cn.rongcloud.rce.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imlib.model.Message;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Public request codes with distinct values, for use with the permission requests below.
     */
    public static final int REQUEST_DRAWOVERLAY_PERMISSIONS = 2001;
    public static final int REQUEST_CALLPHONE_PERMISSIONS = 2002;
    /**
     * Last accepted click time per key, kept for the life of the process.
     */
    private static Map<String, Long> mapLastClickTime = new HashMap<>();

    public static String shortMD5(List<String> keys) {

        // The current time is hashed in front of the keys, so the same keys give a different
        // result on each call; it is also the result if hashing fails.
        String origin = System.currentTimeMillis() + "";

        try {
            StringBuilder builder = new StringBuilder();
            builder.append(origin);
            for (String key : keys) {
                builder.append(key);
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(builder.toString().getBytes());
            byte[] encode = Base64.encode(md5.digest(), Base64.NO_WRAP);
            String md5Text = new String(encode);
            // A 16-byte MD5 is 24 Base64 characters ending in two '=' signs; removing them and
            // swapping + and / for - and _ leaves 22 characters usable in file names and URLs.
            origin = md5Text.replace("=", "").replace("+", "-").replace("/", "_").replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return origin;
    }

    /**
     * 检测是否有可以处理该intent的Activity
     *
     * @param context
     * @param intent
     * @return
     */
    public static boolean checkIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        // True when at least one activity can handle the intent.
        return list.size() > 0;
    }

    public static boolean checkCanDrawOverlays(Context context) {
        // From API 26 the overlay state is read through AppOpsManager and counts only when
        // MODE_ALLOWED; earlier versions ask Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsMgr == null) {
                Log.e(TAG, "checkCanDrawOverlays: appOpsMgr is null");
                return false;
            }
            int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window",
                    android.os.Process.myUid(), context.getPackageName());
            Log.d(TAG, "checkCanDrawOverlays: mode=" + mode);
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    public static void requestPhoneListenerPerssions(final Activity activity, final int requestOverlaysPermissionCode,
                                                     final int requestCallPhonePermissionCode) {
        // Below API 23 nothing is requested. Otherwise a missing overlay permission is asked for
        // first, and call-phone permission is requested directly when overlays are already allowed
        // or when the user closes the dialog.
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0
            // 提示权限
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Opens the overlay settings page for this package; the outcome returns to
                        // the activity under the overlays request code, and call-phone permission
                        // is not requested on this path.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, requestOverlaysPermissionCode);
                    } else {
                        requestCallPhonePerssions(activity, requestCallPhonePermissionCode);
                    }
                }
            };
            if (!checkCanDrawOverlays(activity)) {
                // The dialog cannot be cancelled by back or an outside touch, and it is not shown
                // over a finishing activity.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("允许启用悬浮窗权限")
                        .setMessage(R.string.rce_float_window_permission_content)
                        .setPositiveButton(R.string.rce_me_setting, listener)
                        .setNegativeButton(R.string.rce_close,listener).setCancelable(false).create();

                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } else {
                requestCallPhonePerssions(activity, requestCallPhonePermissionCode);
            }
        }
    }

    public static void requestCallPhonePerssions(Activity activity, final int requestCode) {
        // Requests CALL_PHONE only when it is not already granted; the answer comes back to the
        // activity's onRequestPermissionsResult with requestCode.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
            // 检测是否有权限
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
            }
        }
    }

    public static boolean checkPhoneListenerPerssions(Context context) {
        boolean result = true;
        // Below API 23 both permissions count as granted and the result stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            final boolean hasCallPhonePermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            boolean hasOverlaysPermission = checkCanDrawOverlays(context);
            result = hasCallPhonePermission && hasOverlaysPermission;
        }
        return result;
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeyBoard(Activity activity, View view) {
        IBinder activityToken = null;

        // Prefers the given view's window token; otherwise uses the activity's decor view,
        // returning quietly when the activity, its window or its decor view is missing.
        if (view != null && view.getWindowToken() != null) {
            activityToken = view.getWindowToken();
        } else {
            if (activity == null) {
                return;
            }
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            View decorView = window.peekDecorView();
            if (decorView == null) {
                return;
            }
            activityToken = decorView.getWindowToken();
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activityToken, 0);
    }

    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false, and so does one that exists but is not connected.
        return info != null ? info.isConnected() : false;
    }

    public static String getApplicationName(Context context) {
        String applicationName;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Null when the package lookup fails.
            applicationName = null;
        }
        return applicationName;
    }

    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        // Stays 0 when the package lookup fails.
        int code = 0;
        try {
            code = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick("Default");
    }

    /**
     * Keys are guarded separately: a second click on one key inside the window is blocked, while
     * different keys do not affect each other.
     */
    public static boolean isFastDoubleClick(String key) {
        Long lastClick = mapLastClickTime.get(key);
        if (lastClick == null) {
            lastClick = 0L;
        }
        long time = System.currentTimeMillis();
        long timeD = time - lastClick.longValue();
        // A click within 800 ms of the last accepted one returns true and leaves the stored time
        // alone, so the window runs from the last accepted click; clicks at 1000, 1500 and 1900 ms
        // give false, true, false. A difference of 0 counts as a new click.
        if (timeD > 0 && timeD < 800) {
            return true;
        }
        mapLastClickTime.put(key, time);
        return false;
    }

    public static void showErrorMessageToast(Context context, String errorMessage) {
        View toastView = LayoutInflater.from(context).inflate(R.layout.rce_toast_tip, null);
        TextView errorText = (TextView) toastView.findViewById(R.id.toast_content);

        Toast toast = new Toast(context);
        // Shown near the bottom and raised 120 pixels, with the message placed in the custom
        // layout's text view.
        toast.setGravity(Gravity.BOTTOM, 0, 120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        errorText.setText(errorMessage);
        toast.show();
    }

    /**
     * 是否展示图片缩略图
     */
    public static boolean isShowImageThumb(Message message){
        // Ignores the message and always answers false.
        return false;
    }

    /**
     * 判断用户信息是否发生变化
     *
     * @param oldUserInfo 缓存中userInfo
     * @param newUserInfo 最新userInfo
     * @return
     */
    public static boolean isUserInfoChanged(StaffInfo oldUserInfo, StaffInfo newUserInfo) {
        // Starts as changed and becomes unchanged only when id, name, alias and portrait URL all
        // match, with empty and null aliases or portraits counting as equal. Both objects, and the
        // old id and name, must be non-null because equals is called on them.
        boolean isChanged = true;
        if (oldUserInfo.getUserId().equals(newUserInfo.getUserId())) {
            if (oldUserInfo.getName().equals(newUserInfo.getName())) {
                if (!TextUtils.isEmpty(oldUserInfo.getAlias())) {
                    if (oldUserInfo.getAlias().equals(newUserInfo.getAlias())) {
                        if (!TextUtils.isEmpty(oldUserInfo.getPortraitUrl())) {
                            if (oldUserInfo.getPortraitUrl().equals(newUserInfo.getPortraitUrl())) {
                                isChanged = false;
                            }
                        } else {
                            if (TextUtils.isEmpty(newUserInfo.getPortraitUrl())) {
                                isChanged = false;
                            }
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(newUserInfo.getAlias())) {
                        if (!TextUtils.isEmpty(oldUserInfo.getPortraitUrl())) {
                            if (oldUserInfo.getPortraitUrl().equals(newUserInfo.getPortraitUrl())) {
                                isChanged = false;
                            }
                        } else {
                            if (TextUtils.isEmpty(newUserInfo.getPortraitUrl())) {
                                isChanged = false;
                            }
                        }
                    }
                }
            }
        }

        return isChanged;
    }
}
