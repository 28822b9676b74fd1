// Stand-in for the hybrid engine's listener of app, window and widget events (the engine can't be had).
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public interface EngineEventListener {

    void onAppStart(String windowName);

    void onAppStop();

    void onAppPause(String curWindowName, String nextWindowName, String[] popupNames);

    void onAppResume(String preWindowName, String curWindowName, String[] popupNames);

    void onWindowOpen(String preWindowName, String newWindowName, String[] prePopupNames);

    void onWindowClose(String closedWindowName, String curWindowName, String[] closedPopupNames, String[] curPopupNames);

    void onWindowBack(String popedWindowName, String curWindowName, String[] poppedPopupNames, String[] curPopupNames);

    void onWindowForward(String preWindowName, String curWindowName, String[] prePopupNames, String[] curPopupNames);

    void onPopupOpen(String windowName, String popupName);

    void onPopupClose(String windowName);

    void onWidgetStart(int widgetType, WWidgetData wgtData, Context context);

    void onOther(int type, Object data);

    void getPushInfo(Context context, String subWgtPath, String userId);

    void setPushInfo(Context context, List list);

    void delPushInfo(Context context, List list);

    void setPushState(Context context, int status);

    void deviceBind(String subWgtPath, String userId, Context context);

    void deviceUnBind(Context context);
}
