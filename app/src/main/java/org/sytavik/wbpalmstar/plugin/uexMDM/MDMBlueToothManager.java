/*
 * Wraps the default Bluetooth adapter and a private mdmConfig SharedPreferences file behind a
 * lazily created singleton. Callers read the adapter state, ask for Bluetooth to be turned on or
 * switch it off, and read or write the allowBluetooth flag behind the restriction check. The
 * enabled check, open and close show a toast and return false when the device has no adapter.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class MDMBlueToothManager {

    /**
     * Not synchronized; the Context from the first getInstance call is kept by the singleton.
     */
    private static MDMBlueToothManager sInstance;

    private Context mContext;

    private BluetoothAdapter mBlueToothAdapter;

    private static final String SP_MDM_CONFIG = "mdmConfig";

    private SharedPreferences mdmConfigSp;

    private MDMBlueToothManager() {
    }

    private MDMBlueToothManager(Context context) {
        this();
        mContext = context;
        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        mdmConfigSp = mContext.getSharedPreferences(SP_MDM_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static MDMBlueToothManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MDMBlueToothManager(context);
        }
        return sInstance;
    }

    public String getBlueToothMACAddress() {
        // Returns the adapter address when Bluetooth is enabled, "Closed" when it is disabled,
        // "None" without an adapter, and "" if the adapter throws.
        String address = "";
        try {
            if (mBlueToothAdapter != null) {
                if (mBlueToothAdapter.isEnabled()) {
                    address = mBlueToothAdapter.getAddress();
                } else {
                    address = "Closed";
                }
            } else {
                address = "None";
            }
        } catch (Exception e) {
            LogUtils.o("getBlueToothMACAddress Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return address;
    }

    public boolean isBlueToothEnabled() {
        if (mBlueToothAdapter == null) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_mdm_bluetooth_not_found"), Toast.LENGTH_LONG).show();
            return false;
        }
        return mBlueToothAdapter.isEnabled();
    }

    public boolean isBluetoothAllRestricted() {
        // A missing key counts as allowed, so Bluetooth is restricted only when allowBluetooth was
        // stored as false.
        return !mdmConfigSp.getBoolean("allowBluetooth", true);
    }

    public void setBluetoothAllRestricted(boolean isRestrict) {
        // commit writes synchronously before this method returns.
        mdmConfigSp.edit().putBoolean("allowBluetooth", isRestrict).commit();
    }

    public boolean openBlueTooth() {
        boolean value = true;
        if (mBlueToothAdapter == null) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_mdm_bluetooth_not_found"), Toast.LENGTH_LONG).show();
            value = false;
        } else {
            // Only shows the system enable request. The result stays true even if the user
            // declines, because it reports only that an adapter exists.
            if (!mBlueToothAdapter.isEnabled()) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                mContext.startActivity(discoverableIntent);
            }
        }
        return value;
    }

    public boolean closeBlueTooth() {
        boolean value = true;
        if (mBlueToothAdapter == null) {
            Toast.makeText(mContext, EUExUtil.getString("plugin_mdm_bluetooth_not_found"), Toast.LENGTH_LONG).show();
            value = false;
        } else {
            if (mBlueToothAdapter.isEnabled()) {
                // disable switches the adapter off without a user prompt. true means an adapter
                // exists, not that Bluetooth is now off.
                mBlueToothAdapter.disable();
            }
        }
        return value;
    }

}
