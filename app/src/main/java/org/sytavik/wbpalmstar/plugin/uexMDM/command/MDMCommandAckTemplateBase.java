/*
 * Builds the XML property-list reply that the device sends back after it runs a server command. A
 * caller creates one object per command, passing the device UDID and the request type, records the
 * outcome through the setters, then calls generateStatusAckPayload. That method writes CommandUUID
 * and UDID into a fresh dictionary, then addTypeResponse adds the Status and any data for that
 * request type. clear() resets the recorded outcomes and deletes any attached syslog file so the
 * object can be reused; commandType and the UDID survive it.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.command;

import android.util.Base64;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexMDM.MDMDeviceManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMLocationData;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;

public class MDMCommandAckTemplateBase {
    /**
     * Rebuilt on every generateStatusAckPayload call and set to null by clear(), so it only holds
     * a complete reply right after that call.
     */
    public NSDictionary dictionary;
    /**
     * Fixed at construction; it alone picks which branch of addTypeResponse runs.
     */
    private String commandType;
    /**
     * Holds the UDID passed to the constructor; it is written as the top-level UDID and as the
     * DeviceInformation UDID.
     */
    private String softToken;
    private boolean isRemoveProfileSuccess;
    private boolean isInstallProfileSuccess;
    private DeviceInfo deviceInfo;
    private List<MDMDeviceManager.PackageInfoData> installAplication;
    private boolean isLockDeviceSuccess;
    private boolean isClearPassword, isInstallApplication, isUnInstallApplication,
            isWipeData;
    /**
     * Roaming settings are kept as text; the value "notset" leaves that item out of a Settings
     * reply.
     */
    private String isVoiceRoaming, isDataRoaming;
    private MDMLocationData mdmLocationInfo;
    /**
     * Base64 form of the syslog contents, filled by setSysLog and decoded again for the GetSyslog
     * reply.
     */
    private String base64SysLog;
    private File sysLogFile;

    /**
     * Neither value is changed after this, not even by clear().
     */
    public MDMCommandAckTemplateBase(String mUDIDString, String requestType) {
        commandType = requestType;
        softToken = mUDIDString;
    }

    /**
     * Needs dictionary to exist already, so it only runs from generateStatusAckPayload. Request
     * types are matched exactly and case-sensitively, and a type not listed here adds nothing,
     * which leaves only CommandUUID and UDID.
     */
    private void addTypeResponse() {
        if (commandType.equals("DeviceLock")) {
            if (isLockDeviceSuccess) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
                // Only the DeviceLock success case also adds MessageResult.
                dictionary.put("MessageResult", new NSString("success"));
            } else {
                dictionary.put("Status", new NSString("error"));
            }
        } else if (commandType.equals("InstallProfile")) {
            if (isInstallProfileSuccess) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
            } else {
                // InstallProfile failure writes "Error" with a capital E, while most other
                // branches write lowercase "error".
                dictionary.put("Status", new NSString("Error"));
            }
        } else if (commandType.equals("ClearPasscode")) {
            if (isClearPassword) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
            } else {
                NSString boolStatus = new NSString("error");
                dictionary.put("Status", boolStatus);
            }

        } else if (commandType.equals("RemoveProfile")) {
            if (isRemoveProfileSuccess) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
            } else {
                NSString boolStatus = new NSString("error");
                dictionary.put("Status", boolStatus);
            }

        } else if (commandType.equals("DeviceInformation")) {
            // A non-null DeviceInfo is itself the success signal, and any such object yields
            // Acknowledged plus QueryResponses.
            if (deviceInfo != null) {
                NSString acknowledged = new NSString("Acknowledged");
                dictionary.put("Status", acknowledged);

                NSDictionary queryResponses = new NSDictionary();
                // The nested dictionary is attached before it is filled; the puts below still
                // reach it because the outer dictionary holds the same object.
                dictionary.put("QueryResponses", queryResponses);
                // Refreshes the device values before any field is read, so the reply reflects the
                // moment it is built.
                deviceInfo.updateData();
                queryResponses.put("AvailableDeviceCapacity", new NSNumber(
                        deviceInfo.AvailableDeviceCapacity));
                queryResponses.put("BatteryLevel", new NSNumber(
                        deviceInfo.BatteryLevel));
                queryResponses.put("DeviceCapacity", new NSNumber(
                        deviceInfo.DeviceCapacity));
                queryResponses.put("BuildVersion", new NSString(
                        deviceInfo.BuildVersion));
                queryResponses.put("DeviceName", new NSString(
                        deviceInfo.DeviceName));
                queryResponses.put("IMEI", new NSString(deviceInfo.IMEI));
                queryResponses.put("Model", new NSString(deviceInfo.Model));
                queryResponses
                        .put("ModelName", new NSString(deviceInfo.ModelName));
                queryResponses.put("ModemFirmwareVersion", new NSString(
                        deviceInfo.ModemFirmwareVersion));
                queryResponses.put("OSVersion", new NSString(deviceInfo.OSVersion));
                queryResponses.put("SerialNumber", new NSString(
                        deviceInfo.SerialNumber));
                // UDID comes from the constructor argument, not from deviceInfo.
                queryResponses.put("UDID", new NSString(softToken));
                queryResponses.put("BluetoothMAC", new NSString(
                        deviceInfo.BluetoothMAC));
                queryResponses
                        .put("WiFiMAC", new NSString(deviceInfo.WiFiMAC));
                queryResponses.put("SubscriberCarrierNetwork", new NSString(
                        deviceInfo.SubscriberCarrierNetwork));
                queryResponses.put("PhoneNumber", new NSString(
                        deviceInfo.PhoneNumber));
                queryResponses.put("ICCID", new NSString(deviceInfo.ICCID));
                queryResponses.put("IMSI", new NSString(deviceInfo.IMSI));

            } else {
                dictionary.put("Status", new NSString("error"));
            }
        } else if (commandType.equals("EraseDevice")) {
            // A successful wipe adds no Status key here; only a failed one writes "error".
            if (!isWipeData) {
                dictionary.put("Status", "error");
            }
        } else if (commandType.equals("InstallApplication")) {
            if (isInstallApplication) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
            } else {
                dictionary.put("Status", "error");
            }
        } else if (commandType.equals("RemoveApplication")) {
            if (isUnInstallApplication) {
                NSString boolStatus = new NSString("Acknowledged");
                dictionary.put("Status", boolStatus);
            } else {
                dictionary.put("Status", "error");
            }
        } else if (commandType.equals("InstalledApplicationList")) {
            // A null or empty list is reported as "error" with no InstalledApplicationList key.
            if (installAplication != null && installAplication.size() > 0) {
                NSString boolStatus = new NSString("Acknowledged");
                Log.d("info", "app size=" + installAplication.size());
                dictionary.put("Status", boolStatus);
                // Sized to the list so that the loop fills each index from 0 to size-1 exactly
                // once through setValue.
                NSArray installedApplicationList = new NSArray(
                        installAplication.size());
                dictionary.put("InstalledApplicationList",
                        installedApplicationList);
               
                for (int i = 0; i < installAplication.size(); i++) {
                    MDMDeviceManager.PackageInfoData pack = installAplication.get(i);

                    NSDictionary appInfoDic = new NSDictionary();
                    Log.d("infodata",
                            "info:" + i + ":" + pack.applicationName + ","
                                    + pack.packName + "," + pack.shortVersion
                                    + "," + pack.staticsize + ","
                                    + pack.totalsize + "," + pack.version + ","
                                    + pack.isSystem);
                    // The entry goes into the array before its keys are set; the array keeps the
                    // reference, so the puts below still appear in the output.
                    installedApplicationList.setValue(i, appInfoDic);
                    // Changes the caller's PackageInfoData as a side effect by clearing
                    // isSizeInvoke on each listed package.
                    pack.isSizeInvoke = false;
                    appInfoDic.put("BundleSize", new NSNumber(pack.staticsize));
                    appInfoDic
                            .put("DynamicSize", new NSNumber(pack.totalsize));
                    
                    // Null text fields are sent as "undefined", so each entry always carries
                    // Identifier, Name, ShortVersion and Version.
                    if (pack.packName != null) {
                        appInfoDic
                                .put("Identifier", new NSString(pack.packName));
                    } else {
                        appInfoDic.put("Identifier",
                                new NSString("undefined"));
                    }
                    if (pack.applicationName != null) {
                        appInfoDic.put("Name",
                                new NSString(pack.applicationName));
                    } else {
                        appInfoDic.put("Name", new NSString("undefined"));
                    }
                    if (pack.shortVersion != null) {
                        appInfoDic.put("ShortVersion",
                                new NSString(pack.shortVersion));
                    } else {
                        appInfoDic.put("ShortVersion",
                                new NSString("undefined"));
                    }
                    if (pack.version != null) {
                        appInfoDic
                                .put("Version", new NSString(pack.version));
                    } else {
                        appInfoDic.put("Version", new NSString("undefined"));
                    }
                    // isRemoveable is the inverse of isSystem and is stored as a plist boolean.
                    if (pack.isSystem) {
                        appInfoDic.put("isRemoveable", false);
                    } else {
                        appInfoDic.put("isRemoveable", true);
                    }

                }
            } else {
                dictionary.put("Status", "error");
            }
        } else if (commandType.equals("Settings")) {
            // Settings always acknowledges at the top level but reads both roaming strings, so
            // both setters must have run since the last clear().
            NSString boolStatus = new NSString("Acknowledged");
            dictionary.put("Status", boolStatus);

            // The array must be sized up front; setValue cannot grow it.
            int settingCount = (!isDataRoaming.equals("notset") ? 1 : 0)
                    + (!isVoiceRoaming.equals("notset") ? 1 : 0);
            // For example, data roaming "on" with voice "notset" gives a count of 1 and one entry
            // at index 0. Both set gives 2, with DataRoaming at 0 and VoiceRoaming at 1. Only
            // voice set puts VoiceRoaming at 0.
            NSArray settings = new NSArray(settingCount);
            dictionary.put("Settings", settings);
            if (!isDataRoaming.equals("notset")) {
                NSDictionary settingDic = new NSDictionary();
                settings.setValue(0, settingDic);
                settingDic.put("Item", new NSString("DataRoaming"));
                settingDic.put("Status", new NSString("Acknowledged"));
                if (!isVoiceRoaming.equals("notset")) {
                    NSDictionary settingDic2 = new NSDictionary();
                    settings.setValue(1, settingDic2);
                    settingDic2.put("Item", new NSString("VoiceRoaming"));
                    settingDic2.put("Status", new NSString("Acknowledged"));

                }
            } else {
                if (!isVoiceRoaming.equals("notset")) {
                    NSDictionary settingDic = new NSDictionary();
                    settings.setValue(0, settingDic);
                    settingDic.put("Item", new NSString("VoiceRoaming"));
                    settingDic.put("Status", new NSString("Acknowledged"));
                }
            }

        } else if (commandType.equals("Location")) {
            // Reads mdmLocationInfo directly, so setMDMLocationData must have been called before a
            // Location reply is built.
            NSDictionary locationInfo = new NSDictionary();
            // The "latitude" key holds latitude and longitude joined by a comma; for example, 31.2
            // and 121.5 give "31.2,121.5".
            String latitude = mdmLocationInfo.getLatitude() + ","
                    + mdmLocationInfo.getLongitude();
            // Appending "" turns a null address into the text "null" instead of failing.
            String location = mdmLocationInfo.getAddress() + "";
            String status = "Error";
            // Status is "Acknowledged" only when the location data reports success; otherwise it
            // stays "Error".
            if (mdmLocationInfo.getStatus()) {
                status = "Acknowledged";
            }
            locationInfo.put("latitude", latitude);
            locationInfo.put("location", location);
            dictionary.put("LocationInfo", locationInfo);
            dictionary.put("Status", status);
        } else if (commandType.equals("GetSyslog")) {
            try {
                // Decodes the Base64 text built in setSysLog back into the log bytes, which the
                // XML output then writes as a data element.
                NSData logData = new NSData(base64SysLog);
                dictionary.put("GetSyslog", logData);
                dictionary.put("Status", "Acknowledged");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void generateDefaultStatusAckPayLoad(String commandUUIDString) {
        // A new dictionary on each call means repeated replies never carry keys left over from an
        // earlier one.
        dictionary = new NSDictionary();
        NSString commandUUID = new NSString(commandUUIDString);
        dictionary.put("CommandUUID", commandUUID);
        NSString udidString = new NSString(softToken);
        dictionary.put("UDID", udidString);
    }

    public void clear() {
        isRemoveProfileSuccess = false;
        deviceInfo = null;
        dictionary = null;
        installAplication = null;
        isLockDeviceSuccess = false;
        isInstallApplication = false;
        isClearPassword = false;
        isInstallProfileSuccess = false;
        isWipeData = false;
        isUnInstallApplication = false;
        isVoiceRoaming = null;
        isDataRoaming = null;
        mdmLocationInfo = null;
        base64SysLog = null;
        // The file is deleted only if setSysLog recorded it after a successful encode; the
        // reference itself stays set.
        if (null != sysLogFile) {
            sysLogFile.delete();
        }
    }

    /**
     * Order matters here: the default step creates the dictionary and base keys that
     * addTypeResponse then writes into.
     */
    public String generateStatusAckPayload(String commandUUIDString) {
        generateDefaultStatusAckPayLoad(commandUUIDString);
        addTypeResponse();
        return dictionary.toXMLPropertyList();
    }

    public String getCommandType() {
        return commandType;
    }

    public void setClearPassword(boolean isClearPassword) {
        this.isClearPassword = isClearPassword;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setInstallAplication(List<MDMDeviceManager.PackageInfoData> installAplication) {
        this.installAplication = installAplication;
    }

    public void setInstallApplication(boolean isInstallApplication) {
        this.isInstallApplication = isInstallApplication;
    }

    public void setInstallProfile(boolean isInstallProfileSuccess) {
        this.isInstallProfileSuccess = isInstallProfileSuccess;
    }

    public void setIsDataRoaming(String isDataRoaming) {
        this.isDataRoaming = isDataRoaming;
    }

    public void setIsVoiceRoaming(String isVoiceRoaming) {
        this.isVoiceRoaming = isVoiceRoaming;
    }

    public void setLockDeviceSuccess(boolean isLockDeviceSuccess) {
        this.isLockDeviceSuccess = isLockDeviceSuccess;
    }

    public void setMDMLocationData(MDMLocationData location) {
        this.mdmLocationInfo = location;
    }

    public void setRemoveProfile(boolean isRemoveProfileSuccess) {
        this.isRemoveProfileSuccess = isRemoveProfileSuccess;
    }

    /**
     * Writes the same isInstallProfileSuccess flag as setInstallProfile, so whichever of the two
     * runs last decides the InstallProfile status.
     */
    public void setRequestPassword(boolean isInstallProfileSuccess) {
        this.isInstallProfileSuccess = isInstallProfileSuccess;
    }

    /**
     * Reads the whole file as UTF-8 text, turns it back into bytes and stores them as Base64 for
     * the GetSyslog reply.
     */
    public void setSysLog(File file) {
        try {
            InputStream inputStream;
            inputStream = new FileInputStream(file);

            try {
                // NO_WRAP keeps the Base64 on a single line with no newlines inserted.
                base64SysLog = Base64.encodeToString(InputStreamUtils
                        .InputStreamTOString(inputStream, "UTF-8").getBytes(),
                        Base64.NO_WRAP);
                // The file is recorded only after encoding succeeds, so after a failed read
                // clear() will not delete it.
                sysLogFile = file;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally releases the stream whether or not encoding threw.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e1) {
            // Catches a failure to open the file; in that case base64SysLog keeps its previous
            // value.
            e1.printStackTrace();
        }

    }

    public void setUnInstallApplication(boolean isUnInstallApplication) {
        this.isUnInstallApplication = isUnInstallApplication;
    }

    public void setWipeData(boolean isWipeData) {
        this.isWipeData = isWipeData;
    }
}
