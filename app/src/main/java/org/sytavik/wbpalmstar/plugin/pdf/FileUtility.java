package org.sytavik.wbpalmstar.plugin.pdf;

import android.content.Context;

/**
 * Whether the engine has finished copying the widget's assets to storage (its "widgetOneConfig" setting).
 */
public final class FileUtility {

    private FileUtility() {
    }

    public static boolean getIsCopyAssetsFinish(Context context) {
        return context.getSharedPreferences("widgetOneConfig", Context.MODE_PRIVATE)
                .getBoolean("copyAssetsFinish", false);
    }
}
