package com.evtania.app.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * 服务适配类
 */
final class ServiceCompat {
    public static final String TAG = "Service Compat";
    
    /**
     * bindService requires an explicit intent since Android 5.0. Returns null when nothing
     * resolves. When several services match, the first one wins. Extras and the action are copied
     * from the implicit intent.
     */
    public static Intent createExplicitFromImplicit(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        
        // Make sure at least one match was found
        Intent result;
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            Log.e(TAG, "resolve explicit from implicit failed:" + implicitIntent.getAction());
            result = null;
        } else {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            
            // Create a new intent. Use the old one for extras and such reuse
            result = new Intent(implicitIntent);
            // Set the component to be explicit
            result.setPackage(serviceInfo.serviceInfo.packageName);
            result.setComponent(component);
        }
        
        return result;
    }
    
    /**
     * Debug helper that only logs up to 1000 running services. Newer Android versions list only
     * the caller's own services here.
     */
    public static void getService(Context context) {
        //获取ActivityManager
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    
        //获取正在运行的服务列表
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(1000);
        Log.d(TAG,"所以注册的服务，共计 "  + runningService.size() + " 个。");
    
        int step = 1;
        for (ActivityManager.RunningServiceInfo s : runningService) {
            Log.d(TAG, "----------- 第" + step + "个 ------------");
            Log.d(TAG, "所属进程: " + s.process);
            Log.d(TAG, "类名: " + s.service.getClassName());
            Log.d(TAG, "包名: " + s.service.getPackageName());
            Log.d(TAG, "名称: " + s.service.toShortString());
            step++;
        }
    }
}
