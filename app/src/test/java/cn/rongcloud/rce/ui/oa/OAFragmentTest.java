package cn.rongcloud.rce.ui.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.ui.me.LoggedIn;
import cn.rongcloud.rce.ui.utils.Const;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OAFragmentTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void thePortalPageGetsTheSessionAndItsLinksOpenInTheBrowserScreen() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OAFragment()).commitNow();
        WebView webView = (WebView) host.findViewById(R.id.webView_oa);
        ShadowWebView shadow = shadowOf(webView);
        // the work feature is off in the server's configuration: the packaged portal page
        String portal = shadow.getLastLoadedUrl();
        assertTrue(portal, portal.startsWith("file:///android_asset/oa/i18n/") && portal.endsWith("/application.html"));
        host.getAssets().open(portal.substring("file:///android_asset/".length())).close();

        shadow.getWebViewClient().onPageFinished(webView, portal);
        String cookie = CacheTask.getInstance().getCookie();
        assertTrue(cookie, cookie.contains("="));
        assertEquals(cookie, CookieManager.getInstance().getCookie(portal));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.loginCookie=\"" + cookie + "\""));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.loginUserId=\"u1\""));

        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/oa/app/leave.html");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(RceWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("file:///android_asset/oa/app/leave.html", opened.getStringExtra(Const.URL));
    }
}
