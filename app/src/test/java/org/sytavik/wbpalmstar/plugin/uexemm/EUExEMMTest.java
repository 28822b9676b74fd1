package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;

import standin.server.StubServer;

/** The EMM plug-in's jobs as page script runs them through the host, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EUExEMMTest {

    private StubServer server;
    private LoadingActivity page;
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        page = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        call("initEMM");
        callback("cbInitEMM");
        call("setEMMHost", "{\"EMMHost\":\"" + server.baseUrl() + "\"}");
    }

    @After
    public void tearDown() {
        EMMAgent.PLATFORM_VERSION = 4;
        server.stop();
    }

    private void call(String method, String... params) throws Exception {
        page.callPlugin("uexEMM", method, params);
    }

    /** Runs the main looper until the page gets the named callback; gives its data argument. */
    private String callback(String name) throws Exception {
        String head = "uexEMM." + name + "(";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = page.getBrowserView().getScripts();
            for (int j = seen; j < scripts.size(); j++) {
                String script = scripts.get(j);
                int at = script.indexOf(head);
                if (at >= 0) {
                    seen = j + 1;
                    String args = script.substring(at + head.length(), script.lastIndexOf(");}"));
                    String data = args.substring(args.indexOf(',', args.indexOf(',') + 1) + 1);
                    return data.startsWith("'") ? data.substring(1, data.length() - 1).replace("\\'", "'")
                            .replace("\\\\", "\\") : data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + name + " in " + page.getBrowserView().getScripts());
    }

    @Test
    public void setsAndReadsTheHost() throws Exception {
        call("getEMMHost");
        assertEquals(server.baseUrl(), callback("cbGetEMMHost"));
    }

    @Test
    public void startReportThenLogInRefusesAWrongPasswordAndLogsOut() throws Exception {
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        assertEquals("ok", new JSONObject(callback("onStartReportComplete")).getString("status"));
        call("getDisablePlugins");
        assertTrue(callback("cbGetDisablePlugins").contains("uexCamera"));

        call("login", "{\"loginName\":\"lina\",\"password\":\"wrong\"}");
        JSONObject refused = new JSONObject(callback("cbLogin"));
        assertEquals("fail", refused.getString("status"));

        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\"}");
        JSONObject login = new JSONObject(callback("cbLogin"));
        assertEquals("ok", login.getString("status"));
        String token = login.getJSONObject("info").getString("accessToken");
        call("getAccessToken");
        assertEquals(token, callback("cbGetAccessToken"));

        call("logout");
        assertEquals("ok", new JSONObject(callback("cbLogout")).getString("status"));
        call("logout");
        assertEquals("fail", new JSONObject(callback("cbLogout")).getString("status"));
    }

    @Test
    public void encryptsAndDecryptsAFile() throws Exception {
        File plain = new File(page.getFilesDir(), "note.txt");
        byte[] text = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        call("fileEncrypt", plain.getPath());
        assertEquals(plain.getPath(), callback("cbFileEncrypt"));

        File copy = new File(page.getFilesDir(), "out/note.txt");
        call("fileDecrypt", plain.getPath(), "file://" + copy.getPath());
        assertEquals(copy.getPath(), callback("cbFileDecrypt"));
        assertTrue(Arrays.equals(text, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void analyticsEventsAreCountedOnPlatformThreeOnly() throws Exception {
        call("beginEvent", "open", "menu");
        assertTrue(callback("onError").contains("beginEvent"));

        EMMAgent.PLATFORM_VERSION = 3;
        String appId = page.getPackageName();
        call("beginEvent", "open", "menu", "{\"from\":\"home\"}");
        call("endEvent", "open", "menu");
        call("setEvent", "share", "{\"to\":\"mail\"}");
        assertEquals(1, AnalyticsAgent.sEventMap.get(appId).get("open;menu").m_clickNum);
        assertTrue(AnalyticsAgent.sShowViewListMap.get(appId).get(0).startsWith("2;share;"));
    }
}
