package org.sytavik.wbpalmstar.plugin.uexMDM.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexMDM.MDMBlueToothManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.MDMDeviceManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * Snapshot of hardware, storage, identity and SIM details, read once in the constructor. Only
 * AvailableDeviceCapacity is refreshed afterwards, by updateData().
 */
public class DeviceInfo {

    private Context mContext;

    public double AvailableDeviceCapacity;
    public double BatteryLevel;
    public String BluetoothMAC;
    public String BuildVersion;
    public double DeviceCapacity;
    public String DeviceName;
    public String IMEI;
    public String Model;
    public String ModelName;
    public String ModemFirmwareVersion;
    public String OSVersion;
    public String SerialNumber;
    public String UDID;
    public String WiFiMAC;

    public String SubscriberCarrierNetwork;
    public String PhoneNumber;
    public String ICCID;
    public String IMSI;

    private MDMDeviceManager deviceManager;

    @SuppressWarnings("unused")
    private DeviceInfo() {
        // requires a context, use the public constructor
    }

    public DeviceInfo(Context context, MDMDeviceManager dm) {
        LogUtils.i("DeviceInfo", "constructor");
        mContext = context;
        deviceManager = dm;

        BuildVersion = getBuildVersion();
        DeviceCapacity = getPhoneCapacity();
        AvailableDeviceCapacity = getPhoneAvailableCapacity();

        DeviceName = getDeviceName();

        IMEI = getDeviceIMEI();

        Model = getModeNum();
        ModelName = getModeName();
        ModemFirmwareVersion = getModemFirmwareVersion();
        OSVersion = getOsVersion();

        SerialNumber = getSerialNumber();
        UDID = getUDID();

        // BatteryLevel is not read from the device here. It stays 0 unless set from outside.
        BatteryLevel = 0;

        BluetoothMAC = getBlueToothMAC();
        WiFiMAC = getWiFiMAC();

        SubscriberCarrierNetwork = getSubscriberCarrierNetwork();
        PhoneNumber = getPhoneNumber();
        ICCID = getICCID();

        IMSI = getIMSI();
    }

    private String getBuildVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Description: Get Device IMEI
     *
     * @return IMEI
     */
    private String getDeviceIMEI() {
        // Falls back to "unknown" when there is no telephony service, no device ID, or the read
        // permission is denied.
        String imei = "unknown";
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyMgr != null && TelephonyMgr.getDeviceId() != null) {
                imei = TelephonyMgr.getDeviceId();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return imei;
    }

    /**
     * Description: Get Device Name
     */
    private String getDeviceName() {
        return Build.DEVICE;
    }

    private String getModeName() {
        return Build.MANUFACTURER;
    }

    private String getModeNum() {
        return Build.MODEL;
    }

    /**
     * Description: Get Device modemFirmwareVersion
     *
     * @return modemFirmwareVersion
     */
    private String getModemFirmwareVersion() {
        // Returns "no message" when the baseband property is unset, and null when the reflective
        // call fails.
        String ret = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method method = c.getMethod("get", String.class, String.class);
            // SystemProperties.get(key, default) is reached through reflection.
            Object result = method.invoke(null, "gsm.version.baseband",
                    "no message");
            ret = result.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Description: Get OS Version
     *
     * @return OsVersion
     */
    private String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Description: Get Device AvailableDeviceCapacity in GB
     *
     * @return AvailableDeviceCapacity
     */
    private double getPhoneAvailableCapacity() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Bytes converted to GB. For example, 1,000,000 available blocks of 4096 bytes is
        // 4,096,000,000 bytes, or about 3.81 GB.
        return availableBlocks * blockSize * 1.0 / 1024 / 1024 / 1024;
    }

    /**
     * Description: Get total device capacity in GB
     *
     * @return TotalDeviceCapacity
     */
    private double getPhoneCapacity() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Same conversion as the available figure, but over all blocks of the data partition.
        return totalBlocks * blockSize * 1.0 / 1024 / 1024 / 1024;
    }

    @SuppressWarnings("unused")
    private String getRestDiskSize() {
        // The result is a raw byte count as text, not GB. It is "0" when external storage is not
        // mounted.
        String restDisksize;
        boolean isExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (!isExist) {
            restDisksize = "0";
        } else {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            restDisksize = String.valueOf(blockSize * availableBlocks);
        }
        return restDisksize;
    }

    @SuppressLint("NewApi")
    private String getSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * Description: Get SIM Serial Number
     */
    @SuppressWarnings("unused")
    private String getSimSerialNumber() {
        // Falls back to "unknown" on a missing service, a null serial or a denied permission.
        String simSerialNumber = "unknown";
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyMgr != null && TelephonyMgr.getSimSerialNumber() != null) {
                simSerialNumber = TelephonyMgr.getSimSerialNumber();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return simSerialNumber;
    }

    /**
     * Description: Get UDID, stored in shared preferences once generated
     */
    private String getUDID() {
        String udid = null;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("app",
                Context.MODE_PRIVATE);
        String KEY_DEVICE_ID = "DEVICE_ID";
        udid = sharedPreferences.getString(KEY_DEVICE_ID, null);
        // A stored or read value equal to this string is treated the same as no value.
        if (udid == null || udid.equalsIgnoreCase("9774d56d682e549c")) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                udid = tm.getDeviceId();
            } catch (SecurityException ex) {
                ex.printStackTrace();
                udid = null;
            }
        }
        // Use ANDROID_ID instead of IMEI as the unique identifier for the
        // device if there is no IMEI value.
        if (udid == null) {
            udid = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // The same string is rejected again after the ANDROID_ID lookup.
        if (udid == null || udid.equalsIgnoreCase("9774d56d682e549c")) {
            // Generate a device ID when no usable identifier is available.
            udid = UUID.randomUUID().toString();
        }
        sharedPreferences.edit().putString(KEY_DEVICE_ID, udid).commit();
        return udid;
    }

    public String getBlueToothMAC() {
        MDMBlueToothManager MDMBlueTooth = MDMBlueToothManager.getInstance(mContext);
        // bluetooth mac
        return MDMBlueTooth.getBlueToothMACAddress();

    }

    public String getICCID() {
        try {
            return deviceManager.getICCID();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return "unknown";
        }
    }

    public String getIMSI() {
        try {
            return deviceManager.getIMSI();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return "unknown";
        }
    }

    public String getPhoneNumber() {
        try {
            return deviceManager.getPhoneNumber();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return "unKnown";
        }
    }

    public String getSubscriberCarrierNetwork() {
        return deviceManager.getMobileOperatorName();
    }

    public String getWiFiMAC() {
        return deviceManager.getMacAddress();
    }

    /**
     * Description: Get SDCard Available/TotalStorage
     *
     * @return available and total storage in MB
     */
    public String sdcardCapacity() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();

        // Integer division truncates to whole MB. The result puts available first, e.g.
        // "1024MB/4096MB".
        String total = Long.toString(totalBlocks * blockSize / 1024 / 1024);
        String available = Long
                .toString(availableBlocks * blockSize / 1024 / 1024);
        return available + "MB" + "/" + total + "MB";
    }

    /**
     * Only the free data-partition space is re-read. All other fields keep their constructor
     * values.
     */
    public void updateData() {
        AvailableDeviceCapacity = getPhoneAvailableCapacity();

    }

}
