package org.sytavik.wbpalmstar.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-in example: starts the app and the engine's window under Robolectric, creates a plug-in by its script name,
 * calls one of its methods with String[] params, runs the main looper and prints each callback to script.
 * <pre>
 * mvn -B -o test -pl app -am -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dplugin=uexCalendar -Dmethod=open -Dparams='["1","{\"frame\":{\"y\":0},\"startDate\":\"2026-12-17\"}"]'
 * </pre>
 * Optional: -Dwait=seconds to let the looper run (default 2), and the widget data as -DappId, -DappKey, -Dver,
 * -DchannelCode, -DwidgetPath, -DindexUrl, -DwgtType. Tests use {@link #start()} and {@link #call} the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /** Starts the engine's window with the widget data given as system properties (or the defaults). */
    public static LoadingActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        for (String name : new String[] {LoadingActivity.EXTRA_APP_ID, LoadingActivity.EXTRA_APP_KEY,
                LoadingActivity.EXTRA_VERSION, LoadingActivity.EXTRA_CHANNEL, LoadingActivity.EXTRA_WIDGET_PATH,
                LoadingActivity.EXTRA_INDEX_URL}) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        if (System.getProperty(LoadingActivity.EXTRA_WIDGET_TYPE) != null) {
            intent.putExtra(LoadingActivity.EXTRA_WIDGET_TYPE, Integer.parseInt(System.getProperty(LoadingActivity.EXTRA_WIDGET_TYPE)));
        }
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    /** Page script's uexName.method(params...); then the main looper runs for the given time. Returns all scripts so far. */
    public static List<String> call(LoadingActivity window, String plugin, String method, long waitMillis,
            String... params) throws Exception {
        window.callPlugin(plugin, method, params);
        runLooper(waitMillis);
        return window.getBrowserView().getScripts();
    }

    /** Runs the main looper, also for what background threads post to it, until the time is up. */
    public static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String plugin = System.getProperty("plugin");
        String method = System.getProperty("method");
        if (plugin == null || method == null) {
            System.out.println("usage: -Dplugin=uexName -Dmethod=name [-Dparams='[\"a\",\"b\"]'] [-Dwait=seconds]");
            return;
        }
        JSONArray array = new JSONArray(System.getProperty("params", "[]"));
        String[] params = new String[array.length()];
        for (int i = 0; i < params.length; i++) {
            params[i] = array.getString(i);
        }
        long wait = (long) (Double.parseDouble(System.getProperty("wait", "2")) * 1000);
        System.out.println("call> " + plugin + "." + method + array);
        List<String> scripts = call(start(), plugin, method, wait, params);
        System.out.println(scripts.size() + " callback(s) to script");
    }
}
