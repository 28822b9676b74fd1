/*
 * Listener with empty callbacks, so subclasses override only the message or status events they
 * need.
 */
package com.evtania.app.service;

import android.os.Message;

/**
 * A template Listener
 */
public class ServiceListenerImpl implements ServiceListener {
    @Override
    public void handleMessage(String alisa, String action, Message msg) {
    }
    
    @Override
    public void onStatusChanged(String alisa, String action, BasicServiceConnector.Status status) {
    }
}
