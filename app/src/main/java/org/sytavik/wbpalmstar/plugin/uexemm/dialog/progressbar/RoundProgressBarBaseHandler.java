/*
 * Adapts the dialog's generic progress calls to a RoundBaseProgressBar. It reads the maximum from
 * that view, resets the view to 0 when a download begins, and passes each value on.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * The round progress bar styles (1 and 3): the bar starts at 0 and shows each value.
 */
public abstract class RoundProgressBarBaseHandler extends ProgressBarHandler {

    @Override
    public int getMaxProgress(View progressBar) {
        // The cast requires getProgressBar to have returned a RoundBaseProgressBar.
        return ((RoundBaseProgressBar) progressBar).getMax();
    }

    @Override
    public void downloadNewAppBegin(AppUpgradeDialogViewVO holder) {
        // The bar is reset after the base setup so that a new download never starts out showing
        // the previous one's value.
        super.downloadNewAppBegin(holder);
        ((RoundBaseProgressBar) holder.getProgressBar()).setProgress(0);
    }

    @Override
    public void downloadNewAppFinish(Context context, AppUpgradeDialogViewVO holder, String progressShowStr,
            View.OnClickListener rightListener, String nextIterationStr, View.OnClickListener leftListener,
            String tryAgainStr) {
        // This only delegates, so finishing behaves as in the base handler.
        super.downloadNewAppFinish(context, holder, progressShowStr, rightListener, nextIterationStr, leftListener,
                tryAgainStr);
    }

    /**
     * Values outside 0..max are clamped by the view itself.
     */
    @Override
    public void setProgress(View view, int value) {
        ((RoundBaseProgressBar) view).setProgress(value);
    }
}
