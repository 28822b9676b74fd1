/*
 * Relays PDF upload progress from service messages to app-wide broadcasts: codes 10980, 10981,
 * 10982 and 10983 send the start, complete, failed and dropped actions. The broadcast intents
 * carry no extras, so receivers learn only which event happened.
 */
package com.evtania.app.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evtania.app.service.AbstractService;

public class PDFDocumentUploadWatcher extends AbstractService {

    public static final String TAG = "示例PDF文档服务";

    @Override
    protected void onReceiveMessage(final Message msg) throws RemoteException {
        final Bundle params = msg.getData();
        // A message whose data is null is logged and ignored, and any other code falls through the
        // switch with no broadcast.
        if (params == null) {
            Log.e(TAG, "invalid message");
            return;
        }
        switch (msg.what) {
            case 10983: {
                final Intent droppedEvent = new Intent("PDFKit2.Event.PDFUploadActionDropped");
                sendBroadcast(droppedEvent);
            } break;

            case 10981: {
                final Intent completeEvent = new Intent("PDFKit2.Event.PDFUploadComplete");
                sendBroadcast(completeEvent);
            } break;

            case 10982: {
                final Intent failedEvent = new Intent("PDFKit2.Event.PDFUploadFailed");
                sendBroadcast(failedEvent);
            } break;

            case 10980: {
                final Intent startEvent = new Intent("PDFKit2.Event.PDFUploadStart");
                sendBroadcast(startEvent);
            } break;
        }
    }
}
