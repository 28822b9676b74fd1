/*
 * Reacts to push notifications from the push library: each arriving notification raises the app's
 * badge count, and a tap opens a fixed loading activity in a new task. Arrival always returns
 * false, while the click handler returns true only once startActivity has run without throwing.
 */
package cn.rongcloud.rce;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.badge.BadgeHandler;

import io.rong.push.common.RLog;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public abstract class AppCanPushReceiver extends PushMessageReceiver {
    private static final String TAG = "AppCanPushReceiver";

    public AppCanPushReceiver() {
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        RLog.v(TAG, "onNotificationMessageArrived: ");
        BadgeHandler.getInstance().updatePushMessageCount();
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        RLog.v(TAG, "onNotificationMessageClicked: ");
        try {
            Intent intent = new Intent();
            // The receiver's context is not an Activity, so Android requires NEW_TASK to start an
            // activity from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String loadActivityName = "org.sytavik.wbpalmstar.engine.LoadingActivity";
            // The class name is resolved inside this app's own package; if no such activity is
            // declared, startActivity throws and the catch below returns false.
            intent.setComponent(new ComponentName(context, loadActivityName));
            context.startActivity(intent);
            RLog.v(TAG, "onNotificationMessageClicked startActivity intent: " + intent.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
