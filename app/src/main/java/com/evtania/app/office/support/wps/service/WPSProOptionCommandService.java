/*
 * Stores menu-bar flags received as parcelables in two SharedPreferences files: what 4400 carries
 * a hidden list written to WPS_MENU_BAR_ENTRY_VISIBILITY, and 4401 a disabled list written to
 * WPS_MENU_BAR_ENTRY_ACCESSIBILITY. Nothing is stored unless Component.enabled() is true;
 * otherwise it logs and shows a toast. A null bundle, a missing parcelable or any other what is
 * ignored.
 */
package com.evtania.app.office.support.wps.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.evtania.app.office.support.wps.params.WPSMenuBarViewDisabledList;
import com.evtania.app.office.support.wps.params.WPSMenuBarViewHiddenList;
import com.evtania.app.service.AbstractService;
import com.evtania.app.utils.Component;

public class WPSProOptionCommandService extends AbstractService {

    @Override
    protected void onReceiveMessage(final Message msg) throws RemoteException {
        if(Component.enabled()) {
            final Bundle bundle = msg.getData();
            if (null != bundle) {
                if (msg.what == 4400) {
                    // The class loader must be set before getParcelable, or the bundle cannot
                    // rebuild the custom list type.
                    bundle.setClassLoader(WPSMenuBarViewHiddenList.class.getClassLoader());
                    final WPSMenuBarViewHiddenList visibleList = (WPSMenuBarViewHiddenList) bundle.getParcelable("Bundle");
                    final SharedPreferences sp = getSharedPreferences("WPS_MENU_BAR_ENTRY_VISIBILITY", Context.MODE_PRIVATE);
                    if (null != visibleList) {
                        visibleList.mapEntries(new WPSMenuBarViewHiddenList.Itr() {
                            @Override
                            public void callback(WPSMenuBarViewHiddenList collection, String key, boolean value) {
                                // Each entry is applied separately, and entries are only written,
                                // so keys absent from a later list keep their earlier values.
                                sp.edit().putBoolean(key, value).apply();
                            }
                        });
                    }
                } else if (msg.what == 4401) {
                    // Same pattern as the hidden list, but with the disabled list type and the
                    // accessibility preferences file.
                    bundle.setClassLoader(WPSMenuBarViewDisabledList.class.getClassLoader());
                    final WPSMenuBarViewDisabledList disableList = (WPSMenuBarViewDisabledList) bundle.getParcelable("Bundle");
                    final SharedPreferences sp = getSharedPreferences("WPS_MENU_BAR_ENTRY_ACCESSIBILITY", Context.MODE_PRIVATE);
                    if (null != disableList) {
                        disableList.mapEntries(new WPSMenuBarViewDisabledList.Itr() {
                            @Override
                            public void callback(WPSMenuBarViewDisabledList collection, String key, boolean accessibility) {
                                sp.edit().putBoolean(key, accessibility).apply();
                            }
                        });
                    }
                }
            }
        } else {
            Log.i("示例文档组件", "尚未授权移动编辑!");
            Toast.makeText(getApplicationContext(), "尚未授权移动编辑", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is ignored.
        return START_STICKY;
    }
}
