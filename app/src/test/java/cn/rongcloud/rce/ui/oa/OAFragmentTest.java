/*
 * Opens the work tab, which loads a portal page packaged in the app's assets. The test then drives
 * the WebView client by hand. Finishing the page sets the session cookie and injects the cookie
 * and user id as JavaScript globals, and a link in the page opens in RceWebViewActivity.
 */
package cn.rongcloud.rce.ui.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.me.LoggedIn;
import cn.rongcloud.rce.ui.utils.Const;

@RunWith(RobolectricTestRunner.class)
public class OAFragmentTest extends LoggedIn {
    @Test
    public void thePortalPageGetsTheSessionAndItsLinksOpenInTheBrowserScreen() throws Exception {
        logInAs("zhangwei");
        RceActivity host = mainScreenTab(R.id.tv_tab_work);
        WebView webView = host.findViewById(R.id.webView_oa);
        ShadowWebView shadow = shadowOf(webView);
        // the work feature is off in the server's configuration: the packaged portal page
        String portal = shadow.getLastLoadedUrl();
        // The path holds a language folder between prefix and file name, so only its two ends are
        // checked.
        assertTrue(portal, portal.startsWith("file:///android_asset/oa/i18n/") && portal.endsWith("/application.html"));
        // Opening and closing the asset proves that the URL names a file shipped with the app.
        host.getAssets().open(portal.substring("file:///android_asset/".length())).close();

        // Robolectric's WebView renders nothing, so onPageFinished is called directly to run the
        // cookie and script code.
        shadow.getWebViewClient().onPageFinished(webView, portal);
        String cookie = CacheTask.getInstance().getCookie();
        // The cookie must be a name=value pair, and it must be set in CookieManager for the portal
        // URL.
        assertTrue(cookie, cookie.contains("="));
        assertEquals(cookie, CookieManager.getInstance().getCookie(portal));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.loginCookie=\"" + cookie + "\""));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.loginUserId=\"u1\""));

        // The client starts the browser screen for this link rather than loading it in place.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/oa/app/leave.html");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(RceWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("file:///android_asset/oa/app/leave.html", opened.getStringExtra(Const.URL));
    }
}
