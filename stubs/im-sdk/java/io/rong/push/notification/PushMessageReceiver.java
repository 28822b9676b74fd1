// Stand-in for the push SDK's receiver: the stand-in push client's broadcasts reach a subclass's arrived/clicked hooks.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.push.RongPushClient;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = intent.getParcelableExtra(RongPushClient.EXTRA_MESSAGE);
        if (message == null) {
            return;
        }
        if (RongPushClient.ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (RongPushClient.ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, message);
        }
    }

    /** True when the subclass showed the notification itself. */
    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    /** True when the subclass handled the click itself. */
    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
