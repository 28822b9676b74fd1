// Stand-in for the push SDK's client: no vendor push service here; a notification is raised locally and broadcast to this app's PushMessageReceiver.
package io.rong.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.rong.push.common.RLog;
import io.rong.push.notification.PushNotificationMessage;

public class RongPushClient {
    private static final String TAG = "RongPushClient";
    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL = "rong_push";

    public enum ConversationType {
        NONE(0), PRIVATE(1), DISCUSSION(2), GROUP(3), CHATROOM(4), CUSTOMER_SERVICE(5), SYSTEM(6), APP_PUBLIC_SERVICE(7),
        PUBLIC_SERVICE(8), PUSH_SERVICE(9);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ConversationType setValue(int code) {
            for (ConversationType type : values()) {
                if (type.value == code) {
                    return type;
                }
            }
            return PRIVATE;
        }
    }

    /** No vendor push service can be had: the registration is only logged. */
    public static void registerHWPush(Context context) {
        RLog.d(TAG, "registerHWPush: no vendor push service in this build");
    }

    /** No vendor push service can be had: the registration is only logged. */
    public static void registerMiPush(Context context, String appId, String appKey) {
        RLog.d(TAG, "registerMiPush: no vendor push service in this build");
    }

    /** Shows the notification and tells this app's push receivers that it arrived; a tap tells them it was clicked. */
    public static void sendNotification(Context context, PushNotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent clicked = new Intent(ACTION_CLICKED).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message);
        PendingIntent tap = PendingIntent.getBroadcast(context, message.hashCode(), clicked,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        Notification notification = builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.getTargetUserName() == null ? message.getTargetId() : message.getTargetUserName())
                .setContentText(message.getPushContent())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(String.valueOf(message.getTargetId()).hashCode(), notification);
        context.sendBroadcast(new Intent(ACTION_ARRIVED).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message));
    }
}
