package cn.rongcloud.rce;

import android.app.Application;
import android.os.Handler;

import org.sytavik.wbpalmstar.widgetone.WidgetOneApplication;

/**
 * The app's Application: starts the chat part with the settings in res/values/settings_start.xml.
 * A system property of a setting's name, where set, takes its place (the start command and the
 * tests point the app at their own stand-in server that way).
 */
public class RceApp extends WidgetOneApplication {
    public static Application application;
    public static Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Rong.initRongCloud(this, setting(R.string.rce_engine_host), setting(R.string.rce_engine_port),
                setting(R.string.rce_app_key), setting(R.string.rce_api_server),
                setting(R.string.rce_navigation_server), setting(R.string.rce_file_server),
                setting(R.string.rce_xiaomi_app_id), setting(R.string.rce_xiaomi_app_key));
    }

    private String setting(int resId) {
        return System.getProperty(getResources().getResourceEntryName(resId), getString(resId));
    }
}
