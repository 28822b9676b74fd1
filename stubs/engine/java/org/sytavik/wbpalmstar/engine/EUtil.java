// Stand-in for the hybrid engine's utilities (the engine can't be had).
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EUtil {

    public static String getCertificatePsw(Context context, String appId) {
        return EUExUtil.getCertificatePsw(context, appId);
    }
}
