/*
 * Drives a standard horizontal ProgressBar from the dialog layout for download progress.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Upgrade progress style 0: a horizontal bar.
 */
public class StraightProgressBarHandler extends ProgressBarHandler {

    @Override
    public View getProgressBar(Context context, View dialog) {
        // The view is found by resource name through EUExUtil.
        return dialog.findViewById(EUExUtil.getResIdID("plugin_emm_new_app_straight_progressbar"));
    }

    @Override
    public int getMaxProgress(View progressBar) {
        // The maximum comes from the widget, which is 100 unless the layout or code sets another
        // value.
        return ((ProgressBar) progressBar).getMax();
    }

    /**
     * ProgressBar itself clamps values outside 0..max.
     */
    @Override
    public void setProgress(View view, int value) {
        ((ProgressBar) view).setProgress(value);
    }
}
