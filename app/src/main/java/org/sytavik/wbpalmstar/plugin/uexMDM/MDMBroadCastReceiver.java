/*
 * Handles one broadcast action. When the broadcast's mdmtoken extra matches the device token held
 * by MDMDeviceManager, it starts MDMService with the mdmRequstcommand action.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MDMBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("mdm", "MDMBroadCastReceiver receiver message, action: " + action);
        if (action.equals("zywx.mdm")) {
            String receiverToken = intent.getStringExtra("mdmtoken");
            String localToken = MDMDeviceManager.getInstance(context).getDeviceToken();
            // A missing token never matches, and a mismatched token is ignored without logging.
            if (receiverToken != null && receiverToken.equals(localToken)) {
                Intent it = new Intent("mdmRequstcommand");
                it.setClass(context, MDMService.class);
                context.startService(it);
            }
        }
    }

}
