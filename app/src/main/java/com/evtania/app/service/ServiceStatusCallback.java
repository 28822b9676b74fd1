package com.evtania.app.service;

/**
 * Told of each status change of one connector.
 */
public interface ServiceStatusCallback {
    void onStatusChanged(BasicServiceConnector.Status newStatus);
}
