package com.evtania.app.service;

import android.os.Message;

/**
 * Receives the replies a bound service sends back.
 */
public interface ServiceMessageHandler {
    void handleMessage(Message msg);
}
