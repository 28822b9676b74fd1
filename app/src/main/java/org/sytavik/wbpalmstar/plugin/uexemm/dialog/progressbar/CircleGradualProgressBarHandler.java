/*
 * Progress-bar handler for the circle-gradual upgrade style: it keeps the behaviour of
 * RoundProgressBarBaseHandler and differs only in which view it finds and in switching special
 * effects off when a download begins. EmmDialog picks it when the upgrade progress style is 3.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

public class CircleGradualProgressBarHandler extends RoundProgressBarBaseHandler{

	@Override
	public void downloadNewAppBegin(AppUpgradeDialogViewVO holder) {
		// The shared begin step runs first, and then the special-effects flag on the round bar is
		// set to false, so this style starts its download with that flag off.
		super.downloadNewAppBegin(holder);
		((RoundBaseProgressBar)holder.getProgressBar()).setHasSpecialEffects(false);
	}

	@Override
	public void downloadNewAppFinish(Context context, AppUpgradeDialogViewVO holder,String progressShowStr, View.OnClickListener rightListener,String nextIterationStr,View.OnClickListener leftListener,String tryAgainStr) {
		super.downloadNewAppFinish(context, holder, progressShowStr, rightListener,nextIterationStr,leftListener,tryAgainStr);
	}

	@Override
	public View getProgressBar(@SuppressWarnings("unused") Context context, View dialog) {
		// Looks the bar up in the dialog view by its resource name; the cast throws
		// ClassCastException if the layout puts a view of another type under that id.
		return (CircleGradualProgressBar) dialog.findViewById(EUExUtil.getResIdID("plugin_emm_new_app_circle_shadow_progressbar"));
	}
	
	@Override
	public void setProgress(View view, int value) {
		super.setProgress(view,value);
	}
}
