/*
 * Exposes one private SharedPreferences file as typed get and put pairs for boolean, long and
 * string values, reached through a single shared instance. init must run with a Context before any
 * get or put. The preferences field is static and stays null until init runs.
 */
package com.belraren.blink.engine.binstack.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BlinkSessionManager {

    private final String TAG = "BlinkSessionManager";

    private static final BlinkSessionManager sessionManager = new BlinkSessionManager();

    private static SharedPreferences sharedPreferences;

    private static final String BLINK_SETTIONS = "BLINK_SETTIONS";
    public final static String SNIFFER_RESULT = "SNIFFER_RESULT";
    public final static String SNIFFER_TIME = "SNIFFER_TIME";
    public final static String CMP_RESULT = "CMP_RESULT";
    public final static String CMP_TIME = "CMP_TIME";

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(BLINK_SETTIONS, Context.MODE_PRIVATE);
    }

    public static BlinkSessionManager getInstance() {
        return sessionManager;
    }

    public Boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * commit writes synchronously and its result is discarded. The method returns the value it was
     * given, and a null Boolean fails on unboxing.
     */
    public boolean put(String key, Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    public Long getLong(String key) {
        return sharedPreferences.getLong(key, 0);
    }

    public long put(String key, Long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
        return value;
    }

    /**
     * A missing key reads as "". Each call logs the key and the stored value through FinLog.i.
     */
    public String getString(String key) {
        FinLog.i(TAG, "getString with key == " + key + "  &result == " + sharedPreferences.getString(key, ""));
        return sharedPreferences.getString(key, "");
    }

    public String put(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
        return value;
    }
}
