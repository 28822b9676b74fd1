package com.evtania.app.service;

import android.os.Message;

/**
 * Receives the replies and status changes of the connectors of a group, tagged with their alias and action.
 */
public interface ServiceListener {
    void handleMessage(String alisa, String action, Message msg);

    void onStatusChanged(String alisa, String action, BasicServiceConnector.Status status);
}
