/*
 * Builds and shows the plugin's modal dialogs: a spinner while app data is erased, an exit prompt,
 * a failure prompt that offers retry or continue, an upgrade prompt and a signature-error prompt.
 * Most public methods move their work to the UI thread through Activity.runOnUiThread and silently
 * do nothing when the context is not an Activity; signatureError posts to a main-looper Handler
 * instead. Exit buttons kill the whole process when the widget type is 0 and otherwise ask
 * EMMAgent to finish only that widget by its app id. The erase spinner lives in one static field
 * that showEraseDataDialog sets and dismissEraseDataDialog clears.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleGradualProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.RollProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.StraightProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EmmDialog {

    /**
     * Shared between showEraseDataDialog and dismissEraseDataDialog, so at most one erase spinner
     * is tracked for the whole process; a second show replaces the reference and only the latest
     * dialog can then be dismissed here.
     */
    private static ProgressDialog eraseDataDialog = null;

    public static void dismissEraseDataDialog() {
        // The reference is cleared only when the dialog is still showing; a dialog that was
        // already closed elsewhere keeps its reference until the next show overwrites it.
        if (eraseDataDialog != null && eraseDataDialog.isShowing()) {
            eraseDataDialog.dismiss();
            eraseDataDialog = null;
        }
    }

    /**
     * 应用清除数据
     *
     * @param mContext
     * @param text
     */
    public static void showEraseDataDialog(final Context mContext,
                                           final String text) {
        // The dialog needs an Activity both as its window owner and for runOnUiThread, so a
        // non-Activity context shows nothing and leaves eraseDataDialog unchanged.
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    eraseDataDialog = new ProgressDialog(mContext);
                    eraseDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so neither the back key nor an outside touch can hide the
                    // spinner; only dismissEraseDataDialog closes it.
                    eraseDataDialog.setCancelable(false);
                    eraseDataDialog.setMessage(text);
                    eraseDataDialog.show();
                }
            });

        }
    }

    /**
     * 应用退出
     *
     * @param context
     * @param data
     * @param errorMsg
     */
    public static void showExitAppDialog(Context context,
                                         final EMMWWidgetData data, final String errorMsg) {
        // Passing an empty URL makes the TextUtils.isEmpty check below true, so this overload
        // never adds the download-new-version button.
        showExitAppDialog(context, data, errorMsg, "");
    }

    /**
     * 应用退出
     *
     * @param mContext
     * @param data
     * @param errorMsg
     * @param replceVerUrl
     */
    public static void showExitAppDialog(final Context mContext,
                                         final EMMWWidgetData data, final String errorMsg,
                                         final String replceVerUrl) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A widget type of 0 is treated as the main app and gets the exit-app label;
                    // any other value is treated as a sub-app, and the same test picks the action
                    // in onClick below.
                    String exitText = data.m_wgtType == 0 ? EUExUtil
                            .getString("plugin_uexemm_exit_app") : EUExUtil
                            .getString("plugin_uexemm_exit_sub_app");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(exitText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                            dialog.dismiss();
                                            if (data.m_wgtType == 0) {
                                                // Ends the whole app process at once, so nothing
                                                // after this line in the click handler runs for the
                                                // main app.
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            } else {
                                                EMMAgent.getInstance().finishWidget(
                                                        errorMsg, data.m_appId);
                                            }
                                        }
                                    });
                    // The second button is added only for a non-empty replceVerUrl, so a null or
                    // "" URL yields a dialog whose only way out is the exit button.
                    if (!TextUtils.isEmpty(replceVerUrl)) {// 如果应用版本太老，弹出的对话框增加一个按钮，让用户去下载新版本
                        builder.setNegativeButton(
                                EUExUtil.getString("plugin_uexemm_goto_replce_ver"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // ACTION_VIEW with the parsed URL lets the system choose
                                        // an app, usually a browser, to open the download page.
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri content_url = Uri
                                                .parse(replceVerUrl);
                                        intent.setData(content_url);
                                        mContext.startActivity(intent);
                                        // AlertDialog closes itself after a button click, so the
                                        // builder shows a fresh copy of the same prompt; the user
                                        // comes back to the dialog after visiting the download
                                        // page and still has to press exit.
                                        builder.show();
                                    }
                                });
                    }
                    builder.show();
                }
            });

        }
    }

    /**
     * MAMFail 弹框
     *
     * @param context
     * @param errMsg
     * @param handler
     * @param wData
     * @param isAutoReport
     */
    public static void showMAMFail(final Context context, final String errMsg,
                                   final EUExEMM.EMMHandler handler, final EMMWWidgetData wData,
                                   final boolean isAutoReport) {
        // errorType 1 turns the second button into retry, which restarts the widget with the same
        // handler and isAutoReport flag.
        showMAMFail(context, wData, 1, errMsg, handler, isAutoReport);
    }

    /**
     * MAMFail 弹框
     */
    public static void showMAMFail(final Context context,
                                   final EMMWWidgetData wData) {
        // errorType 0 selects the network-error title and a continue button; handler is null and
        // auto-report is off because continue never restarts the widget.
        showMAMFail(context, wData, 0, EUExUtil
                        .getString("plugin_uexemm_network_error_msg"), null,
                false);
    }

    /**
     * MAMFail 弹框
     *
     * @param context
     * @param aWData
     * @param errorType    0 网络错误 1：MAMFail 允许重试
     * @param errMsg
     * @param handler
     * @param isAutoReport
     */
    private static void showMAMFail(final Context context,
                                    final EMMWWidgetData aWData, final int errorType,
                                    final String errMsg, final EUExEMM.EMMHandler handler,
                                    final boolean isAutoReport) {
        // Like the other dialogs, nothing is shown unless the context is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final EMMWWidgetData wData;
                    String exitText;
                    wData = aWData;
                    exitText = wData.m_wgtType == 0 ? EUExUtil
                            .getString("plugin_uexemm_exit_app") : EUExUtil
                            .getString("plugin_uexemm_exit_sub_app");
                    String cancleText = "";
                    String title = "";
                    // Only 0 and 1 are passed by the overloads above; any value other than 0 gets
                    // the retry label and warning title, but only exactly 1 restarts the widget in
                    // the click handler.
                    if (errorType == 0) {
                        cancleText = EUExUtil
                                .getString("plugin_uexemm_continue");
                        title = EUExUtil
                                .getString("plugin_uexemm_network_error_title");
                    } else {
                        cancleText = EUExUtil.getString("plugin_uexemm_retry");
                        title = EUExUtil
                                .getString("plugin_uexemm_warning_title");
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    // An empty or null errMsg falls back to the generic failure text, and the same
                    // showMsg is passed to finishWidget so the widget is closed with the message
                    // the user saw.
                    final String showMsg = TextUtils.isEmpty(errMsg) ? EUExUtil
                            .getString("plugin_uexemm_mamfail_msg") : errMsg;
                    builder.setMessage(showMsg)
                            .setTitle(title)
                            .setCancelable(false)
                            .setPositiveButton(exitText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.dismiss();
                                            if (wData.m_wgtType == 0) {
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            } else {
                                                EMMAgent.getInstance().finishWidget(
                                                        showMsg, wData.m_appId);
                                            }
                                        }
                                    })
                            .setNegativeButton(cancleText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // For errorType 0 this button only dismisses the
                                            // dialog and the app continues; for 1 it calls
                                            // widgetStartup again with the original arguments,
                                            // which may show this dialog again if startup fails
                                            // again.
                                            if (1 == errorType) {// 重试
                                                EMMAgent.getInstance().widgetStartup(
                                                        context, wData, handler,
                                                        isAutoReport, null);
                                            }
                                        }
                                    }).show();
                }
            });
        }
    }

    public static void showNewAppDialog(final Context mContext,
                                        final EMMStartReportResVO emmStatus,
                                        final EMMThread thread, final EMMWWidgetData mCurWData) {

        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Blank or whitespace-only hints, as well as null, are replaced by the default
                    // prompt text.
                    String updateHints = emmStatus.updateHints;
                    if (updateHints == null || updateHints.trim().length() == 0) {
                        updateHints = EUExUtil
                                .getString("plugin_uexemm_new_app_default_prompt");
                    }
                    String rightBtnTxt = EUExUtil
                            .getString("plugin_uexemm_update_now");
                    String leftBtnTxt = EUExUtil
                            .getString("plugin_uexemm_update_later");
                    // forceUpdate is compared as the string "true", so any other value, including
                    // null, keeps the update-later label; when forced, the left button is labelled
                    // exit-app instead.
                    if ("true".equals(emmStatus.forceUpdate)) {
                        leftBtnTxt = EUExUtil
                                .getString("plugin_uexemm_exit_app");
                    }
                    EMMUtils.AppInfo appInfo = EMMUtils.getAppInfo(mContext);
                    ProgressBarHandler handler = null;
                    // Chooses the progress-bar style from a global setting: 0 straight, 1 circle,
                    // 2 roll, 3 circle gradual; any other value leaves handler null and it is
                    // passed to AppUpgradeDialog as is.
                    switch (EMMAgent.UPGRADE_PROGRESS_STYLE) {
                        case 0:
                            handler = new StraightProgressBarHandler();
                            break;
                        case 1:
                            handler = new CircleProgressBarHandler();
                            break;
                        case 2:
                            handler = new RollProgressBarHandler();
                            break;
                        case 3:
                            handler = new CircleGradualProgressBarHandler();
                            break;
                    }

                    final AppUpgradeDialog dialog = new AppUpgradeDialog(mContext,
                            handler);
                    dialog.setIcon(appInfo.appIcon);
                    dialog.setTitle(appInfo.appName);
                    dialog.setMsg(updateHints);
                    dialog.setRightButtonText(rightBtnTxt);
                    // Both buttons share one NewAppButtonClick class told apart by the first
                    // argument, 0 for the right update-now button and 1 for the left button; each
                    // gets the dialog itself so it can update or close it.
                    dialog.setRightButtonOnClickListener(new NewAppButtonClick(
                            0, mContext, mCurWData, emmStatus, thread, dialog));
                    dialog.setLeftButtonText(leftBtnTxt);
                    dialog.setLeftButtonOnClickListener(new NewAppButtonClick(
                            1, mContext, mCurWData, emmStatus, thread, dialog));
                    dialog.show();
                }
            });
        }
    }

    /**
     * 签名错误时候，使用
     *
     * @param context
     */
    public static void signatureError(final Context context) {
        // Posting to a Handler on the main looper reaches the UI thread without needing an
        // Activity, so this works from any thread and any context, unlike the runOnUiThread paths
        // above.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
                adb.setMessage(EUExUtil
                        .getString("plugin_uexemm_app_sign_error_msg"));
                // Not cancelable and with only one button, so the only way out of this dialog is
                // killing the process.
                adb.setCancelable(false);
                adb.setPositiveButton(
                        EUExUtil.getString("plugin_uexemm_exit_app"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                android.os.Process.killProcess(android.os.Process.myPid());

                            }
                        });
                adb.create();
                adb.show();
            }
        });
    }
}
