/*
 * A progress style that shows nothing. It returns no progress bar and overrides the start, finish
 * and progress callbacks with empty bodies, so none of ProgressBarHandler's view changes run and
 * no dialog buttons are set.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * For downloads that run without a dialog on screen (widget patches): nothing is shown.
 */
public class NoViewProgressBarHandler extends ProgressBarHandler {

    @Override
    public View getProgressBar(Context context, View dialog) {
        return null;
    }

    @Override
    public void downloadNewAppBegin(AppUpgradeDialogViewVO holder) {
    }

    @Override
    public void downloadNewAppFinish(Context context, AppUpgradeDialogViewVO holder, String progressShowStr,
            View.OnClickListener rightListener, String nextIterationStr, View.OnClickListener leftListener,
            String tryAgainStr) {
    }

    @Override
    public void setProgress(View view, int value) {
    }
}
