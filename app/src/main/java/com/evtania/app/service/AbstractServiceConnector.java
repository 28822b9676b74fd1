/*
 * Talks to a service over Messenger: on binding, the returned IBinder is wrapped in
 * mServiceMessenger, and sendMessage posts Messages to it with replyTo set to mMessenger. Replies
 * come back through IncomingHandler into handleMessage. Status callbacks report BINDING, ATTACHED,
 * DISCONNECTED and UNBINDING, while mIsBound and mServiceMessenger are kept in step by connect,
 * disconnect and the ServiceConnection. Sending while no messenger exists starts connect rather
 * than queuing the message.
 */
package com.evtania.app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * A Abstract Connector
 */
public abstract class AbstractServiceConnector implements ServiceConnector, ServiceMessageHandler {
    public final String       TAG = "Service Connector";
    private final Context                context;
    private final String                 action;
    private final Class<? extends Service> serviceClass;
    private final String                 packageName;
    private       boolean                mIsBound;
    // Communication Channel: Accept Replies from The Server.
    private final Messenger              mMessenger       = new Messenger(new IncomingHandler(this));
    private       Messenger              mServiceMessenger = null;
    private       ServiceConnection      mConnection       = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceMessenger = new Messenger(service);
            // ATTACHED is reported before onConnectionEstablished here, the reverse of the AIDL
            // connector's order.
            onStatusChanged(Status.ATTACHED);
            onConnectionEstablished(name, service);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mIsBound stays true, so disconnect() still unbinds; sends made meanwhile trigger
            // connect() because the messenger is null.
            mServiceMessenger = null;
            onStatusChanged(Status.DISCONNECTED);
        }
    };
    
    public AbstractServiceConnector(Context context, String packageName, String action, Class<? extends Service> serviceClass) {
        this.context = context;
        this.packageName = packageName;
        this.action = action;
        this.serviceClass = serviceClass;
    }
    
    @Override
    public void beforeConnect(Intent intent) {
        
    }
    
    @Override
    public void connect() {
        onStatusChanged(Status.BINDING);
        Intent intent1 = new Intent(action);
        // When no service matches the action, the result is null and the bind falls back to an
        // explicit intent for serviceClass in this app; beforeConnect may therefore receive null.
        Intent intent2 = ServiceCompat.createExplicitFromImplicit(context.getApplicationContext(), intent1);
        beforeConnect(intent2);
        mIsBound = context.getApplicationContext().bindService(intent2 == null ?
                new Intent(context, serviceClass) : intent2, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void disconnect() {
        if (mIsBound) {
            // The flag is cleared before any callback, so a disconnect re-entered from
            // onStatusChanged returns at the check above.
            mIsBound = false;
            onStatusChanged(Status.UNBINDING);
            if (mConnection != null) {
                context.getApplicationContext().unbindService(mConnection);
                mServiceMessenger = null;
            }
            onConnectionClosed();
        }
    }
    
    @Override
    public String getAction() {
        return this.action;
    }
    
    public abstract String getAlisa();
    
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
        if (mServiceMessenger != null) {
            // Message.obtain takes a pooled Message; replyTo lets the service answer through
            // mMessenger into handleMessage.
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            msg.replyTo = mMessenger;
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A RemoteException means the remote side is gone; dropping the messenger makes
                // the next send reconnect.
                mServiceMessenger = null;
                onConnectionCrashed();
            }
        } else {
            // The current message is discarded; the caller must resend after ATTACHED is reported.
            Log.e(TAG, "Service [" + this.getAlisa() + "] status: Unknown.");
            this.connect();
        }
    }
}
