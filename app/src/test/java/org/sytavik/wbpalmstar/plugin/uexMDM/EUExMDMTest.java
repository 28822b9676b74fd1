/*
 * Runs the uexMDM plug-in's jobs as page script would, through the engine window, and checks the
 * callbacks the page gets and what reaches the server the base class provides. Robolectric only
 * records service starts, so the helpers repeatedly build each recorded service, idle the main
 * looper and poll, for up to 3000 rounds of 10 ms, until the expected callback, report or messages
 * appear. setUp clears the plug-in's singletons, starts a window and points the plug-in at the
 * server, so every test begins with its host set. The seen counter keeps callback from matching
 * the same script twice.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.wbpalmstar.engine.LoadingActivity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.google.gson.JsonObject;

import cn.rongcloud.rce.WithStandInServer;
import standin.server.EmmApi;

/** The MDM plug-in's jobs as page script runs them through the host and its service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EUExMDMTest extends WithStandInServer {

    /**
     * The engine window that page script runs in. One test replaces it with a window for another
     * app id.
     */
    private LoadingActivity page;
    private Application app;
    /**
     * The index of the first script that callback has not yet searched. It moves past each match.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        // the plug-in's singletons keep the first context: each test's app starts without them, as a new process would
        for (Class<?> type : new Class<?>[] {MDMDeviceManager.class, ContactsMgr.class}) {
            // Any static field whose type is the class itself is cleared, whatever its name.
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // The first null is the receiver, which a static field ignores.
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        page = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // setHost is answered here, so every test starts after its callback has been consumed.
        call("setHost", server.baseUrl());
        assertEquals("ok", new JSONObject(callback("cbSetHost")).getString("status"));
    }

    @After
    public void letTheServicesWorkersEnd() throws InterruptedException {
        // Each thread named with the mdm- prefix gets up to 30 seconds to end, so that one test's
        // background work does not run into the next.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().startsWith("mdm-")) worker.join(30000);
        }
    }

    private void call(String method, String... params) throws Exception {
        page.callPlugin("uexMDM", method, params);
    }

    /** Runs the services the plug-in started, as Android would. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Intent intent;
        // Every recorded start is drained, and a start recorded during startCommand is picked up
        // in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new service instance, then runs onCreate and onStartCommand
            // once, with flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs services and the main looper until the page gets the named callback; gives its arguments. */
    private String callback(String name) throws Exception {
        String head = "uexMDM." + name + "(";
        // 3000 rounds with a 10 ms sleep wait at least 30 seconds before the AssertionError.
        for (int i = 0; i < 3000; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = page.getBrowserView().getScripts();
            // The search begins at seen, so only scripts after the last match are looked at.
            for (int j = seen; j < scripts.size(); j++) {
                int at = scripts.get(j).indexOf(head);
                if (at >= 0) {
                    seen = j + 1;
                    // The arguments are the text between the callback's opening parenthesis and
                    // the last ');}'. For example, a script holding uexMDM.cbLogin(0,0,'');} gives
                    // 0,0,''.
                    return scripts.get(j).substring(at + head.length(), scripts.get(j).lastIndexOf(");}"));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + name + " in " + page.getBrowserView().getScripts());
    }

    @Test
    public void enrolsTheDeviceAndKeepsTheHost() throws Exception {
        call("getHost");
        assertEquals(server.baseUrl(), new JSONObject(callback("cbGetHost")).getString("host"));
        call("login");
        assertEquals("0,0,''", callback("cbLogin"));
        call("eventFence", "7", "enterOffice", "1");
        // The first value, 7, is the id passed in. '1' is the answer for this enrolled device,
        // against '0' for the device that has not enrolled in
        // aFenceEventOfADeviceNotEnrolledIsRefused.
        assertEquals("7,0,'1'", callback("cbEventFence"));
    }

    /** The server's record of the device's report of that kind, once it has come. */
    private JsonObject report(String kind) throws Exception {
        // all is the server's list of reports, read under the list's own monitor because it can be
        // appended from other threads.
        List<JsonObject> reports = server.state().part(EmmApi.Reports.class, EmmApi.Reports::new).all;
        for (int i = 0; i < 3000; i++) {
            runServices();
            synchronized (reports) {
                for (JsonObject report : reports) {
                    // The first report whose kind field matches is returned.
                    if (kind.equals(report.get("kind").getAsString())) {
                        return report;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + kind + " report");
    }

    @Test
    public void reportsTheTrafficAndTheLocationOfAnEnrolledDevice() throws Exception {
        call("login");
        callback("cbLogin");
        call("reportNetworkTraffic");
        assertTrue(report("networkTraffic").has("rxBytes"));

        // The permission, an enabled GPS provider and a simulated fix are all set before
        // reportLocation is called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.66);
        here.setLongitude(104.06);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        call("reportLocation");
        JsonObject location = report("location");
        assertTrue(location.get("status").getAsBoolean());
        assertEquals(30.66, location.get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void tellsAnAppUnderMemoryRestrictionSo() throws Exception {
        // A window started with another app id. seen goes back to 0 because the new window's
        // script list starts empty.
        page = Robolectric.buildActivity(LoadingActivity.class, new Intent(app, LoadingActivity.class)
                .putExtra(LoadingActivity.EXTRA_APP_ID, "cn.com.scal.portal.games")).setup().get();
        seen = 0;
        call("restrictMEM");
        assertEquals("0,2,'1'", callback("cbRestrictMEM"));
    }

    @Test
    public void enrolsADeviceWhoseUserKeepsThePhoneStateToHimself() throws Exception {
        // the user declined the phone-state permission
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        call("login");
        assertEquals("0,0,''", callback("cbLogin"));
    }

    @Test
    public void reportsAnLteConnectionAsAMobileOne() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // This is checked directly on the device manager, without page script: an LTE mobile
        // connection must give F_JV_CONNECT_3G.
        assertEquals(MDMDeviceManager.F_JV_CONNECT_3G, MDMDeviceManager.getInstance(app).getNetworkStatus());
    }

    @Test
    public void aFenceEventOfADeviceNotEnrolledIsRefused() throws Exception {
        // another device than the one the other tests enrol
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // There is no login in this test, so the server has no record of this device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000008");
        call("eventFence", "8", "enterOffice", "1");
        assertEquals("8,0,'0'", callback("cbEventFence"));
    }

    @Test
    public void givesTheDeviceIdentifier() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        call("getDeviceIdentifier");
        assertEquals("0,0,'860000000000001'", callback("cbGetDeviceIdentifier"));
    }

    @Test
    public void asksForTheVerificationCodeUntilTheRightOneIsGiven() throws Exception {
        call("checkIsNeedVerifyCode");
        Intent screen = null;
        // Polls until the service has started an activity. The first activity started is the one
        // checked.
        for (int i = 0; i < 3000 && screen == null; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            screen = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(5, screen.getIntExtra("action", 0));
        // The code goes straight to the service, without the screen, using the mdmCheckVerifyCode
        // action and the verifyCode extra.
        Intent check = new Intent("mdmCheckVerifyCode").setClass(app, MDMService.class).putExtra("verifyCode", "2468");
        Robolectric.buildService(MDMService.class, check).create().startCommand(0, 1);
        assertEquals("0,2,'1'", callback("cbCheckIsNeedVerifyCode"));
        call("checkIsNeedVerifyCode");
        // Once the right code has been given, a second check answers '0'.
        assertEquals("0,2,'0'", callback("cbCheckIsNeedVerifyCode"));
    }

    @Test
    public void backsUpAndRestoresTheContacts() throws Exception {
        Cursor data = backedUpAndRestored("Li Na", "phone", "13800000000");
        assertTrue(data.moveToFirst());
        assertEquals("13800000000", data.getString(0));
        data.close();
    }

    @Test
    public void restoresEachNumberOfAContactKeptOnThePhoneAlone() throws Exception {
        // a contact of no account, with a mobile and an office number
        Cursor data = backedUpAndRestored("Wang Fang", null, "13900000001", "02885000000");
        assertEquals(2, data.getCount());
        assertTrue(data.moveToFirst());
        assertEquals("02885000000", data.getString(0));
        data.close();
    }

    /** Backs up a contact with these numbers, deletes its numbers, restores; the numbers then on the phone. */
    private Cursor backedUpAndRestored(String name, String account, String... numbers) throws Exception {
        // The provider is set up again for each test, so each backup starts from an empty store.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The provider appends the new row id to the URI, and it is read back as the last path
        // segment.
        long contactId = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        ContentValues raw = new ContentValues();
        raw.put("contact_id", contactId);
        // account_name is left null when no account is given, as for a contact kept on the phone
        // alone.
        if (account != null) {
            raw.put("account_name", account);
        }
        long rawId = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("raw_contact_id", rawId);
            phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
            phone.put("data1", number);
            resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        }

        call("backupContacts");
        assertEquals("0,2,'1'", callback("cbBackupContacts"));
        // Only the data rows are deleted. The contacts and raw_contacts rows stay in place for the
        // restore.
        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);

        call("restoreContacts");
        assertEquals("0,2,'1'", callback("cbRestoreContacts"));
        // Sorting by data1 as text gives the tests a known order. The caller closes the cursor.
        return resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"}, null, null, "data1");
    }

    @Test
    public void exitsTheAppWithTheMessage() throws Exception {
        call("exitApp", "Your device left the company's management.");
        // The intent's action extra must be 4. Building MDMServiceActivity from that intent then
        // shows the alert.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(4, exit.getIntExtra("action", 0));
        Robolectric.buildActivity(MDMServiceActivity.class, exit).setup();
        assertEquals("Your device left the company's management.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static NSDictionary dict(Object... pairs) {
        NSDictionary dict = new NSDictionary();
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys and values alternate, so the count must be even and every key a String.
            dict.put((String) pairs[i], pairs[i + 1]);
        }
        return dict;
    }

    @Test
    public void carriesOutTheServersCommandsOnThePushAndAcknowledgesThem() throws Exception {
        call("login");
        callback("cbLogin");
        // the user made the app a device administrator in the system's settings
        DevicePolicyManager policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(policies).setActiveAdmin(admin);
        String url = server.baseUrl() + "/mdm/server";
        NSDictionary profile = dict("PayloadContent", new NSArray(
                dict("PayloadType", "com.apple.mobiledevice.passwordpolicy", "requireAlphanumeric", true, "minLength", 6),
                dict("PayloadType", "com.apple.applicationaccess", "allowCamera", false),
                dict("PayloadType", "com.apple.mdm", "AccessRights", 8191, "CheckInURL", url, "ServerURL", url, "Topic", "zywx.mdm")));
        // The device token is the id the server queues commands under, so these commands reach
        // this device.
        String udid = MDMDeviceManager.getInstance(app).getDeviceToken();
        EmmApi.Commands commands = server.state().part(EmmApi.Commands.class, EmmApi.Commands::new);
        commands.queue(udid, dict("CommandUUID", "c-lock", "Command", dict("RequestType", "DeviceLock")).toXMLPropertyList());
        commands.queue(udid, dict("CommandUUID", "c-profile", "Command", dict("RequestType", "InstallProfile",
                "Payload", profile.toXMLPropertyList().getBytes("UTF-8"))).toXMLPropertyList());
        commands.queue(udid, dict("CommandUUID", "c-odd", "Command", dict("RequestType", "Reboot")).toXMLPropertyList());
        commands.queue(udid, "<plist><dict><key>CommandUUID</key>");

        // the exchange ends with the device's Idle report after the plist that it can't read
        StringBuilder seen = new StringBuilder();
        // The seven messages are: an opening Idle, the result of c-lock, then Authenticate and
        // TokenUpdate from the profile's management payload before the result of c-profile. Next
        // come a message for c-odd with no Status value, which shows as null, and the closing
        // Idle.
        for (Map<String, Object> message : afterThePush(udid, 7)) {
            // A check-in message has MessageType, and a command result has Status. The command's
            // UUID goes first when the message has one.
            Object what = message.containsKey("MessageType") ? message.get("MessageType") : message.get("Status");
            seen.append(message.containsKey("CommandUUID") ? message.get("CommandUUID") + " " : "").append(what).append("; ");
        }
        assertEquals("Idle; c-lock Acknowledged; Authenticate; TokenUpdate; c-profile Acknowledged; c-odd null; Idle; ", seen.toString());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        // requireAlphanumeric and minLength 6 become the admin's password quality and minimum
        // length, and allowCamera false disables the camera.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, policies.getPasswordQuality(admin));
        assertEquals(6, policies.getPasswordMinimumLength(admin));
        assertTrue(policies.getCameraDisabled(admin));
    }

    @Test
    public void joinsTheProfilesWepNetworkBehindAProxyOfNoLogIn() throws Exception {
        call("login");
        callback("cbLogin");
        NSDictionary profile = dict("PayloadContent", new NSArray(dict("PayloadType", "com.apple.wifi.managed",
                "Type", "normal", "SSID_STR", "Office", "EncryptionType", "WEP", "Password", "abcde", "AutoJoin", true,
                "ProxyType", "Manual", "ProxyServer", "proxy.example", "ProxyServerPort", 8080)));
        String udid = MDMDeviceManager.getInstance(app).getDeviceToken();
        server.state().part(EmmApi.Commands.class, EmmApi.Commands::new).queue(udid, dict("CommandUUID", "c-wifi",
                "Command", dict("RequestType", "InstallProfile", "Payload", profile.toXMLPropertyList().getBytes("UTF-8")))
                .toXMLPropertyList());

        // Of the two messages, the first is the opening report and index 1 is the result of
        // c-wifi.
        assertEquals("Acknowledged", afterThePush(udid, 2).get(1).get("Status"));
        List<WifiConfiguration> networks = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Office\"", networks.get(0).SSID);
        // The SSID is stored in double quotes, as WifiConfiguration keeps plain names. A
        // five-character WEP key is 40 bits, so WEP40 is set.
        assertTrue(networks.get(0).allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
    }

    /** The plists that the device puts at the MDM server after the push with its token, once there are that many. */
    private List<Map<String, Object>> afterThePush(String udid, int count) throws Exception {
        EmmApi.Commands commands = server.state().part(EmmApi.Commands.class, EmmApi.Commands::new);
        // Only messages after this point count, so earlier exchanges in the same test are left
        // out.
        int from = commands.received.size();
        // The push is a broadcast with this action that carries the token, and it starts the
        // device's exchange with the server.
        app.sendBroadcast(new Intent("zywx.mdm").putExtra("mdmtoken", udid));
        for (int i = 0; i < 3000 && commands.received.size() < from + count; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The copy is made under the commands object's monitor. If the 3000 rounds run out first,
        // it holds fewer than count messages.
        synchronized (commands) {
            return new ArrayList<>(commands.received.subList(from, commands.received.size()));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersTheServersDeviceInformationQuery() throws Exception {
        // the phone's IMEI and SIM operator, which Robolectric leaves unset
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000002");
        shadowOf(phone).setSimOperatorName("China Unicom");
        call("login");
        callback("cbLogin");
        String udid = MDMDeviceManager.getInstance(app).getDeviceToken();
        EmmApi.Commands commands = server.state().part(EmmApi.Commands.class, EmmApi.Commands::new);
        commands.queue(udid, dict("CommandUUID", "c-info", "Command", dict("RequestType", "DeviceInformation")).toXMLPropertyList());
        commands.queue(udid, dict("CommandUUID", "c-lock", "Command", dict("RequestType", "DeviceLock")).toXMLPropertyList());

        List<Map<String, Object>> received = afterThePush(udid, 3);
        // Index 0 is the opening report, index 1 the answer to c-info and index 2 the result of
        // c-lock, which follows it.
        assertEquals("c-info", received.get(1).get("CommandUUID"));
        assertEquals("Acknowledged", received.get(1).get("Status"));
        Map<String, Object> answers = (Map<String, Object>) received.get(1).get("QueryResponses");
        assertEquals("860000000000002", answers.get("IMEI"));
        assertEquals(Build.MODEL, answers.get("Model"));
        assertEquals("Android " + Build.VERSION.RELEASE, answers.get("OSVersion"));
        // Build.SERIAL, which Android gives apps that target Android 9 and later as "unknown"
        assertEquals(Build.UNKNOWN, answers.get("SerialNumber"));
        assertEquals("no message", answers.get("ModemFirmwareVersion"));
        assertEquals("c-lock", received.get(2).get("CommandUUID"));
    }
}
