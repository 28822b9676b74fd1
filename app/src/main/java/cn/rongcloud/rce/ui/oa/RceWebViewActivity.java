/*
 * Opens the URL from the Const.URL extra in a WebView with its own title bar, close button and
 * save button. The page title fills the title bar, the back key walks the page history, and http
 * or https links load in place while other schemes go to an ACTION_VIEW intent. The save button
 * runs the page's window.save(), posts ReloadWebPageEvent so OAFragment reloads, and closes the
 * screen. Pages show or hide that button through the JSInterface bridge.
 */
package cn.rongcloud.rce.ui.oa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.eventbus.EventBus;

public class RceWebViewActivity extends Activity {
    private static final String TAG = "RceWebViewActivity";
    TextView titleTextView;
    WebView webView;
    /**
     * Last URL loaded here: starts as the Const.URL extra and changes when an http or https link
     * is followed.
     */
    private String mPrevUrl;
    /**
     * Main-looper handler that moves JavaScript bridge calls onto the UI thread.
     */
    private Handler uiHandler;
    private TextView saveTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_webview);
        titleTextView = (TextView) findViewById(R.id.tv_custom_nav_title);
        saveTextView = (TextView) findViewById(R.id.tv_save_button);
        mPrevUrl = getIntent().getStringExtra(Const.URL);
        webView = (WebView) findViewById(R.id.webView);
        uiHandler = new Handler(getMainLooper());
        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Hides the soft keyboard through Utils, using the title view, after finish() has
                // been requested.
                Utils.closeKeyBoard(RceWebViewActivity.this, titleTextView);
            }
        });
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script runs asynchronously; the event is posted and the activity
                    // finished without waiting for window.save() to return.
                    webView.evaluateJavascript("window.save();", null);
                } else {
                    webView.loadUrl("javascript:window.save();");
                }
                EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                finish();
            }
        });
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true); //设置使用够执行JS脚本
        webView.getSettings().setUseWideViewPort(true); // 传入网页本身的宽度
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true); //设置显示缩放按钮
        if (Build.VERSION.SDK_INT > 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.getSettings().setDatabaseEnabled(true);

        //开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        JavaScriptInterface jsInterface = new JavaScriptInterface();
        // Pages reach the bridge as JSInterface, e.g. JSInterface.showSaveButton(true).
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.setWebViewClient(new OAWebViewClient());
        webView.setWebChromeClient(new OAWebChromeClient());
        // loadUrl does not go through shouldOverrideUrlLoading, so mPrevUrl already matches this
        // first page.
        webView.loadUrl(this.mPrevUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; only with no history left does the key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class OAWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Null or empty titles keep the previous one.
            if (titleTextView != null && !TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            }
        }
    }

    class OAWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With a recorded URL, the same URL returns false so the WebView loads it itself; a
            // different http or https URL (scheme checked case-insensitively) is recorded and
            // loaded here; any other scheme, e.g. tel:, is handed to an ACTION_VIEW intent and the
            // page stays. With no recorded URL the new one is recorded and loaded.
            boolean handled = true;
            if (mPrevUrl != null) {
                if (!mPrevUrl.equals(url)) {
                    if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                        mPrevUrl = url;
                        webView.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            RceLog.e(TAG, ("not apps install for this intent =" + e.toString()));
                            e.printStackTrace();
                        }
                    }
                } else {
                    handled = false;
                }
            } else {
                mPrevUrl = url;
                webView.loadUrl(url);
            }
            return handled;
        }

    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void showSaveButton(final boolean isShow) {
            // Bridge methods run on a WebView background thread, so the visibility change is
            // posted to the main-looper handler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
