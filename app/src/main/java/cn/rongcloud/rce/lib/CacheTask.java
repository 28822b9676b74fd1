/*
 * Keeps the login session in the "RceSp" SharedPreferences and keeps search keywords in the
 * t_search_record table of the user database. onInit must run first: it opens the preferences and
 * loads userId, and every cache and get method reads or writes through that preferences object.
 * isCacheValid decides whether a stored session can be reused by checking the stored token and
 * appkey against the configured app key, then opening the user's database through the task
 * dispatcher. Search keywords are written on the caller's thread, while reads are posted to the
 * dispatcher's work handler and returned through a callback.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton built by the holder-class idiom, so the instance is created the first time getInstance
 * touches SingleTonHolder; onInit must still be called before any other method.
 */
public class CacheTask extends ITask {
    public static final String RCE_SP = "RceSp";

    private CacheTask() {
    }

    public static CacheTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Null until onInit runs, and every method that touches preferences dereferences it.
     */
    private SharedPreferences preferences;
    private String userId;

    public void cacheAppKey(@NonNull String appkey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("appkey", appkey);
        editor.commit();
    }

    public void cacheCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("code", code);
        editor.commit();
    }

    public void cacheDebugMode(@NonNull boolean isDebugMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("debugMode", isDebugMode);
        editor.commit();
    }

    /**
     * Stores false, while getFileAssistant defaults to true, so the flag reads true until this has
     * been called once.
     */
    public void cacheFileAssistant() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("fileAssistant", false);
        editor.commit();
    }

    /**
     * Writes every session field, plus the current time as lastLoginTime, in one blocking commit,
     * and only then updates the in-memory userId.
     */
    public void cacheLoginInfo(@NonNull String userId, @NonNull String account, @NonNull String token, String deviceId, int pwdSecurity) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userId);
        editor.putString("account", account);
        editor.putString("token", token);
        editor.putString("deviceId", deviceId);
        editor.putInt("pwdSecurity", pwdSecurity);
        editor.putLong("lastLoginTime", System.currentTimeMillis());
        editor.commit();
        this.userId = userId;
    }

    public void cacheToken(@NonNull String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * Uses apply, so this write happens in the background, while the other cache methods block on
     * commit until the write finishes.
     */
    public void cacheVersionCode(int versionCode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("versionCode", versionCode);
        editor.apply();
    }

    /**
     * Removes only the session keys and keeps account, code, fileAssistant, versionCode and
     * lastLoginTime, so getAccount still returns the last account after this call. It also clears
     * HTTP cookies and cancels pending requests.
     */
    public void clearAllCache() {
        RceLog.d(TAG, "clearAllCache");
        preferences.edit().remove("userId").remove("token").remove("appkey")
                .remove("deviceId").remove("debugMode").remove("pwdSecurity").remove("isFirstResetPwd").commit();
        taskDispatcher.getHttpClientHelper().clearAllCookie();
        taskDispatcher.getHttpClientHelper().cancelAllRequest();
    }

    public String getAccount() {
        return preferences.getString("account", null);
    }

    public String getCode() {
        return preferences.getString("code", null);
    }

    public String getCookie() {
        return taskDispatcher.getHttpClientHelper().getCookie();
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", null);
    }

    public boolean getFileAssistant() {
        return preferences.getBoolean("fileAssistant", true);
    }

    /**
     * When the dispatcher holds no current user, rereads userId from preferences and asks the
     * dispatcher to open that user's database. It then returns whatever current user the
     * dispatcher holds after that attempt.
     */
    public StaffInfo getMyStaffInfo() {
        if (taskDispatcher.getCurrentUserInfo() == null) {
            userId = getUserId();

            taskDispatcher.initDBIfNeed(userId);
        }

        return taskDispatcher.getCurrentUserInfo();
    }

    /**
     * Returns -1 when nothing is stored, which includes the state after clearAllCache.
     */
    public int getPwdSecurity() {
        return preferences.getInt("pwdSecurity", -1);
    }

    /**
     * The query runs on the work handler's thread, and onSuccess is called from there; with a null
     * callback nothing is queried.
     */
    public void getSearchHistory(final int limit, final SimpleResultCallback<List<String>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<String> result = getSearchHistoryFromDb(limit);
                    callback.onSuccess(result);
                }
            }
        });
    }

    public String getToken() {
        return preferences.getString("token", null);
    }

    public String getUserId() {
        return preferences.getString("userId", null);
    }

    public int getVersionCode() {
        return preferences.getInt("versionCode", -1);
    }

    /**
     * True only when a non-empty token is stored, the stored appkey equals eabConfig's app key,
     * the stored user's database opens, and the dispatcher then holds a current user. initDB runs
     * even when the token check has already failed, so every call also tries to open the database.
     */
    public boolean isCacheValid() {
        String token = getToken();
        String appkey = preferences.getString("appkey", null);
        boolean isTokenValid = !TextUtils.isEmpty(token) && !TextUtils.isEmpty(appkey) && appkey.equals(eabConfig.getAppKey());
        String userId = preferences.getString("userId", null);
        boolean initSuccess = taskDispatcher.initDB(userId);

        boolean isUserValid;
        if (initSuccess) {
            isUserValid = taskDispatcher.getCurrentUserInfo() != null;
        } else {
            isUserValid = false;
        }
        return isTokenValid && initSuccess && isUserValid;
    }

    public boolean isDebugMode() {
        return preferences.getBoolean("debugMode", false);
    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        super.onInit(context, eabConfig, taskDispatcher);
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences(RCE_SP, 0);
        userId = preferences.getString("userId", null);
    }

    /**
     * Runs on the caller's thread and stamps the keyword with the current time, which
     * getSearchHistoryFromDb sorts on, newest first.
     */
    public void saveToSearchHistoryDb(String keyWord) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_search_record (key_word, create_time) values(?, ?)");
        statement.bindString(1, keyWord);
        statement.bindLong(2, System.currentTimeMillis());
        statement.executeInsert();
        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void setFirstResetPwdSuccess(boolean success) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstResetPwd", success);
        editor.commit();
    }

    private List<String> getSearchHistoryFromDb(int limit) {
        List<String> result = new ArrayList<>();

        // Returns distinct keywords, newest first, at most limit rows; for example, limit 5 yields
        // up to five strings, and in SQLite a negative limit means no bound.
        String sql = "select distinct key_word from t_search_record order by create_time desc limit " + limit;
        Cursor c = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery(sql, null);
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }

        return result;
    }

    private static class SingleTonHolder {
        private static CacheTask sIns = new CacheTask();
    }
}
