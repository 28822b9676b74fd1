package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Runs the store's requests that answer the page through the plug-in.
 */
public class AppStoreAgent {

    private static AppStoreAgent sInstance;

    public static synchronized AppStoreAgent getInstance() {
        if (sInstance == null) {
            sInstance = new AppStoreAgent();
        }
        return sInstance;
    }

    /**
     * Asks the server whether an installed app has a newer version. The page gets status 1 with
     * the new version's data when there is one; status 0 with the server's message (or nothing)
     * when there is none, the request failed, or the app is not installed.
     */
    public void checkUpdate(Context context, final EUExAppStoreMgr euExAppStoreMgr, WWidgetData widgetData,
            AppBean appBean) {
        AppHttpDataManager.checkUpdata(context, euExAppStoreMgr, widgetData, appBean,
                new AppStoteHttpURLConnection.HttpRequestMgr() {
                    @Override
                    public void onRequestComplete(String data) {
                        int status = 0;
                        String info = null;
                        try {
                            JSONObject json = new JSONObject(data);
                            info = json.optString("info", null);
                            if ("ok".equals(json.optString("status")) && !TextUtils.isEmpty(info)) {
                                status = 1;
                            }
                        } catch (Exception e) {
                            info = data;
                        }
                        euExAppStoreMgr.cbCheckUpdate(status, info);
                    }
                });
    }
}
