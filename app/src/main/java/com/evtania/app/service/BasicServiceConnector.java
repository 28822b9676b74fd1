/*
 * Declares the contract for one service binding: connecting and disconnecting, callbacks for an
 * established, closed or crashed connection and for a failed connect, a Status reported through
 * onStatusChanged, and sendMessage, which sends a what code with a Bundle.
 */
package com.evtania.app.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A connector that binds one service and reports its status.
 */
public interface BasicServiceConnector {

    enum Status {
        BINDING, ATTACHED, BOUND_IGNORE, DISCONNECTED, CRASHED, UNBINDING
    }

    void beforeConnect(Intent intent);

    void connect();

    void connectionFailed(Intent intent);

    void disconnect();

    String getAction();

    ServiceConnection getServiceConnection();

    boolean isBound();

    void onConnectionClosed();

    void onConnectionCrashed();

    void onConnectionEstablished(ComponentName name, IBinder service);

    void onStatusChanged(Status status);

    void sendMessage(int what, Bundle data);
}
