/*
 * Keeps the app's unread count in shared preferences and forwards it to a launcher-specific badge
 * updater chosen once from the device manufacturer. init must run first: until then both the
 * preference store and the delegate are null, and the update methods quietly skip their work.
 * updatePushMessageCount reads the stored count, increments it and funnels into updateBadgeCount,
 * which stores it and forwards it.
 */
package cn.rongcloud.rce.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.rong.common.RLog;

public class BadgeHandler implements BadgeCountUpdater {
    private static final String TAG = BadgeHandler.class.getSimpleName();

    public static final String TOTAL_UNREAD_COUNT = "total_unread_count";
    public static final String UNREAD_COUNT = "unread_count";

    /**
     * Delegate chosen by init; it stays null when no manufacturer branch matches, and then only
     * the stored count is updated.
     */
    private static BadgeCountUpdater badgeHandler;
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    private BadgeHandler() {
    }

    public static BadgeHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void init(Context context) {
        sp = context.getSharedPreferences(TOTAL_UNREAD_COUNT, 0);
        editor = sp.edit();

        RLog.d(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);
        // Comparisons ignore case, so "VIVO" and "vivo" both select VivoBadgeHandler.
        if (Build.MANUFACTURER.equalsIgnoreCase("")) {
            badgeHandler = new HuaweiBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            badgeHandler = new VivoBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            badgeHandler = new SamsungBadgeHandler(context);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("")) {
            badgeHandler = new HtcBadgeHandler(context);
        }
    }

    @Override
    public void updateBadgeCount(int count) {
        if (badgeHandler != null) {
            RLog.d(TAG, "updateBadgeCount " + count);
            badgeHandler.updateBadgeCount(count);
        }
        if (editor != null) {
            editor.putInt(UNREAD_COUNT, count);
            editor.commit();
        }
    }

    // 有推送消息则未读消息+1并更新角标
    public void updatePushMessageCount() {
        if (editor == null) {
            return;
        }
        // Example: a stored 4 becomes 5, which is saved and shown; with nothing stored yet, the
        // first push gives 1.
        int count = sp.getInt(UNREAD_COUNT, 0);
        editor.putInt(UNREAD_COUNT, ++count);
        editor.commit();

        updateBadgeCount(count);
    }

    private static class SingletonHolder {
        static BadgeHandler INSTANCE = new BadgeHandler();
    }
}
