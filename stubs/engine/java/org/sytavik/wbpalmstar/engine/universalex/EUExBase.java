// Stand-in for the hybrid engine's plug-in base class (the engine can't be had): callbacks to script go to the web view, which records and prints them.
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    /** The page's handler of errors that plug-ins report. */
    public static final String ERROR_CALLBACK = "uexWidgetOne.cbError";

    public Context mContext;
    public EBrowserView mBrwView;
    protected Handler mHandler;
    private final Map<String, View> mWebViewChildren = new HashMap<String, View>();

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleMessage(msg);
            }
        };
    }

    public void onHandleMessage(Message msg) {
    }

    /** Frees what the plug-in holds; the engine calls it when the page goes. */
    protected boolean clean() {
        return true;
    }

    public void destroy() {
        clean();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCallback(String js) {
        evaluateScript(null, 0, js);
    }

    public void evaluateScript(String windowName, int type, String js) {
        mBrwView.evaluateScript(windowName, type, js);
    }

    /** dataType 1: the data is JSON and goes in as it is; otherwise it goes in as a string. */
    public void jsCallback(String functionName, int opId, int dataType, String data) {
        onCallback(callbackScript(functionName, opId, dataType, data));
    }

    public void jsCallback(String functionName, int opId, int dataType, int data) {
        onCallback(callbackScript(functionName, opId, dataType, data));
    }

    public void jsSpeciCallback(String windowName, String functionName, int opId, int dataType, String data) {
        evaluateScript(windowName, 0, callbackScript(functionName, opId, dataType, data));
    }

    public void errorCallback(int opId, int errorCode, String errorInfo) {
        onCallback("javascript:if(" + ERROR_CALLBACK + "){" + ERROR_CALLBACK + "(" + opId + "," + errorCode + ","
                + quote(errorInfo) + ");}");
    }

    private static String callbackScript(String functionName, int opId, int dataType, Object data) {
        String arg;
        if (data instanceof Integer || (dataType == 1 && data != null && !"".equals(data))) {
            arg = String.valueOf(data);
        } else {
            arg = quote((String) data);
        }
        return "javascript:if(" + functionName + "){" + functionName + "(" + opId + "," + dataType + "," + arg + ");}";
    }

    private static String quote(String data) {
        if (data == null) {
            return "null";
        }
        return "'" + data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
    }

    /** Puts a view into the page, where it scrolls with it. */
    public void addViewToWebView(View view, AbsoluteLayout.LayoutParams params, String tag) {
        removeViewFromWebView(tag);
        mWebViewChildren.put(tag, view);
        mBrwView.addView(view, params);
    }

    public void removeViewFromWebView(String tag) {
        View view = mWebViewChildren.remove(tag);
        if (view != null) {
            mBrwView.removeView(view);
        }
    }

    /** Puts a view over the page, in the window that holds it. */
    public void addViewToCurrentWindow(View view, RelativeLayout.LayoutParams params) {
        mBrwView.addViewToCurrentWindow(view, params);
    }

    public void removeViewFromCurrentWindow(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    /** Closes a widget: the stand-in runs a single widget, so it prints the call and finishes the host window. */
    public void finishWidget(String appId, String result, boolean animation) {
        System.out.println("finishWidget> " + appId + " " + result);
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }
}
