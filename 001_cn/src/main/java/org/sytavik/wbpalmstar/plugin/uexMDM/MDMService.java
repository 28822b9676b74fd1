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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexMDM.command.MDMCommandAckTemplateBase;
import org.sytavik.wbpalmstar.plugin.uexMDM.samsung.knox.KNOXDeviceManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;

/**
 * The MDM service: does what the plug-in, the device-admin and KNOX receivers ask of it (by the intent's action) on a
 * worker thread, talks to the MDM server at the host set with setHost, and answers the plug-in by broadcasts that its
 * CallbackHandler turns into script callbacks. The server's own commands to the device are not served.
 */
public class MDMService extends Service {

    private static final String PREFIX = "org.sytavik.wbpalmstar.plugin.uexMDM.";
    private static final String PREFS = "mdm";
    /** The acknowledgements of the server's commands that are being carried out, by command id. */
    public static Map<String, MDMCommandAckTemplateBase> mapOfCommandAck = new HashMap<String, MDMCommandAckTemplateBase>();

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
            post(this, "/mdm/deviceAdminStatus", device().put("active", intent.getIntExtra("type", 1) == 0));
        } else if ("mdmKNOXDeviceManagerStatusChanged".equals(action)) {
            KNOXDeviceManager knox = KNOXDeviceManager.getmInstance(this);
            if ("success".equals(intent.getStringExtra("mdmKnoxStatus"))) {
                knox.removeLicenseErrorCode();
                knox.setSuccess(true);
            } else {
                knox.saveLicenseErrorCode(intent.getIntExtra("mdmKnoxErrorCode", -1));
            }
        } else {
            LogUtils.o("MDMService: the server's commands are not served here (" + action + ")");
        }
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
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enrolled", true).commit();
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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getHost(context) + path).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("data=" + Uri.encode(data.toString())).getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            try {
                return new JSONObject(InputStreamUtils.InputStreamTOString(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.oe("MDMService post " + path, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
