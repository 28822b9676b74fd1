package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * The new-version dialog's buttons: 0 (right) downloads the new version; 1 (left) puts it off, and a forced update
 * ends the app. Either way the waiting start report goes on once the dialog is done with.
 */
public class NewAppButtonClick implements View.OnClickListener {

    private final int mWhich;
    private final Context mContext;
    private final EMMWWidgetData mWidgetData;
    private final EMMStartReportResVO mStatus;
    private final EMMThread mThread;
    private final AppUpgradeDialog mDialog;

    public NewAppButtonClick(int which, Context context, EMMWWidgetData widgetData, EMMStartReportResVO status,
            EMMThread thread, AppUpgradeDialog dialog) {
        mWhich = which;
        mContext = context;
        mWidgetData = widgetData;
        mStatus = status;
        mThread = thread;
        mDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (mWhich == 0) {
            mDialog.initDownloadUpgradePkg(mContext, mStatus, mWidgetData, mThread);
            return;
        }
        mDialog.dismiss();
        synchronized (mThread) {
            mThread.setIsWaitingForUpdate(false);
            mThread.notify();
        }
        if ("true".equals(mStatus.forceUpdate)) {
            mThread.killMyPid();
        }
    }
}
