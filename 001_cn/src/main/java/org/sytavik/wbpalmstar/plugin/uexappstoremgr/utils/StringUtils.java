package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import org.json.JSONObject;

public class StringUtils {

    /** The value under key in the JSON text, or "" where the text is no JSON object or lacks it. */
    public static String getString(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
