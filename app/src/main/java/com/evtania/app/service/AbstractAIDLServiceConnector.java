/*
 * Binds to a service through the application context and reports progress through onStatusChanged:
 * BINDING when connect starts, ATTACHED after onConnectionEstablished, CRASHED after
 * onConnectionCrashed when the link drops, UNBINDING on disconnect. mIsBound is the state shared
 * by these steps: connect sets it from the bindService result, and disconnect checks and clears
 * it. The empty hooks exist for subclasses to override. No messaging is offered; sendMessage only
 * logs an error.
 */
package com.evtania.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Abstract AIDL Connector
 */
abstract class AbstractAIDLServiceConnector implements AIDLServiceConnector {
    private final Context      context;
    private final String       action;
    private final Class<?>     serviceClass;
    private final String       packageName;
    private       boolean      mIsBound;
    /**
     * onConnectionEstablished runs before ATTACHED is reported, so a listener that sees ATTACHED
     * can rely on the subclass having stored the binder.
     */
    private       ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onConnectionEstablished(name, service);
            onStatusChanged(Status.ATTACHED);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mIsBound is left true here, so a later disconnect() still unbinds the connection the
            // system keeps for reconnecting.
            onConnectionCrashed();
            onStatusChanged(Status.CRASHED);
        }
    };
    
    public AbstractAIDLServiceConnector(Context context, String action, Class<?> serviceClass, String packageName) {
        this.context = context;
        this.action = action;
        this.serviceClass = serviceClass;
        this.packageName = packageName;
    }
    
    @Override
    public void beforeConnect(Intent intent) {
        
    }
    
    @Override
    public void connect() {
        onStatusChanged(Status.BINDING);
        Intent intent;
        // With a package name the action intent is limited to that package; without one, the first
        // matching service is resolved into an explicit intent.
        if (packageName != null) {
            intent = new Intent(action);
            intent.setPackage(packageName);
        } else {
            Intent tmp = new Intent(action);
            intent = ServiceCompat.createExplicitFromImplicit(context.getApplicationContext(), tmp);
            // No matching service means no bind attempt: the status stays at BINDING and isBound()
            // reports false.
            if (intent == null) {
                mIsBound = false;
                return;
            }
        }
        // Subclasses get the final intent here, so extras they add travel with the bind request.
        beforeConnect(intent);
        // Binding through the application context keeps the connection independent of an
        // activity's lifetime; unbindService below must use the same context.
        mIsBound = context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void disconnect() {
        if (mIsBound) {
            onStatusChanged(Status.UNBINDING);
            if (mConnection != null) {
                context.getApplicationContext().unbindService(mConnection);
                mIsBound = false;
            }
            // Runs only when the connector was bound, so calling disconnect twice closes once.
            onConnectionClosed();
        }
    }
    
    @Override
    public String getAction() {
        return action;
    }
    
    @Override
    public ServiceConnection getServiceConnection() {
        return mConnection;
    }
    
    @Override
    public boolean isBound() {
        return mIsBound;
    }
    
    @Override
    public void onConnectionClosed() {
        
    }
    
    @Override
    public void onConnectionCrashed() {
        
    }
    
    @Override
    public void onConnectionEstablished(ComponentName name, IBinder service) {
        
    }
    
    public abstract void onStatusChanged(Status status);
    
    @Override
    public void sendMessage(int what, Bundle data) {
        Log.e("AIDL Service Connector", "Not Supported On AIDL Service.");
    }
}
