/*
 * Hosts a WebView that shows the work page: a configured work URL when that feature is on,
 * otherwise a bundled asset page picked by app language. When a page whose URL contains
 * "application" and shares mUrl's origin finishes loading, the cached cookie is written to the
 * cookie store and the cached code, cookie and user id are pushed into page globals before
 * waitNativeCode() is called. Every link the page follows opens in RceWebViewActivity instead. The
 * fragment listens on EventBus from onViewCreated to onDestroy and reloads mUrl on
 * ReloadWebPageEvent, while the failed flag lets reloadWebView retry after a load error.
 */
package cn.rongcloud.rce.ui.oa;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongConfigurationManager;

import java.net.URL;

public class OAFragment extends Fragment {

    /**
     * Language folder names; LOCALE_CN also serves every language other than English.
     */
    private static final String LOCALE_EN = "en";
    private static final String LOCALE_CN = "cn";
    /**
     * %s takes LOCALE_EN or LOCALE_CN, e.g. cn gives the i18n/cn/application.html asset.
     */
    private static final String BASE_URL_FORMAT = "file:///android_asset/oa/i18n/%s/application.html";
    /**
     * Filled in order with the cached code, cookie and user id, which become window globals before
     * waitNativeCode() runs in the page.
     */
    private static final String JS_SET_VARIABLES = "window.loginCode=\"%s\"; window.loginCookie=\"%s\"; window.loginUserId=\"%s\"; javascript: waitNativeCode()";
    private WebView webView;
    private OAWebViewClient webViewClient;
    /**
     * Start URL chosen in onViewCreated; every reload goes back here rather than to the page
     * currently shown.
     */
    private String mUrl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_oa, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is taken out of the view hierarchy before destroy(), as WebView expects;
        // unregistering pairs with the register in onViewCreated.
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeView(webView);

        EventBus.getDefault().unregister(this);
        webView.destroy();
    }

    /**
     * Posted by RceWebViewActivity after its save button runs window.save().
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if(webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding these lifecycle calls pauses and resumes the WebView's processing together
        // with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        webView = (WebView) view.findViewById(R.id.webView_oa);
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true); //设置使用够执行JS脚本
        webView.getSettings().setUseWideViewPort(true); // 传入网页本身的宽度
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true); //设置显示缩放按钮
        if (Build.VERSION.SDK_INT > 11) {
            // Keeps the pinch zoom enabled by setBuiltInZoomControls but hides the on-screen zoom
            // buttons.
            webView.getSettings().setDisplayZoomControls(false);
        }
        /*
         * 使用chrome调试webview
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (RceApp.application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = RceApp.application.getCacheDir().getAbsolutePath();
        // The database path is set only when the cache directory path is non-empty; otherwise the
        // WebView default stays.
        if (!TextUtils.isEmpty(cacheDirPath))
            //设置缓存路径
            webView.getSettings().setDatabasePath(cacheDirPath);

        //开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        webViewClient = new OAWebViewClient();
        webView.setWebViewClient(webViewClient);

        // The configured work URL wins only when the work feature is on and the URL is non-empty;
        // otherwise an "en" app language (any case) gets the English page and any other language,
        // e.g. "zh", gets the cn page.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WORK)
                && !TextUtils.isEmpty(FeatureConfigManager.getInstance().getWorkUrl())) {
            mUrl = FeatureConfigManager.getInstance().getWorkUrl();
        } else {
            if (RongConfigurationManager.getInstance().getAppLocale().toLocale().getLanguage().equalsIgnoreCase(LOCALE_EN)) {
                mUrl = String.format(BASE_URL_FORMAT, LOCALE_EN);
            } else {
                mUrl = String.format(BASE_URL_FORMAT, LOCALE_CN);
            }
        }
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consuming every long press stops the WebView's default long-press handling.
                return true;
            }
        });
        // Loaded after the client is installed so the first load reaches onPageFinished and
        // receives the injected values.
        webView.loadUrl(mUrl);
        super.onViewCreated(view, savedInstanceState);
    }

    class OAWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // For the bundled page both URLs use the file scheme with no host and no port, so the
            // origin check passes; a page on another host gets neither cookies nor globals.
            if (url.contains("application") && isSameOrigin(url)) {
                String cookie = CacheTask.getInstance().getCookie();
                String js = String.format(JS_SET_VARIABLES, CacheTask.getInstance().getCode(), cookie, CacheTask.getInstance().getUserId());
                syncCookie(url, cookie);
                try {
                    // Also stores the cookie under the page's host followed by /api/apps; a URL
                    // that java.net.URL cannot parse throws and is only logged, after the first
                    // cookie was already set.
                    syncCookie(new URL(url).getHost() + "/api/apps", cookie);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // evaluateJavascript exists from KitKat; older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Any reported load error marks the page failed so that reloadWebView will retry.
            failed = true;
        }

        /**
         * Compares scheme, host (case-insensitive, two null hosts counting as equal) and port; a
         * null mUrl or a URL without a scheme is never same-origin.
         */
        private boolean isSameOrigin(String url) {
            if (mUrl == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(mUrl);
            String targetHost = target.getHost();
            String baseHost = base.getHost();
            return target.getScheme() != null
                    && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && (targetHost == null ? baseHost == null : targetHost.equalsIgnoreCase(baseHost))
                    && target.getPort() == base.getPort();
        }

        private void syncCookie(String url, String cookie) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the CookieSyncManager has to exist before CookieManager is used.
                CookieSyncManager.createInstance(getActivity());
            }
            CookieManager.getInstance().setCookie(url, cookie);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps this WebView on its page; loadUrl calls made elsewhere in the
            // fragment do not pass through this method.
            Intent intent = new Intent(getActivity(), RceWebViewActivity.class);
            intent.putExtra(Const.URL, url);
            startActivity(intent);
            return true;
        }


    }

    public void reloadWebView() {
        // Reloads only while failed is set and then clears it, so further calls do nothing until
        // onReceivedError sets the flag again.
        if (failed && webView != null) {
            webView.loadUrl(mUrl);
            failed = false;
        }
    }

    /**
     * Starts true, so the first reloadWebView call reloads even when no error was recorded.
     */
    private boolean failed = true;

}
