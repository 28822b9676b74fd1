// Stand-in for the hybrid engine's web view (the engine can't be had): it shows no pages; scripts sent to it are recorded and printed.
package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView extends WebView {

    private final FrameLayout mWindow;
    private final WWidgetData mRootWidget;
    private final WWidgetData mCurrentWidget;
    private String mCurrentUrl;
    private float mScale = 1.0f;
    private final List<String> mScripts = Collections.synchronizedList(new ArrayList<String>());

    public EBrowserView(Context context, FrameLayout window, WWidgetData rootWidget, WWidgetData currentWidget) {
        super(context);
        mWindow = window;
        mRootWidget = rootWidget;
        mCurrentWidget = currentWidget;
        mCurrentUrl = currentWidget.m_indexUrl;
        window.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public WWidgetData getCurrentWidget() {
        return mCurrentWidget;
    }

    public WWidgetData getRootWidget() {
        return mRootWidget;
    }

    public String getCurrentUrl() {
        return mCurrentUrl;
    }

    public void setCurrentUrl(String url) {
        mCurrentUrl = url;
    }

    @Override
    public float getScale() {
        return mScale;
    }

    public float getCustomScale() {
        return mScale;
    }

    /** The window (frame) that holds this view. */
    public FrameLayout getBrowserWindow() {
        return mWindow;
    }

    public void addViewToCurrentWindow(View child, ViewGroup.LayoutParams params) {
        mWindow.addView(child, params);
    }

    /** Runs a script in the named window: here it is recorded and printed. */
    public void evaluateScript(String windowName, int type, String js) {
        String line = (windowName == null ? "" : "[" + windowName + "] ") + js;
        mScripts.add(line);
        System.out.println("script> " + line);
    }

    /** The scripts sent to this view, in order. */
    public List<String> getScripts() {
        synchronized (mScripts) {
            return new ArrayList<String>(mScripts);
        }
    }
}
