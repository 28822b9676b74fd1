package cn.rongcloud.rce.ui.incomingcall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.rongcloud.rce.lib.log.RceLog;

/**
 * Started by RceReceiver. Listens to the phone's call state once for the service's life, and the
 * caller-ID overlay shows the staff member whose number is ringing.
 */
public class PhoneListenerService extends Service {

    private PhoneStateListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        RceLog.d("PhoneListenerService", "listen call state");
        listener = new IncomingCallFloatView(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
