/*
 * Base for services reached through a Messenger: onBind hands out the Messenger's binder, and its
 * Handler on the main looper passes each incoming Message to the subclass's onReceiveMessage.
 */
package com.evtania.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * A Messenger service: each message that a connector sends reaches onReceiveMessage on the main thread.
 */
public abstract class AbstractService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                onReceiveMessage(msg);
            } catch (RemoteException e) {
                // The RemoteException is caught and logged here because handleMessage cannot throw
                // it.
                Log.e("NTKO Service", "reply failed", e);
            }
        }
    });

    protected abstract void onReceiveMessage(Message msg) throws RemoteException;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
