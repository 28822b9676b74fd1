/*
 * Concrete AIDL connector that holds an alisa string, under which AppServiceGroup files it, plus a
 * package name. Its connectionFailed and onStatusChanged hooks do nothing, so subclasses override
 * onStatusChanged to react to binding progress.
 */
package com.evtania.app.service;

import android.content.Context;
import android.content.Intent;

/**
 * A template AIDL Connector
 */
public class AIDLServiceConnectorImpl extends AbstractAIDLServiceConnector {
    private String alisa;
    /**
     * Separate copy of the package name given to the superclass; setPackageName changes only this
     * copy, never the private one that connect() uses to build the intent.
     */
    private String packageName;
    
    public AIDLServiceConnectorImpl(Context context, String action, Class<?> serviceClass, String packageName, String alisa) {
        super(context, action, serviceClass, packageName);
        this.alisa = alisa;
        this.packageName = packageName;
    }
    
    @Override
    public void connectionFailed(Intent intent) {
        
    }
    
    public String getAlisa() {
        return alisa;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    @Override
    public void onStatusChanged(Status status) {
        
    }
    
    public void setAlisa(String alisa) {
        this.alisa = alisa;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
