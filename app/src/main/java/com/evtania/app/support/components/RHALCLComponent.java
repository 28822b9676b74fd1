/*
 * Singleton component that checks a product serial number against a licence server when an "RH_CL"
 * broadcast arrives. It caches the server's result code and a timestamp in the PRODUCT_SERIAL
 * shared preferences. install must run first: it builds the Device helper, loads the stored serial
 * and last code, and registers the receiver through ReceiverManager. On each broadcast, clRHAL
 * rejects a blank serial and asks shouldSkip whether a recent result lets it skip the check.
 * Otherwise it posts the serial, device details and previous code asynchronously. A 200 response
 * stores the new code and logs codes 11 to 14 through showAlert; a failed request stores code 12.
 */
package com.evtania.app.support.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evtania.app.support.ReceiverManager;
import com.evtania.app.utils.Device;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class RHALCLComponent implements SupportComponent {

    private static final String DEBUG_SERVER = "http://192.168.3.28:8080";
    private static final String LICENSE_SERVER = "http://license.example";


    /**
     * Created lazily by getInstance, without locking.
     */
    private static RHALCLComponent INSTANCE = null;

    /**
     * Built once, so install and uninstall act on the same receiver object.
     */
    private final CLBroadcastReceiver receiver = new CLBroadcastReceiver();

    /**
     * Set by install and cleared by uninstall; clRHAL reads it, so a check needs install to have
     * run.
     */
    private Device device;
    private String serial;
    /**
     * Code loaded at install (-1 when none is stored) and sent to the server as the previous
     * result.
     */
    private int code;

    /**
     * When true, the request goes to the debug server as is, without the verify path appended.
     */
    protected boolean DEBUG = false;

    private RHALCLComponent() {
    }

    private void clRHAL(Context ctx) {
        // Because of trim(), a serial of only spaces counts as blank and throws just like null.
        if (serial == null || serial.trim().equals("")) {
            throw new RuntimeException("invalid serial number: null");
        }

        if (shouldSkip(ctx)) return;


        // onSuccess reads the context back through this reference and skips the preference update
        // if it has been cleared.
        final WeakReference<Context> contextRef = new WeakReference<>(ctx);


        String deviceUUID = device.getUuid();
        String platform = device.getPlatform();
        // Device fields joined with semicolons in a fixed order: manufacturer;product;model;OS
        // version;serial number.
        String deviceInfo = device.getManufacturer() + ";" + device.getProductName() + ";" + device.getModel() + ";" + device.getOSVersion() + ";" + device.getSerialNumber();

        RequestParams params = new RequestParams();
        params.put("serialNumber", serial);
        params.put("deviceUUID", deviceUUID);
        params.put("deviceInfo", deviceInfo);
        params.put("platform", platform);
        params.put("code", this.code);

        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and no pause between them, so a single failed attempt goes straight to
        // onFailure.
        client.setMaxRetriesAndTimeout(0, 0);
        // The licence server: the setting "evtania.license.server" (the stand-in on this machine), else the placeholder.
        String server = DEBUG ? DEBUG_SERVER : System.getProperty("evtania.license.server", LICENSE_SERVER) + "/oa/v2/verify";
        client.post(null, server, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Only status 200 is handled; other success statuses leave the stored code
                        // and time unchanged.
                        if (200 == statusCode) {
                            Context context = contextRef.get();
                            if (context != null) {
                                try {
                                    // A response without a licenseVerification object or an int
                                    // code throws JSONException, which the empty catch swallows,
                                    // so nothing is stored.
                                    JSONObject licenseVerification = response.getJSONObject("licenseVerification");
                                    final int code = licenseVerification.getInt("code");
                                    SharedPreferences shared = context.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = shared.edit();
                                    // Stores the code and the current time in milliseconds;
                                    // shouldSkip reads both on the next broadcast.
                                    edit.putInt("code", code).putLong("long", new Date().getTime()).apply();

                                    // Codes 11 (expired), 12 and 14 (invalid) and 13 (locked) are
                                    // reported; every other code passes silently, including 9 and
                                    // 10, which shouldSkip honours.
                                    switch (code) {
                                        case 11:
                                            showAlert(context, "序列号已过期!", true);
                                            break;
                                        case 12:
                                        case 14:
                                            showAlert(context, "无效的序列号!", true);
                                            break;
                                        case 13:
                                            showAlert(context, "序列号已被锁定!", true);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // Cleared only after a 200 response; other statuses leave the
                            // reference as it is.
                            contextRef.clear();
                        }

                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable) {
                        contextRef.clear();
                        // Failure is recorded as code 12, which shouldSkip never skips, so the
                        // next RH_CL broadcast runs the check again.
                        SharedPreferences shared = ctx.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = shared.edit();
                        edit.putInt("code", 12).putLong("long", fixedDate()).apply();
                    }
                }
        );
    }

    private long fixedDate() {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DATE, -5);
        return 0L;
    }

    public static RHALCLComponent getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RHALCLComponent();
        }

        return INSTANCE;
    }

    /**
     * Returns true (skip) when there is no context; when nothing is stored, the default code 12
     * means the check runs.
     */
    private boolean shouldSkip(Context ctx) {
        boolean ret = true;
        if (ctx != null) {
            SharedPreferences preferences = ctx.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);
            int code = preferences.getInt("code", 12);
            long theLatest = preferences.getLong("long", fixedDate());
            Date latest = new Date();
            latest.setTime(theLatest);

            // Any code other than 9 or 10 is checked on every broadcast.
            switch (code) {
                default:
                    ret = false;
                    break;
                case 9:
                case 10:
                    // skip only within three days of the last check
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(latest);
                    calendar.add(Calendar.DATE, 3);
                    // Example: with the last check stored at noon on day 0, the limit is noon on
                    // day 3; a broadcast on day 2 is skipped, and one on day 4 checks again.
                    ret = (new Date().compareTo(calendar.getTime()) < 0);
                    break;
            }
        }
        return ret;
    }

    /**
     * Only logs the message at error level under the service tag.
     */
    private void showAlert(Context context, String msg, boolean exit) {
        Log.e("NTKO Service Agent", msg);
    }

    @Override
    public void install(ContextCallback callback) {
        final Context ctx = callback.getContext();

        if (ctx != null) {
            device = new Device(ctx);

            SharedPreferences preferences = ctx.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);
            // The serial is stored under "value"; when it was never saved this is null, and clRHAL
            // then throws on the next broadcast.
            this.serial = preferences.getString("value", null);
            this.code = preferences.getInt("code", -1);

            IntentFilter filter = new IntentFilter();
            filter.addAction("RH_CL");
            // Registered only when a context exists, so in that case device and serial stay unset
            // as well.
            ReceiverManager.init(ctx).registerReceiver(receiver, filter);
        }

    }

    @Override
    public void uninstall(ContextCallback callback) {
        if (callback.getContext() != null) {
            try {
                ReceiverManager.init(callback.getContext()).unregisterReceiver(receiver);
                // Reached only if unregistering did not throw; on an exception, device keeps its
                // value.
                device = null;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Checked on each broadcast; because it defaults to true, every RH_CL broadcast reaches clRHAL
     * and its skip rules.
     */
    boolean doNotSkip = true;

    class CLBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if ("RH_CL".equals(action)) {
                    if (doNotSkip) {
                        // Uses the receiver's context for preferences and the callback, not the
                        // context that was given to install.
                        clRHAL(context);
                    }

                }
            }
        }
    }
}
