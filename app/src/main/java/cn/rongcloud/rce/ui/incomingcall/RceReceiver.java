/*
 * Starts PhoneListenerService each time a broadcast reaches this receiver, regardless of the
 * intent's action or extras.
 */
package cn.rongcloud.rce.ui.incomingcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.lib.log.RceLog;

public class RceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RceLog.d("RceReceiver", "onReceive intent.");
        Intent serviceIntent = new Intent(context, PhoneListenerService.class);
        context.startService(serviceIntent);
    }
}
