/*
 * Hands the upgrade dialog an indeterminate spinning wheel found in the dialog's layout, and
 * ignores progress values.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Upgrade progress style 2: a spinning wheel that shows no value.
 */
public class RollProgressBarHandler extends ProgressBarHandler {

    @Override
    public View getProgressBar(Context context, View dialog) {
        // The view is looked up by its resource name through EUExUtil rather than by a compiled R
        // id.
        return dialog.findViewById(EUExUtil.getResIdID("plugin_emm_new_app_roll_progressbar"));
    }

    /**
     * This is a no-op because the wheel shows no value, so download progress reaches nothing here.
     */
    @Override
    public void setProgress(View view, int value) {
    }
}
