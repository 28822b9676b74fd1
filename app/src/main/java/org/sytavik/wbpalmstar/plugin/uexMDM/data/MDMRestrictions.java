/*
 * Models device restrictions as boolean flags and keeps single restriction states in a private
 * SharedPreferences file. createMDMRestrictions turns a property-list dictionary into a fresh
 * in-memory object without touching storage. setMDMRestrictions and the two getters read and write
 * single keys directly. Every flag and every stored lookup defaults to true, so a missing entry
 * means allowed. getMultipleMDMRestriction combines three prefixed keys for one name, so those
 * entries must be written through setMDMRestrictions with the prefix already attached.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;

import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class MDMRestrictions {

    /**
     * Name of the preferences file shared by the setter and the getters; changing it hides every
     * value stored under the old name.
     */
    public static final String MDM_RESTRICTION = "MDMRestrctions";
    public static final String MDM_RESTRICTION_KEY_CAMERA = "Camera";
    public static final String MDM_RESTRICTION_KEY_WIFI = "Wifi";
    public static final String MDM_RESTRICTION_KEY_BlueTooth = "BlueTooth";
    /**
     * getMultipleMDMRestriction puts each of these three prefixes in front of a key to form three
     * separate stored entries.
     */
    public static final String MDM_RESTRICTION_GEO = "MDMRestrctions_Geo_";
    public static final String MDM_RESTRICTION_SAMSUNG = "MDMRestrctions_Samsung_";
    public static final String MDM_RESTRICTION_EVENTTIRGGER = "MDMRestrctions_Eventtirgger_";

    /**
     * All flags start true, so a dictionary that omits a key leaves that capability allowed.
     */
    public boolean allowWifi = true;
    public boolean allowCamera = true;
    public boolean allowPosition = true;
    public boolean allowPhone = true;
    public boolean allowClipboard = true;
    /**
     * Whether use of the SD card is allowed
     */
    public boolean allowSdCard = true;

    /**
     * Whether recording the screen is allowed
     */
    public boolean allowRecVideo = true;

    public boolean allowScreenShots = true;

    public boolean allowSilentAppInsAndUnins = true;

    public boolean allowSpecifiedApp = true;

    public boolean allowEnableNFC = true;

    public boolean allowHomeKey = true;

    public boolean allowMockPostion = true;

    public boolean allowDebugUSB = true;

    public boolean allowDeveloperOption = true;

    public boolean allowEnableOTG = true;

    public boolean allowRecord = true;

    public boolean allowBlueTooth = true;

    public boolean allowMessage = true;

    public MDMRestrictions() {
        super();
    }

    /**
     * createMDMRestrictions
     *
     * @param res Restrictions information
     * @return MDMRestrictions
     */
    public static MDMRestrictions createMDMRestrictions(NSDictionary res) {
        // Taken before the try so the catch block can log the whole input. A null dictionary
        // throws here, outside the handler.
        String restrictionsStr = res.toString();
        MDMRestrictions restrictions = new MDMRestrictions();
        try {
            if (res.containsKey("allowCamera")) {
                // Only the exact string "true" allows; "false", "TRUE", "1" or "yes" all turn the
                // flag off.
                restrictions.allowCamera = "true".equals(res
                        .get("allowCamera").toString());
            }
            if (res.containsKey("allowWifi")) {
                restrictions.allowWifi = "true".equals(res.get("allowWifi")
                        .toString());
            }
            if (res.containsKey("allowPosition")) {
                restrictions.allowPosition = "true".equals(res
                        .get("allowPosition").toString());
            }
            if (res.containsKey("allowPhone")) {
                restrictions.allowPhone = "true".equals(res.get("allowPhone")
                        .toString());
            }
            if (res.containsKey("allowClipboard")) {
                restrictions.allowClipboard = "true".equals(res.get(
                        "allowClipboard").toString());
            }

            if (res.containsKey("allowSdCard")) {
                restrictions.allowSdCard = "true".equals(res.get("allowSdCard")
                        .toString());
            }

            if (res.containsKey("allowRecVideo")) {
                restrictions.allowRecVideo = "true".equals(res.get(
                        "allowRecVideo").toString());
            }
            if (res.containsKey("allowScreenShots")) {
                restrictions.allowScreenShots = "true".equals(res.get(
                        "allowScreenShots").toString());
            }

            if (res.containsKey("allowSilentAppInsAndUnins")) {
                restrictions.allowSilentAppInsAndUnins = "true".equals(res.get(
                        "allowSilentAppInsAndUnins").toString());
            }

            if (res.containsKey("allowSpecifiedApp")) {
                restrictions.allowSpecifiedApp = "true".equals(res.get(
                        "allowSpecifiedApp").toString());
            }

            if (res.containsKey("allowEnableNFC")) {
                restrictions.allowEnableNFC = "true".equals(res.get(
                        "allowEnableNFC").toString());
            }

            if (res.containsKey("allowHomeKey")) {
                restrictions.allowHomeKey = "true".equals(res.get(
                        "allowHomeKey").toString());
            }

            if (res.containsKey("allowMockPostion")) {
                restrictions.allowMockPostion = "true".equals(res.get(
                        "allowMockPostion").toString());
            }

            if (res.containsKey("allowDebugUSB")) {
                restrictions.allowDebugUSB = "true".equals(res.get(
                        "allowDebugUSB").toString());
            }

            if (res.containsKey("allowDeveloperOption")) {
                restrictions.allowDeveloperOption = "true".equals(res.get(
                        "allowDeveloperOption").toString());
            }

            if (res.containsKey("allowEnableOTG")) {
                restrictions.allowEnableOTG = "true".equals(res.get(
                        "allowEnableOTG").toString());
            }

            if (res.containsKey("allowRecord")) {
                restrictions.allowRecord = "true".equals(res.get(
                        "allowRecord").toString());
            }

            if (res.containsKey("allowBlueTooth")) {
                restrictions.allowBlueTooth = "true".equals(res.get(
                        "allowBlueTooth").toString());
            }

            if (res.containsKey("allowMessage")) {
                restrictions.allowMessage = "true".equals(res.get(
                        "allowMessage").toString());
            }
        } catch (Exception e) {
            // If a value is null or fails to convert, the flags already read keep their parsed
            // values, the rest stay true, and the partly filled object is still returned.
            LogUtils.oe("createMDMRestrictions", e);
            LogUtils.o("restrictionsStr: " + restrictionsStr);
            e.printStackTrace();
        }
        return restrictions;
    }

    /**
     * getMDMRestrictions, Obtain the restriction information
     *
     * @return isRestrictions，default value：true
     */
    public static boolean getMDMRestrictions(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(MDM_RESTRICTION,
                Context.MODE_PRIVATE);
        // Values are looked up by the exact key string, so the key must match what was given to
        // setMDMRestrictions.
        return sp.getBoolean(key, true);
    }

    /**
     * getMDMRestrictions,Obtain a collection of restriction information Eg:
     * Obtain information about the geo-related restrictions
     *
     * @return isRestrictions，default value：true
     */
    public static boolean getMultipleMDMRestriction(String key,
                                                    Context context) {
        // Example with key Camera: this reads MDMRestrctions_Geo_Camera,
        // MDMRestrctions_Samsung_Camera and MDMRestrctions_Eventtirgger_Camera. One stored false
        // makes the result false and skips the remaining reads, while three keys that were never
        // stored give true.
        boolean isOk = getMDMRestrictions(MDM_RESTRICTION_GEO + key, context)
                && getMDMRestrictions(MDM_RESTRICTION_SAMSUNG + key, context)
                && getMDMRestrictions(MDM_RESTRICTION_EVENTTIRGGER + key,
                context);
        return isOk;
    }

    /**
     * setMDMRestrictions, save the information about restrictions
     */
    public static void setMDMRestrictions(String key, boolean isRes,
                                          Context context) {
        SharedPreferences sp = context.getSharedPreferences(MDM_RESTRICTION,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        // The key is stored as given, with no prefix added.
        et.putBoolean(key, isRes);
        // commit writes synchronously, so a getter called right after sees the new value; its
        // boolean success result is not checked.
        et.commit();
    }

}
