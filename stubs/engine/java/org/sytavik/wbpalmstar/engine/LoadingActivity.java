// Stand-in for the hybrid engine's start window (the engine can't be had): it shows no pages; it holds one window with a
// web view, creates plug-ins by their script name, calls their script methods and hands them the engine's events.
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class LoadingActivity extends Activity {

    /** The plug-ins the app packs, by the name page script knows them by. */
    public static final Map<String, String> PLUGINS = new HashMap<String, String>();
    /** The listeners of engine events that the plug-ins bring. */
    public static final String[] ENGINE_EVENT_LISTENERS = {"org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener"};

    static {
        PLUGINS.put("uexAppStoreMgr", "org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
        PLUGINS.put("uexEMM", "org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM");
        PLUGINS.put("uexMDM", "org.sytavik.wbpalmstar.plugin.uexMDM.EUExMDM");
        PLUGINS.put("uexCalendar", "org.sytavik.wbpalmstar.plugin.uexCalendar.EUExCalendar");
        PLUGINS.put("uexPdf", "org.sytavik.wbpalmstar.plugin.pdf.EUExPdf");
        PLUGINS.put("uexIM", "org.sytavik.wbpalmstar.plugin.uexim.EUExIM");
    }

    /** Intent extras that set the widget data: app id, app key, version, channel, widget folder, start page, widget type. */
    public static final String EXTRA_APP_ID = "appId", EXTRA_APP_KEY = "appKey", EXTRA_VERSION = "ver",
            EXTRA_CHANNEL = "channelCode", EXTRA_WIDGET_PATH = "widgetPath", EXTRA_INDEX_URL = "indexUrl",
            EXTRA_WIDGET_TYPE = "wgtType";

    private EBrowserView mBrowserView;
    private final Map<String, EUExBase> mPlugins = new LinkedHashMap<String, EUExBase>();
    private final List<EngineEventListener> mListeners = new ArrayList<EngineEventListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EUExUtil.init(this);
        WWidgetData widget = widgetData(getIntent());
        FrameLayout window = new FrameLayout(this);
        setContentView(window);
        mBrowserView = new EBrowserView(this, window, widget, widget);
        for (String name : ENGINE_EVENT_LISTENERS) {
            try {
                mListeners.add((EngineEventListener) Class.forName(name).newInstance());
            } catch (ClassNotFoundException e) {
                // that plug-in isn't in the build
            } catch (Throwable e) {
                System.out.println("engine> no listener " + name + ": " + e);
            }
        }
        dispatch(listener -> listener.onWidgetStart(widget.m_wgtType, widget, this));
        dispatch(listener -> listener.onAppStart("root"));
    }

    private WWidgetData widgetData(Intent intent) {
        WWidgetData widget = new WWidgetData();
        widget.m_appId = extra(intent, EXTRA_APP_ID, getPackageName());
        widget.m_appkey = extra(intent, EXTRA_APP_KEY, EUExUtil.getString("appkey"));
        widget.m_ver = extra(intent, EXTRA_VERSION, "1.0");
        widget.m_channelCode = extra(intent, EXTRA_CHANNEL, "");
        widget.m_widgetPath = extra(intent, EXTRA_WIDGET_PATH, new File(getFilesDir(), "widget").getPath() + "/");
        widget.m_indexUrl = extra(intent, EXTRA_INDEX_URL, "file://" + widget.m_widgetPath + "index.html");
        widget.m_wgtType = intent.getIntExtra(EXTRA_WIDGET_TYPE, 0);
        return widget;
    }

    private static String extra(Intent intent, String name, String def) {
        String value = intent.getStringExtra(name);
        return value != null ? value : def;
    }

    public EBrowserView getBrowserView() {
        return mBrowserView;
    }

    /** The plug-in that page script names so, created on first use as the engine does. */
    public EUExBase getPlugin(String scriptName) throws Exception {
        EUExBase plugin = mPlugins.get(scriptName);
        if (plugin == null) {
            String className = PLUGINS.get(scriptName);
            if (className == null) {
                throw new IllegalArgumentException("no plug-in " + scriptName);
            }
            Class<?> cls = Class.forName(className);
            callHook(cls, "onActivityCreate");
            plugin = (EUExBase) cls.getConstructor(android.content.Context.class, EBrowserView.class)
                    .newInstance(this, mBrowserView);
            mPlugins.put(scriptName, plugin);
        }
        return plugin;
    }

    /** Page script's call uexName.method(params...). */
    public void callPlugin(String scriptName, String method, String[] params) throws Exception {
        EUExBase plugin = getPlugin(scriptName);
        Method m = plugin.getClass().getMethod(method, String[].class);
        m.invoke(plugin, (Object) params);
    }

    /** Hands an event to each listener; one that fails is printed and the others still get it. */
    private void dispatch(java.util.function.Consumer<EngineEventListener> event) {
        for (EngineEventListener listener : mListeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void callHooks(String hook) {
        for (EUExBase plugin : mPlugins.values()) {
            callHook(plugin.getClass(), hook);
        }
    }

    private void callHook(Class<?> cls, String hook) {
        try {
            cls.getMethod(hook, android.content.Context.class).invoke(null, this);
        } catch (NoSuchMethodException e) {
            // that plug-in doesn't take this event
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callHooks("onActivityResume");
        dispatch(listener -> listener.onAppResume(null, "root", new String[0]));
    }

    @Override
    protected void onPause() {
        callHooks("onActivityPause");
        dispatch(listener -> listener.onAppPause("root", null, new String[0]));
        super.onPause();
    }

    @Override
    protected void onStop() {
        callHooks("onActivityStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (EUExBase plugin : mPlugins.values()) {
            plugin.destroy();
        }
        callHooks("onActivityDestroy");
        dispatch(EngineEventListener::onAppStop);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (EUExBase plugin : mPlugins.values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
