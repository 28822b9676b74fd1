package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

    /** The JSON text with key set to value; text that is no JSON object is returned as it is. */
    public static String putString(String json, String key, String value) {
        try {
            return new JSONObject(json).put(key, value).toString();
        } catch (Exception e) {
            return json;
        }
    }

    /** The members of a JSON object as text; none where the text is no JSON object. */
    public static Map<String, String> jsonStrToMap(String json) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }
}
