/*
 * Keeps cookies in an in-memory CookieStore and mirrors them to a private SharedPreferences file,
 * one JSON entry per origin and cookie name. The constructor reloads the file into memory. The add
 * and remove methods change both memory and the file, and the getters read memory only.
 */
package cn.rongcloud.rce.lib.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that keeps the session cookies in SharedPreferences, so they survive a restart.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "RceCookies";
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each entry's key is "<scheme>://<authority>|<name>" and its value a JSON object with
        // name, value, domain and path, as add writes them.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                // The origin before the '|' becomes the cookie's URI again. Max-age isn't saved,
                // so a reloaded cookie keeps the HttpCookie default.
                store.add(URI.create(key.substring(0, key.indexOf('|'))), cookie);
            } catch (JSONException e) {
                // An unreadable entry is dropped from the file so it isn't read again on the next
                // start.
                prefs.edit().remove(key).apply();
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        return uri.getScheme() + "://" + uri.getAuthority() + "|" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max-age of 0 asks to delete the cookie, so only its saved entry is removed here; the
        // call above hands it to memory either way.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(uri, cookie)).apply();
        } else {
            try {
                JSONObject json = new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                        .put("domain", cookie.getDomain()).put("path", cookie.getPath());
                // The key holds only the origin and the name, so a later cookie with the same name
                // on that origin overwrites this entry even when its path differs. apply writes in
                // the background.
                prefs.edit().putString(key(uri, cookie), json.toString()).apply();
            } catch (JSONException e) {
                // a cookie without name or value is kept in memory only
            }
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
