/*
 * Handler that forwards each received Message to a ServiceMessageHandler held only through a
 * WeakReference, so the handler never keeps its owner alive. Messages that arrive after the owner
 * is collected are dropped. The Looper overload delivers on a chosen thread instead of the
 * constructing one.
 */
package com.evtania.app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler - Representation of a Service
 */
class IncomingHandler extends Handler {
    private final WeakReference<ServiceMessageHandler> mService;
    
    public IncomingHandler(ServiceMessageHandler handler) {
        mService = new WeakReference<>(handler);
    }
    
    public IncomingHandler(ServiceMessageHandler handler, Looper looper) {
        super(looper);
        mService = new WeakReference<>(handler);
    }
    
    @Override
    public void handleMessage(Message msg) {
        ServiceMessageHandler handler = mService.get();
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }
}
