/*
 * Decides how to start a widget patch upgrade from a start-report status. It first logs when
 * files/widget has no config.xml, but continues either way, and returns if there is no new package
 * URL. With forced update and no confirmation, it builds a dialog with a no-view progress handler
 * on the UI thread and starts the download right away, unless the upgrade already ran, in which
 * case it only clears the thread's waiting flag. With confirmation required and an Activity
 * context, it shows the new-app dialog instead. In every other case nothing is started.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.NoViewProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchUpdate {


	/**
	 * 检查应用 files/widget 目录下是否存在 config.xml
	 */
	public static boolean checkWidgetUpdateFiles(Context context) {

		String widgetPath = context.getFilesDir().getAbsolutePath() + File.separator + "widget";

		File sdcardDir = new File(widgetPath);
		// listFiles returns null when the directory is missing or is not a directory, and that
		// case ends with false.
		File[] fileList = sdcardDir.listFiles();
		try {
			if (null != fileList) {
				for (File curFile : fileList) {
					if ("config.xml".equals(curFile.getName())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * widget 更新 WGT Patch 包
	 */
	public static void updateWidget(final Context context, final EMMStartReportResVO emmStatus, final EMMThread emmThread, final EUExEMM.EMMHandler handler, final EMMWWidgetData mCurWData) {

		try {
			// The result is only logged, so the update goes ahead even when config.xml is absent.
			if (!checkWidgetUpdateFiles(context)) {
				LogUtils.logDebugO("checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
			}

		} catch (Exception e) {
			LogUtils.logDebugO("checkWidgetUpdateFiles Exception: " + e.getMessage());
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(emmStatus.newAppUrl)) {
			return;
		}

		// Only "true", in any letter case, counts as true. Any other value, including null, gives
		// false.
		final boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
		final boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);

		if (forceUpdate && !needConfirm) {//强制升级 & 不提示用户

			// Both the app status flag and a widgetStatus of "000" are needed to treat the upgrade
			// as already done.
			if (EMMAgent.getAppStatus().widgetStatus && "000".equals(emmStatus.widgetStatus)) { // 已经执行过升级，不在重复升级
				emmThread.setIsWaitingForUpdate(false);
			} else {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppUpgradeDialog mAppUpgradeDialog = new AppUpgradeDialog(context, new NoViewProgressBarHandler());
						mAppUpgradeDialog.downloadPatchPkg(context, emmStatus, mCurWData, emmThread, null);
					}
				});
			}
		} else {

			// The confirmation dialog is shown only for an Activity context, since it is posted
			// with runOnUiThread.
			if (needConfirm && context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						EmmDialog.showNewAppDialog(context, emmStatus, emmThread, mCurWData);
					}
				});
			}
		}
	}
}
