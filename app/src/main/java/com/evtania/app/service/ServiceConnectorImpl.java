/*
 * Concrete Messenger connector that carries the alisa used by AppServiceGroup and by the log in
 * sendMessage, and leaves connectionFailed and onStatusChanged empty. handleMessage throws, so a
 * reply from the service reaching an instance that does not override it raises a RuntimeException
 * on the handler's thread.
 */
package com.evtania.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * A template Handler
 */
public class ServiceConnectorImpl extends AbstractServiceConnector {
    private String alisa;
    
    public ServiceConnectorImpl(Context context, String packageName, String action,
                                Class<? extends Service> serviceClass, String alisa) {
        super(context, packageName, action, serviceClass);
        this.alisa = alisa;
    }
    
    @Override
    public void connectionFailed(Intent intentused) {
        
    }
    
    @Override
    public String getAlisa() {
        return alisa;
    }
    
    @Override
    public void handleMessage(Message msg) {
        throw new RuntimeException("Stub!");
    }
    
    @Override
    public void onStatusChanged(Status status) {
        
    }
    
    public void setAlisa(String alisa) {
        this.alisa = alisa;
    }
}
