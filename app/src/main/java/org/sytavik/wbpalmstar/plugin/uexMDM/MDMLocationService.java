package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMLocationData;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * Reports where the device is (its last known position) to the MDM server.
 */
public class MDMLocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "mdmGetLocation".equals(intent.getAction())) {
            final MDMLocationData location = lastLocation(this);
            new Thread("mdm-location") {
                @Override
                public void run() {
                    try {
                        JSONObject data = MDMService.device(MDMLocationService.this)
                                .put("status", location.getStatus()).put("latitude", location.getLatitude())
                                .put("longitude", location.getLongitude()).put("address", location.getAddress());
                        MDMService.post(MDMLocationService.this, "/mdm/reportLocation", data);
                    } catch (Exception e) {
                        LogUtils.oe("MDMLocationService", e);
                    }
                    stopSelf();
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    /** The newest last known fix of the device's providers; status false where there is none or no permission. */
    static MDMLocationData lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            LogUtils.oe("MDMLocationService", e);
        }
        return best == null ? new MDMLocationData(false, 0, 0, "")
                : new MDMLocationData(true, best.getLatitude(), best.getLongitude(), "");
    }
}
