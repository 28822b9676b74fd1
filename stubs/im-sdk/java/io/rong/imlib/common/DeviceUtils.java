// Stand-in for the IM SDK's device helper: short digests and a stable id for this install.
package io.rong.imlib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceUtils {
    /** URL-safe Base64 of the MD5 of the joined strings, without padding (22 characters). */
    public static String ShortMD5(String... args) {
        StringBuilder joined = new StringBuilder();
        for (String arg : args) {
            joined.append(arg);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An id made once per install and app key, kept in the app's preferences. */
    public static String getDeviceId(Context context, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("rong_device", Context.MODE_PRIVATE);
        String key = "deviceId_" + appKey;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = ShortMD5(UUID.randomUUID().toString(), appKey);
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
