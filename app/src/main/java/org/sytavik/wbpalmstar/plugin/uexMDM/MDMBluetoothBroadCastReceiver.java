/*
 * Listens for Bluetooth state and connection broadcasts and switches Bluetooth off again when the
 * MDM configuration marks it as restricted. The check runs under a lock on the receiver instance.
 * It waits 700 ms and then calls closeBlueTooth through the shared manager singleton.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class MDMBluetoothBroadCastReceiver extends BroadcastReceiver {

    private static final String TAG = "MDMBluetoothBroadCastReceiver";

    public MDMBluetoothBroadCastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            try {
                String action = intent.getAction();
                LogUtils.i(TAG, "action : " + action);
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    MDMBlueToothManager bluetoothManager = MDMBlueToothManager.getInstance(context);
                    LogUtils.i(TAG, "isBluetoothAllRestricted:" + bluetoothManager.isBluetoothAllRestricted());
                    // Both checks must pass. A device without an adapter gets a toast from
                    // isBlueToothEnabled and is skipped.
                    if (bluetoothManager.isBlueToothEnabled() && bluetoothManager.isBluetoothAllRestricted()) {
                        // Waits 700 ms before disabling; an interruption is caught below along
                        // with every other exception.
                        Thread.sleep(700);
                        bluetoothManager.closeBlueTooth();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
