/*
 * Base service whose onBind hands each client the Binder returned by getBinder, so subclasses only
 * supply that binder.
 */
package com.evtania.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * An Abstract Service
 */
public abstract class AbstractBinderService extends Service {
    public static final String TAG = "NTKO Service";

    protected abstract Binder getBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return this.getBinder();
    }
}
