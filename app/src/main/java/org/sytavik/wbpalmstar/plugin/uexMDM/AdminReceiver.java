package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

// Device Admin Receiver
@SuppressLint("NewApi")
public class AdminReceiver extends DeviceAdminReceiver {
    // 是否修改密码
    public boolean isPasswordChange = false;

    @Override
    public DevicePolicyManager getManager(Context context) {
        Log.d("device", "----getManager----");
        return super.getManager(context);
    }

    @Override
    public ComponentName getWho(Context context) {
        Log.d("device", "----getWho----");
        return super.getWho(context);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Log.d("device", "----onDisableRequested----");
        // Method triggered when the user attempts to disable your admin app in
        // the Settings interface
        return EUExUtil.getString("plugin_mdm_device_cancel");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d("device", "----onDisabled----");
        super.onDisabled(context, intent);
        // Method triggered whenever your application's device admin features
        // have been disabled
        Intent intent1 = new Intent(context, MDMService.class);
        intent1.setAction("mdmDeviceManagerStatusChanged");
        intent1.putExtra("type", 1);
        context.startService(intent1);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d("device", "----onEnabled----");
        super.onEnabled(context, intent);
        // Method triggered whenever your application's device admin features
        // have been enabled
        Intent intent1 = new Intent(context, MDMService.class);
        intent1.setAction("mdmDeviceManagerStatusChanged");
        intent1.putExtra("type", 0);
        context.startService(intent1);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Log.d("device", "----onPasswordChanged----");
        isPasswordChange = true;
        super.onPasswordChanged(context, intent);
        // Method triggered whenever the device password is changed
    }

    @Override
    @SuppressLint("NewApi")
    public void onPasswordExpiring(Context context, Intent intent) {
        Log.d("device", "----onPasswordExpiring----");
        super.onPasswordExpiring(context, intent);
        // Method triggered when the device password is due to expire
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Log.d("device", "----onPasswordFailed----");
        super.onPasswordFailed(context, intent);
        // Method triggered whenever the user enters the wrong device password
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Log.d("device", "----onPasswordSucceeded----");
        super.onPasswordSucceeded(context, intent);
        // Method triggered whenever the user enters the correct device password
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LogUtils.o("AdminReceiver: " + intent.getAction());
            super.onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
