/*
 * Progress-bar handler for the plain circle upgrade style, which EmmDialog picks when the upgrade
 * progress style is 1. It keeps the RoundProgressBarBaseHandler behaviour, finds a
 * CircleProgressBar in the dialog by resource name, and, when a download begins, clears the bar's
 * background and turns special effects on.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

public class CircleProgressBarHandler extends RoundProgressBarBaseHandler{

	@Override
	public void downloadNewAppBegin(AppUpgradeDialogViewVO holder) {
		super.downloadNewAppBegin(holder);
		// Runs after the shared begin step so these two settings are applied last;
		// CircleProgressBar draws its arc and end dots only while hasSpecialEffects is set.
		holder.getProgressBar().setBackgroundColor(Color.TRANSPARENT);
		((RoundBaseProgressBar)holder.getProgressBar()).setHasSpecialEffects(true);
	}

	@Override
	public void downloadNewAppFinish(Context context, AppUpgradeDialogViewVO holder,String progressShowStr, View.OnClickListener rightListener,String nextIterationStr,View.OnClickListener leftListener,String tryAgainStr) {
		super.downloadNewAppFinish(context, holder, progressShowStr, rightListener, nextIterationStr,leftListener,tryAgainStr);
	}

	@Override
	public View getProgressBar(@SuppressWarnings("unused") Context context, View dialog) {
		// The cast throws ClassCastException if the view under this resource id is not a
		// CircleProgressBar.
		return (CircleProgressBar) dialog.findViewById(EUExUtil.getResIdID("plugin_emm_new_app_circle_progressbar"));
	}
	
	@Override
	public void setProgress(View view, int value) {
		super.setProgress(view,value);
	}

}
