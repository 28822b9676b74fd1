package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * How the upgrade dialog shows a download: its progress bar, the start, the progress and the end with its buttons.
 */
public abstract class ProgressBarHandler {

    /** The dialog's progress bar view of this style (null where the style shows none). */
    public abstract View getProgressBar(Context context, View dialog);

    /** The progress value of a full bar. */
    public int getMaxProgress(View progressBar) {
        return 100;
    }

    /** The download starts: the message and buttons give way to the progress bar. */
    public void downloadNewAppBegin(AppUpgradeDialogViewVO holder) {
        holder.getTvMsg().setVisibility(View.GONE);
        holder.getRightBtn().setVisibility(View.GONE);
        holder.getLeftBtn().setVisibility(View.GONE);
        holder.getCenterBtn().setVisibility(View.GONE);
        if (holder.getProgressBar() != null) {
            holder.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    /** The download ended: the message shows again with a button to the right and one to the left. */
    public void downloadNewAppFinish(Context context, AppUpgradeDialogViewVO holder, String progressShowStr,
            View.OnClickListener rightListener, String nextIterationStr, View.OnClickListener leftListener,
            String tryAgainStr) {
        if (holder.getProgressBar() != null) {
            holder.getProgressBar().setVisibility(View.GONE);
        }
        holder.getTvMsg().setVisibility(View.VISIBLE);
        holder.getTvMsg().setText(progressShowStr);
        holder.getRightBtn().setVisibility(View.VISIBLE);
        holder.getRightBtn().setText(nextIterationStr);
        holder.getRightBtn().setOnClickListener(rightListener);
        holder.getLeftBtn().setVisibility(View.VISIBLE);
        holder.getLeftBtn().setText(tryAgainStr);
        holder.getLeftBtn().setOnClickListener(leftListener);
    }

    public abstract void setProgress(View view, int value);
}
