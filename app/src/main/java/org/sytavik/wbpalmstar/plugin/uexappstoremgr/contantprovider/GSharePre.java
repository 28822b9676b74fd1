/*
 * Lazily creates one process-wide wrapper around the private "user_info" SharedPreferences. It
 * reads the token, user name and password strings, returning null when a key is absent. put stores
 * any value under its String.valueOf text through the held editor.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.contantprovider;

import android.content.Context;
import android.content.SharedPreferences;

public class GSharePre {

    static final String SP_NAME = "user_info";

    static final String TOKEN = "token";
    static final String USER_NAME = "user_name";
    static final String USER_PSW = "user_psw";

    private static GSharePre instance;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPref;
    private GSharePre(Context context){

        mSharedPref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPref.edit();
    }

    /**
     * The first context passed fixes the instance; contexts given on later calls are ignored.
     */
    public static GSharePre get (Context context) {

        if (instance == null) {
            instance = new GSharePre(context);
        }
        return instance;
    }

    public void put (String key, Object obj) {

        // Example: put(k, 5) stores "5", and a null object is stored as the text "null".
        mEditor.putString(key, String.valueOf(obj));
    }

    public String getToken () {

        return mSharedPref.getString(TOKEN, null);
    }

    public String getUserName () {

        return mSharedPref.getString(USER_NAME, null);
    }

    public String getUserPsw () {

        return mSharedPref.getString(USER_PSW, null);
    }
}
