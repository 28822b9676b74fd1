package com.evtania.app.office.support.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the office app's broadcasts after a document was saved or closed (and its back and home keys, which
 * close the document too).
 */
public abstract class DocumentActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cn.wps.moffice.broadcast.AfterSaved".equals(action)) {
            onReceiveDocSaveBroadcast();
        } else if (action != null) {
            onReceiveDocCloseBroadcast(intent.getStringExtra("CurrentPath"));
        }
    }

    protected abstract void onReceiveDocCloseBroadcast(String filePath);

    protected abstract void onReceiveDocSaveBroadcast();
}
