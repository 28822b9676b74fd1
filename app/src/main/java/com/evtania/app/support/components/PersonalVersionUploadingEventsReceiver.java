/*
 * Component that listens for a document-saved broadcast and, on each save, rebroadcasts cached
 * upload parameters and form fields to a save service inside this app. Callers cache one
 * Params/CustomFields pair per attach session with setStartupKeys before saves happen. install
 * registers the receiver directly on the callback's context, and uninstall unregisters it and
 * empties the cache. On a save, the receiver takes the first session key that the HashMap yields
 * and marks its Params to retry failed uploads. It then sends both objects as parcelable extras in
 * a broadcast limited to this app's package.
 */
package com.evtania.app.support.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;

import java.util.HashMap;

/**
 * 个人版在文档保存后发起上传的事件接收器
 */
public class PersonalVersionUploadingEventsReceiver implements SupportComponent {
    /**
     * Null when registration failed or after uninstall.
     */
    private StartupVersionUploadingReceiver _STVEventsBroadReceiver;

    /**
     * 按会话缓存的启动参数
     */
    private HashMap<String, StartupKeys<Params, CustomFields>> startupCacheKey = new HashMap<>();

    @Override
    public void install(ContextCallback callback) {
        IntentFilter intentFilter = new IntentFilter();
        _STVEventsBroadReceiver = new StartupVersionUploadingReceiver();
        try {
            intentFilter.addAction("cn.wps.moffice.broadcast.AfterSaved");
            callback.getContext().registerReceiver(_STVEventsBroadReceiver, intentFilter);
        } catch (Exception e) {
            Log.e("NTKO Service Agent", "注册文档保存事件接收器失败:" + e);
            _STVEventsBroadReceiver = null;
        }
    }

    /**
     * A second call with the same session ID replaces the earlier pair.
     */
    public void setStartupKeys(String attachSessionID, StartupKeys<Params, CustomFields> keys) {
        startupCacheKey.put(attachSessionID, keys);
    }

    @Override
    public void uninstall(ContextCallback callback) {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // it is ignored so the cache is still cleared below.
            callback.getContext().unregisterReceiver(_STVEventsBroadReceiver);
        } catch (Exception ignored) {
        }
        _STVEventsBroadReceiver = null;
        startupCacheKey.clear();
    }

    /**
     * Plain pair holder; the receiver reads key1 as the Params and key2 as the CustomFields.
     */
    static private class StartupKeys<S, T> {
        private S key1;
        private T key2;

        public StartupKeys(S s, T t) {
            key1 = s;
            key2 = t;
        }

        S getKey1() {
            return key1;
        }

        T getKey2() {
            return key2;
        }
    }

    class StartupVersionUploadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Saves are ignored until at least one session has been cached.
            if ("cn.wps.moffice.broadcast.AfterSaved".equals(action)
                    && !startupCacheKey.isEmpty()) {//WPS 保存后
                // With several cached sessions, HashMap iteration order picks the one sent, and
                // only that one is uploaded per save.
                String attachSessionID = startupCacheKey.keySet().iterator().next();
                StartupKeys<Params, CustomFields> keys = startupCacheKey.get(attachSessionID);
                // Null only if a null pair was stored through setStartupKeys.
                if (keys != null) {
                    CustomFields customFields = keys.getKey2();
                    // This is the cached object itself, so the retry flag set next stays set for
                    // later saves of the same session.
                    Params params = keys.getKey1();
                    //标记最新的版本上传,如果上传失败,后续将自动重新上传
                    params.setRetryOnUploadFailed(true);
                    Log.d("NTKO Service Agent", "发送文件到文档远程保存服务:" + params);
                    //通过广播通知保存服务上传文件
                    try {
                        Intent serviceIntent = new Intent("Event.RH.Document.UPLOAD.STV");
                        // Limiting the broadcast to this package means only receivers in this app
                        // get it.
                        serviceIntent.setPackage(context.getPackageName());
                        // 需要传递的数据
                        Bundle bundleIn = new Bundle();
                        bundleIn.putParcelable("EDIT_FILE_PARAMS", params);
                        bundleIn.putParcelable("EDIT_FILE_FORM_FIELDS", customFields);
                        serviceIntent.putExtras(bundleIn);
                        context.sendBroadcast(serviceIntent);
                    } catch (Exception e) {
                        Log.e("NTKO Service Agent", "发送文件到文档远程保存服务失败:" + e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
