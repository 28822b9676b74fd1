/*
 * Push receiver base that raises the badge count for every arriving notification and only logs
 * taps; both callbacks return false.
 */
package cn.rongcloud.rce;

import android.content.Context;

import cn.rongcloud.rce.badge.BadgeHandler;

import io.rong.push.common.RLog;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public abstract class RcePushReceiver extends PushMessageReceiver {

    private static final String TAG = "RcePushReceiver";

    public RcePushReceiver() {
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        RLog.v(TAG,"onNotificationMessageArrived: ");
        BadgeHandler.getInstance().updatePushMessageCount();
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        RLog.v(TAG,"onNotificationMessageClicked:");
        // No activity is started here, so a tap does nothing beyond the log line above.
        return false;
    }
}
