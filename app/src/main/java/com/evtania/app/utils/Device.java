/*
 * Reads device identifiers from Android: getUuid asks the content resolver for ANDROID_ID, the
 * Build getters return fixed fields of the running build, and getPlatform always returns
 * "Android".
 */
package com.evtania.app.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * What the licence check tells the licence server of this device.
 */
public class Device {
    private final Context context;

    public Device(Context context) {
        this.context = context;
    }

    public String getUuid() {
        // The only use of the context, so it must still be usable when this is called.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPlatform() {
        return "Android";
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNumber() {
        return Build.SERIAL;
    }
}
