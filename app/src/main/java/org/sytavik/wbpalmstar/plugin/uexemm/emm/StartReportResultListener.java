package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

/**
 * Gets the plug-ins and windows that a start report disables (data: the server's list; appId: the preference file).
 */
public interface StartReportResultListener {

    void disablePlugins(Context context, int code, String data, String appId);

    void disableWindows(Context context, int code, String data, String appId);
}
