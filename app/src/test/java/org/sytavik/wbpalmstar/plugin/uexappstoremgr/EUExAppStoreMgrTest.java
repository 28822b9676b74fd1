package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;

import standin.server.StubServer;

/** The app store's jobs as page script runs them through the host, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EUExAppStoreMgrTest {

    private StubServer server;
    private LoadingActivity page;
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        page = Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void call(String method, String... params) throws Exception {
        page.callPlugin("uexAppStoreMgr", method, params);
    }

    /** Runs the main looper until the page gets the named callback; gives its data argument. */
    private String callback(String name) throws Exception {
        String head = "uexAppStoreMgr." + name + "(0,";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = page.getBrowserView().getScripts();
            for (int j = seen; j < scripts.size(); j++) {
                String script = scripts.get(j);
                int at = script.indexOf(head);
                if (at >= 0) {
                    seen = j + 1;
                    String data = script.substring(at + head.length() + 2, script.lastIndexOf(");}"));
                    return data.startsWith("'") ? data.substring(1, data.length() - 1).replace("\\'", "'")
                            .replace("\\\\", "\\") : data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + name);
    }

    @Test
    public void listsAppsCategoriesAndACategorysApps() throws Exception {
        call("open", server.baseUrl());
        call("getAppList", "{\"opId\":\"7\",\"type\":\"appList\"}");
        JSONObject apps = new JSONObject(callback("cbGetAppList"));
        assertEquals("7", apps.getString("opId"));
        assertEquals(4, apps.getJSONArray("info").length());

        call("getCategoryList");
        String categories = callback("cbGetCategoryList");
        assertTrue(categories, categories.contains("Office") && categories.contains("HR"));

        call("getAppList", "{\"opId\":\"8\",\"type\":\"appTypeList\",\"key\":\"HR\"}");
        JSONArray hr = new JSONObject(callback("cbGetAppList")).getJSONArray("info");
        assertEquals(1, hr.length());
        assertEquals("Leave", hr.getJSONObject(0).getString("name"));
    }
}
