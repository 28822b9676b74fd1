package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMAuthenticatePayload;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMCommandAckTemplateBase;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMCommandTemplateBase;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMStatusPayload;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMTokenUpdatePayload;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMMobileConfig;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMPasswordConfigInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMRestrictions;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMWifiConfigInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.samsung.knox.KNOXDeviceManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;

/**
 * The MDM service: does what the plug-in, the device-admin and KNOX receivers ask of it (by the intent's action) on a
 * worker thread, talks to the MDM server at the host set with setHost, and answers the plug-in by broadcasts that its
 * CallbackHandler turns into script callbacks. A push ("mdmRequstcommand") starts the command exchange with the MDM
 * server: the device reports itself idle, carries out each command plist that comes back and answers it with its
 * acknowledgement, until the server has none left.
 */
public class MDMService extends Service {

    private static final String PREFIX = "org.sytavik.wbpalmstar.plugin.uexMDM.";
    private static final String PREFS = "mdm";
    private static final String PLIST = "application/xml";
    /** The acknowledgements of the server's commands that are being carried out, by command id. */
    public static Map<String, MDMCommandAckTemplateBase> mapOfCommandAck = new ConcurrentHashMap<String, MDMCommandAckTemplateBase>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        new Thread("mdm-" + intent.getAction()) {
            @Override
            public void run() {
                try {
                    handle(intent);
                } catch (Exception e) {
                    LogUtils.oe("MDMService " + intent.getAction(), e);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) throws Exception {
        String action = intent.getAction();
        LogUtils.o("MDMService " + action);
        if ("mdmLogin".equals(action)) {
            login(intent);
        } else if ("mdmInit".equals(action)) {
            setHost(intent.getStringArrayExtra("params"));
        } else if ("mdmGetHost".equals(action)) {
            JSONObject msg = new JSONObject().put("host", getHost(this));
            broadcast("getHost", "msg", msg.toString());
        } else if ("mdmCheckIsNeedVerifyCode".equals(action)) {
            JSONObject answer = post(this, "/mdm/checkIsNeedVerifyCode", device().put("appId", intent.getStringExtra("appId")));
            broadcast("checkIsNeedVerifyCode", "isRestricted", answer == null ? "2" : answer.optString("data"));
        } else if ("mdmCheckVerifyCode".equals(action)) {
            JSONObject answer = post(this, "/mdm/checkVerifyCode", device().put("verifyCode", intent.getStringExtra("verifyCode")));
            broadcast("checkVerifyCode", "isSuccess", answer == null ? "0" : answer.optString("data"));
        } else if ("mdmIsRestrictMEM".equals(action)) {
            JSONObject answer = post(this, "/mdm/isRestrictMEM", device().put("appId", intent.getStringExtra("appId")));
            broadcast("isRestrictMEM", "isRestricted", answer == null ? "0" : answer.optString("data"));
        } else if ("mdmEventTirgger".equals(action)) {
            JSONObject answer = post(this, "/mdm/eventFence", device().put("eventName", intent.getStringExtra("eventName"))
                    .put("type", intent.getStringExtra("type")));
            Intent reply = new Intent(PREFIX + "eventTirgger").setPackage(getPackageName());
            reply.putExtra("opId", intent.getStringExtra("opId"));
            reply.putExtra("isSuccess", answer != null && answer.optInt("code", -1) == 0 ? "1" : "0");
            sendBroadcast(reply);
        } else if ("mdmReportNetworkTraffic".equals(action)) {
            int uid = Process.myUid();
            post(this, "/mdm/reportNetworkTraffic", device().put("rxBytes", Math.max(0, TrafficStats.getUidRxBytes(uid)))
                    .put("txBytes", Math.max(0, TrafficStats.getUidTxBytes(uid))));
        } else if ("mdmBackupContacts".equals(action)) {
            boolean ok = ContactsMgr.getInstance(this).backupContacts();
            broadcast("cbBackupContacts", "isSuccess", ok ? "1" : "0");
        } else if ("mdmRestoreContacts".equals(action)) {
            boolean ok = ContactsMgr.getInstance(this).restoreContacts();
            broadcast("cbRestoreContacts", "isSuccess", ok ? "1" : "0");
        } else if ("mdmDeviceManagerStatusChanged".equals(action)) {
            boolean active = intent.getIntExtra("type", 1) == 0;
            post(this, "/mdm/deviceAdminStatus", device().put("active", active));
            // a device enrolled by an MDM profile checks out when its administration is turned off, and in again
            String topic = getSharedPreferences(PREFS, MODE_PRIVATE).getString("topic", null);
            if (topic != null) {
                send(mdmUrl("checkInUrl"), "PUT", PLIST, active ? MDMTokenUpdatePayload.generateReActiveTokenPayload(topic, udid())
                        : MDMTokenUpdatePayload.generateCheckOutTokenPayload(topic, udid()));
            }
        } else if ("mdmRequstcommand".equals(action)) {
            exchange(MDMStatusPayload.generatetatusIdlePayload(udid()));
        } else if ("mdmAckcommand".equals(action)) {
            // a command that the device finished later (an app installed or removed): its acknowledgement goes on
            String commandUUID = intent.getStringExtra("commandUUID");
            MDMCommandAckTemplateBase ack = mapOfCommandAck.remove(commandUUID);
            if (ack != null) {
                String report = ack.generateStatusAckPayload(commandUUID);
                ack.clear();
                exchange(report);
            }
        } else if ("mdmKNOXDeviceManagerStatusChanged".equals(action)) {
            KNOXDeviceManager knox = KNOXDeviceManager.getmInstance(this);
            if ("success".equals(intent.getStringExtra("mdmKnoxStatus"))) {
                knox.removeLicenseErrorCode();
                knox.setSuccess(true);
            } else {
                knox.saveLicenseErrorCode(intent.getIntExtra("mdmKnoxErrorCode", -1));
            }
        }
    }

    /**
     * Sends the report (a status or an acknowledgement) to the MDM server and carries out each command that it answers
     * with, answering that with its acknowledgement, until the server answers none; a command whose outcome comes later
     * ends the exchange here, and its acknowledgement goes on with "mdmAckcommand".
     */
    private void exchange(String report) throws Exception {
        MDMCommandTemplateBase command = new MDMCommandTemplateBase();
        String answer = send(mdmUrl("serverUrl"), "PUT", PLIST, report);
        while (!TextUtils.isEmpty(answer)) {
            if (!command.parseCommandTemplate(answer)) {
                // a command that can't be read gets no acknowledgement: the device reports itself idle again
                answer = send(mdmUrl("serverUrl"), "PUT", PLIST, MDMStatusPayload.generatetatusIdlePayload(udid()));
                continue;
            }
            String commandUUID = command.getCommandUUIDString();
            MDMCommandAckTemplateBase ack = new MDMCommandAckTemplateBase(udid(), command.getRequestTypeString());
            mapOfCommandAck.put(commandUUID, ack);
            boolean done = true;
            try {
                done = carryOut(command, ack);
            } catch (Exception e) {
                LogUtils.oe("MDMService " + command.getRequestTypeString(), e);
            }
            if (!done) {
                return;
            }
            mapOfCommandAck.remove(commandUUID);
            answer = send(mdmUrl("serverUrl"), "PUT", PLIST, ack.generateStatusAckPayload(commandUUID));
            ack.clear();
            command.clear();
        }
    }

    /** Carries the command out through the device manager and sets its outcome on the acknowledgement; false where the outcome comes later. */
    private boolean carryOut(MDMCommandTemplateBase command, MDMCommandAckTemplateBase ack) throws Exception {
        MDMDeviceManager manager = MDMDeviceManager.getInstance(this);
        String type = command.getRequestTypeString();
        NSDictionary body = command.getCommandDictionary();
        if ("DeviceLock".equals(type)) {
            ack.setLockDeviceSuccess(manager.lockScreen());
        } else if ("InstallProfile".equals(type)) {
            ack.setInstallProfile(installProfile(((NSData) body.get("Payload")).bytes(), command.getCommandUUIDString()));
        } else if ("RemoveProfile".equals(type)) {
            restrict(new MDMRestrictions());
            ack.setRemoveProfile(manager.removePasswordConfig());
        } else if ("ClearPasscode".equals(type)) {
            ack.setClearPassword(manager.clearPassCode());
        } else if ("DeviceInformation".equals(type)) {
            ack.setDeviceInfo(manager.getDeviceInfo());
        } else if ("EraseDevice".equals(type)) {
            ack.setWipeData(manager.wipeData());
        } else if ("InstallApplication".equals(type)) {
            // ManifestURL: where the app's package is
            manager.install(download(body.get("ManifestURL").toString()), command.getCommandUUIDString());
            return false;
        } else if ("RemoveApplication".equals(type)) {
            manager.uninstall(command.getIdentifier(), command.getCommandUUIDString());
            return false;
        } else if ("InstalledApplicationList".equals(type)) {
            ack.setInstallAplication(manager.getAllInstallApplication());
        } else if ("Settings".equals(type)) {
            ack.setIsDataRoaming("notset");
            ack.setIsVoiceRoaming("notset");
            for (NSObject item : ((NSArray) body.get("Settings")).getArray()) {
                NSDictionary setting = (NSDictionary) item;
                String enabled = String.valueOf(setting.get("Enabled"));
                String name = String.valueOf(setting.get("Item"));
                if ("DataRoaming".equals(name)) {
                    manager.setDateRoaming("true".equals(enabled));
                    ack.setIsDataRoaming(enabled);
                } else if ("VoiceRoaming".equals(name)) {
                    manager.setVoiceRoaming("true".equals(enabled));
                    ack.setIsVoiceRoaming(enabled);
                }
            }
        } else if ("Location".equals(type)) {
            ack.setMDMLocationData(MDMLocationService.lastLocation(this));
        } else if ("GetSyslog".equals(type)) {
            ack.setSysLog(manager.outputLogcatInfo(this));
        }
        return true;
    }

    /**
     * A configuration profile (a plist of payloads by PayloadType): its password policy, restrictions and Wi-Fi
     * networks go to the device; an MDM payload enrols the device with the server it names. False where it can't be
     * read or a payload fails.
     */
    private boolean installProfile(byte[] profile, String commandUUID) {
        MDMDeviceManager manager = MDMDeviceManager.getInstance(this);
        try {
            NSArray payloads = (NSArray) ((NSDictionary) PropertyListParser.parse(profile)).get("PayloadContent");
            for (NSObject item : payloads.getArray()) {
                NSDictionary payload = (NSDictionary) item;
                String type = payload.get("PayloadType").toString();
                if ("com.apple.mobiledevice.passwordpolicy".equals(type)) {
                    manager.setPasswordConfig(MDMPasswordConfigInfo.createMDMPasswordConfigInfo(payload), commandUUID);
                } else if ("com.apple.applicationaccess".equals(type)) {
                    restrict(MDMRestrictions.createMDMRestrictions(payload));
                } else if ("com.apple.wifi.managed".equals(type)) {
                    addWifi(MDMWifiConfigInfoFactory.createMDMWifiConfigInfo(payload));
                } else if ("com.apple.mdm".equals(type)) {
                    enrol(MDMMobileConfig.parseMobileConfigProfile(new ByteArrayInputStream(profile)));
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.oe("MDMService InstallProfile", e);
            return false;
        }
    }

    /** Applies the restrictions to the device (a new MDMRestrictions allows everything again). */
    private void restrict(MDMRestrictions allow) {
        MDMDeviceManager manager = MDMDeviceManager.getInstance(this);
        manager.setWifiEnable(allow.allowWifi);
        manager.setCameraEnable(allow.allowCamera);
        manager.setPositionEnable(allow.allowPosition);
        manager.setCallPhoneEnable(allow.allowPhone);
        manager.setClipboardEnabled(allow.allowClipboard);
        manager.setSdCardEnable(allow.allowSdCard);
        manager.setVideoRecordEnable(allow.allowRecVideo);
        manager.setScreenCaptureEnable(allow.allowScreenShots);
        manager.setAppInsAndUninsEnable(allow.allowSilentAppInsAndUnins);
        manager.setNFCEnable(allow.allowEnableNFC);
        manager.setHomeKeyEnable(allow.allowHomeKey);
        manager.setMockLocationEnable(allow.allowMockPostion);
        manager.setUsbDebuggingEnabled(allow.allowDebugUSB);
        manager.setDeveloperModeEnable(allow.allowDeveloperOption);
        manager.setUsbHostStorageEnable(allow.allowEnableOTG);
        manager.setAudioRecordEnable(allow.allowRecord);
        manager.setBluetoothEnable(allow.allowBlueTooth);
        manager.setAllMessageEnable(allow.allowMessage);
    }

    /** A Wi-Fi payload: a network to join, or one for the white or black list, or all Wi-Fi restricted. */
    private void addWifi(MDMWifiConfigInfo wifi) {
        if (wifi == null) {
            throw new IllegalArgumentException("the Wi-Fi payload can't be read");
        }
        MDMWifiManager wifis = MDMWifiManager.getInstance(this);
        String ssid = wifi.getWifiConfig().SSID;
        if (wifi.isWhitelist() == MDMWifiConfigInfo.CONFIGINFO_RESTRICTALL) {
            wifis.setRestrictAllWifi(true);
        } else if (wifi.isWhitelist() == MDMWifiConfigInfo.CONFIGINFO_WHITE_LIST) {
            HashMap<String, String> list = wifis.loadWifiWhiteList();
            list.put(ssid, ssid);
            wifis.saveWifiWhiteList(list);
            wifis.addOrUpdateSSID(wifi);
        } else if (wifi.isWhitelist() == MDMWifiConfigInfo.CONFIGINFO_BLACK_LIST) {
            HashMap<String, String> list = wifis.loadWifiBlackList();
            list.put(ssid, ssid);
            wifis.saveWifiBlackList(list);
            wifis.restrictCurrentWifi();
        } else {
            wifis.addOrUpdateSSID(wifi);
        }
    }

    /** An MDM payload: the device reports to the server it names from now on and checks in there (Authenticate, then TokenUpdate). */
    private void enrol(MDMMobileConfig mdm) throws Exception {
        if (mdm == null || mdm.serverUrl == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("serverUrl", mdm.serverUrl).putString("checkInUrl", mdm.checkInUrl)
                .putString("topic", mdm.topic).commit();
        // the push reaches the device by its device token: that is its push token and the push's magic
        String udid = udid();
        String token = Base64.encodeToString(udid.getBytes("UTF-8"), Base64.NO_WRAP);
        send(mdm.checkInUrl, "PUT", PLIST, MDMAuthenticatePayload.generateAuthenticatePayload(mdm.topic, udid, token));
        send(mdm.checkInUrl, "PUT", PLIST, MDMTokenUpdatePayload.generateTokenPayload(udid, token, mdm.topic, udid, "",
                prefs.getString("appId", "")));
    }

    /** The app's package fetched into the cache folder. */
    private File download(String url) throws Exception {
        File file = new File(getCacheDir(), "mdm-install.apk");
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    /** The device's id with the MDM server (UDID): its device token, by which the push reaches it. */
    private String udid() {
        return MDMDeviceManager.getInstance(this).getDeviceToken();
    }

    /** The MDM server's URL ("serverUrl" or "checkInUrl"): the one an MDM profile named, else the host's /mdm/server. */
    private String mdmUrl(String name) {
        String url = getSharedPreferences(PREFS, MODE_PRIVATE).getString(name, null);
        return url != null ? url : getHost(this) + "/mdm/server";
    }

    /** Enrols the device with the MDM server; a device the server refuses is told to leave the app. */
    private void login(Intent intent) throws JSONException {
        JSONObject data = device().put("appId", intent.getStringExtra("appId"))
                .put("appKey", intent.getStringExtra("appKey"));
        JSONObject answer = post(this, "/mdm/login", data);
        if (answer == null) {
            return;
        }
        if (answer.optInt("code", -1) != 0) {
            broadcast("exit", "msg", answer.optString("msg"));
            return;
        }
        JSONObject info = answer.optJSONObject("data");
        String license = info == null ? "" : info.optString("knoxLicense");
        KNOXDeviceManager knox = KNOXDeviceManager.getmInstance(this);
        if (!TextUtils.isEmpty(license) && knox.checkLicense(license)) {
            knox.saveLicense(license);
            knox.setRegister(license);
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enrolled", true)
                .putString("appId", intent.getStringExtra("appId")).commit();
        broadcast("cbLogin", null, null);
    }

    /** setHost's params: the host, or JSON {"host": ...}. */
    private void setHost(String[] params) throws JSONException {
        String host = params != null && params.length > 0 ? params[0] : null;
        if (host != null && host.trim().startsWith("{")) {
            host = new JSONObject(host).optString("host");
        }
        JSONObject msg = new JSONObject();
        if (TextUtils.isEmpty(host) || Uri.parse(host).getHost() == null) {
            msg.put("status", "fail").put("host", getHost(this));
        } else {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("host", host).commit();
            msg.put("status", "ok").put("host", host);
        }
        broadcast("init", "msg", msg.toString());
    }

    /** The MDM server's host: the one set with setHost, else the app's setting mdm_host. */
    public static String getHost(Context context) {
        String host = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("host", null);
        return host != null ? host : EUExUtil.getString("mdm_host");
    }

    private JSONObject device() throws JSONException {
        return device(this);
    }

    /** What each report tells of the device. */
    static JSONObject device(Context context) throws JSONException {
        MDMDeviceManager manager = MDMDeviceManager.getInstance(context);
        return new JSONObject().put("deviceToken", manager.getDeviceToken()).put("model", Build.MODEL)
                .put("osVersion", Build.VERSION.RELEASE);
    }

    private void broadcast(String what, String extra, String value) {
        Intent intent = new Intent(PREFIX + what).setPackage(getPackageName());
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        sendBroadcast(intent);
    }

    /** Posts the JSON as the form field "data"; the server's answer {code, msg, data}, or null where there is none. */
    static JSONObject post(Context context, String path, JSONObject data) {
        String answer = send(getHost(context) + path, "POST", "application/x-www-form-urlencoded",
                "data=" + Uri.encode(data.toString()));
        try {
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException e) {
            LogUtils.oe("MDMService post " + path, e);
            return null;
        }
    }

    /** Sends the body; the server's answer, or null where there is none. */
    private static String send(String url, String method, String type, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            try {
                return InputStreamUtils.InputStreamTOString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.oe("MDMService " + method + " " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
