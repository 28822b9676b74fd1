/*
 * A background thread that, for one widget, repeatedly collects analytics records through
 * AnalyticsUtility and either posts them to the event-report URL or keeps them in the stored
 * backlog. Which of these happens is set by the strategy number given at construction. Each pass
 * of the loop runs one strategy branch and then waits INTERVAL_TIME. The loop ends once stopSelf
 * clears isRunning; the local broadcast receiver registered in the constructor calls stopSelf on a
 * "doUpdateWithConfirm" broadcast for the same appId. Because run casts ctx to Activity, the
 * context passed in must be an Activity.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.Date;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SubWidgetAnalyticsThread extends Thread {

    /**
     * Length of each wait in milliseconds. The field is static, so one value is shared by every
     * instance.
     */
    public static int INTERVAL_TIME = 5 * 1000;
    private boolean isRun = true;
    /**
     * Volatile because stopSelf may run on another thread, such as the receiver's, while run keeps
     * reading this flag.
     */
    private volatile boolean isRunning = true;

    /**
     * Set after the first strategy-0 pass, so the stored backlog is posted at most once per
     * thread.
     */
    private boolean strategyStartReport = false;
    public static boolean dialogStatus = true;

    public static boolean dialogShow = false;

    private EMMWWidgetData mCurWData;
    private int mStrategy;
    private BroadcastReceiver mReceiver;
    public Context ctx = null;

    private SubWidgetAnalyticsThread() {}

    /**
     * The receiver is registered here, before the thread starts, so a matching broadcast can stop
     * the thread even before run begins.
     */
    public SubWidgetAnalyticsThread(EMMWWidgetData data, Context context, int strategy) {
        super("AppCan-" + SubWidgetAnalyticsThread.class.getSimpleName());
        this.mCurWData = data;
        this.ctx = context;
        this.mStrategy = strategy;

        IntentFilter filter = new IntentFilter();
        filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent in) {
                if (in != null) {
                    // Only intents explicitly addressed to this app's package are handled; any
                    // other intent is ignored and the receiver stays registered.
                    if (con.getPackageName().equals(in.getPackage())) {
                        try {
                            String appId = in.getStringExtra("appId");
                            String type = in.getStringExtra("type");
                            LogUtils.logDebug("SubWidgetAnalyticsThread OnReceive: " +appId + " " + type);
                            // Only a broadcast carrying this thread's appId has any effect, and
                            // "updateCancelled" leaves the thread running.
                            if (in != null && data.m_appId.equals(appId)) {
                                if ("updateCancelled".equals(type)) {
                                    // nothing to do when the update is cancelled
                                } else if ("doUpdateWithConfirm".equals(type)) {
                                    stopSelf();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The receiver removes itself after the first broadcast for its package,
                        // whatever its appId or type, so it sees no later broadcasts. After
                        // "doUpdateWithConfirm", stopSelf has already set mReceiver to null, so
                        // this step is skipped.
                        if (mReceiver != null) {
                            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mReceiver);
                            mReceiver = null;
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mReceiver, filter);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPLocation.getIPLocation(ctx, mCurWData.m_appId);
            }
        });
        // Each branch that has its own wait is followed by the wait at the bottom of the loop, so
        // such a pass lasts about two intervals (10 s with the default 5000 ms).
        while(true) {
            switch (mStrategy) {
                case -2:
                    // only collect and store locally
                    AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData));
                    break;
                case 0:
                    // report stored data once at start
                    if (strategyStartReport == false) {
                        LogUtils.logDebug("subWidgetReportThread REPORT_STRATEGY_START");
                        // getReportData has already emptied the backlog, so the result passed to
                        // saveReportData decides whether src is stored again.
                        String src = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        String res = null;
                        // With nothing stored, this pass only waits. Records collected in the
                        // meantime stay in the shared collections until a later pass drains them.
                        if (TextUtils.isEmpty(src)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String urlStr = EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData);
                            res = EMMHttpURLConnection.sendPostRequestByStream(ctx, mCurWData, urlStr, src).getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, src, res);
                        }
                        strategyStartReport = true;
                    } else {
                        // On later passes a null result makes saveReportData append the collected
                        // text, keeping it for the next thread's start-up report.
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                    }
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // report in real time
                    LogUtils.logDebug("REPORT_STRATEGY_REALTIME");
                    String data = AnalyticsUtility.collectReportData(mCurWData);
                    String appId = mCurWData.m_appId;
                    String oldData = AnalyticsUtility.getReportData(ctx, appId);
                    // Fresh records come before the old backlog. Since getReportData emptied the
                    // backlog, a post that fails stores the combined text again.
                    data = data + oldData;
                    if (data != null && data.length() != 0) {
                        String urlStr = EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData);
                        String res = EMMHttpURLConnection.sendPostRequestByStream(ctx, mCurWData, urlStr, data).getResult();
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, data, res);
                        LogUtils.logDebug("REPORT_STRATEGY_REALTIME res == " + res);
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // report at most once a day
                    LogUtils.logDebug("REPORT_STRATEGY_DAILY");
                    // The time of the last successful report; null means no report has succeeded
                    // for this appId yet.
                    String nowTime = AnalyticsUtility.getReportTime(ctx, mCurWData.m_appId);
                    String postData = AnalyticsUtility.collectReportData(mCurWData);
                    String appendData = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    postData = postData + appendData;
                    if (postData != null && postData.length() != 0) {
                        // With no previous success, the data is posted at once, and the time is
                        // recorded only when the reply status is "success".
                        if (nowTime == null) {
                            String urlStr = EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData);
                            String res = EMMHttpURLConnection.sendPostRequestByStream(ctx, mCurWData, urlStr, postData).getResult();
                            String status = AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, postData, res);
                            if ("success".equals(status)) {
                                AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                            }
                            // This break skips the in-branch wait, so this pass waits only once,
                            // at the bottom of the loop.
                            break;
                        } else {
                            String res = null;
                            String curTime = SystemTime.getNowTime();
                            // Both the stored time and the current time strings are parsed with
                            // the Date(String) constructor and compared as millisecond values.
                            Date nowDate = new Date(nowTime);
                            Date curDate = new Date(curTime);
                            long cur = curDate.getTime();
                            long now = nowDate.getTime();
                            // 24 * 60 * 60 * 1000 = 86,400,000 ms. Data is posted only when more
                            // than one full day has passed; a gap of exactly one day still waits.
                            if (cur - now > 24 * 60 * 60 * 1000) {
                                String urlStr = EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData);
                                res = EMMHttpURLConnection.sendPostRequestByStream(ctx, mCurWData, urlStr, postData).getResult();
                                String status = AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, postData, res);
                                if ("success".equals(status)) {
                                    AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                                }
                            } else {
                                data = postData;
                                appId = mCurWData.m_appId;
                                // Not yet due: postData holds the backlog read (and cleared) above
                                // plus the fresh records, so it must be written back or it would
                                // be lost.
                                AnalyticsUtility.saveReportData(ctx, appId, data);
                            }
                            LogUtils.logDebug("REPORT_STRATEGY_DAILY res == " + res);
                        }
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case 3:
                    // report only over WIFI
                    LogUtils.logDebug("subWidgetReportThread REPORT_STRATEGY_WIFI");
                    String netWifi = NetworkUtils.getNetName(ctx);
                    // The network name from NetworkUtils must equal "WIFI" exactly for anything to
                    // be posted.
                    if ("WIFI".equals(netWifi)) {
                        String src = AnalyticsUtility.collectReportData(mCurWData);
                        String oldData1 = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        src = src + oldData1;
                        // Waits only when there are neither fresh records nor a stored backlog.
                        if (TextUtils.isEmpty(src)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String urlStr = EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData);
                            String res = EMMHttpURLConnection.sendPostRequestByStream(ctx, mCurWData, urlStr, src).getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, src, res);
                            LogUtils.logDebug("REPORT_STRATEGY_WIFI res == " + res);
                        }
                    } else {
                        // On any other network the records are only appended to the backlog, so a
                        // later pass on WIFI sends them.
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                default:
                    // For an unknown strategy the loop only waits, nothing is collected, and
                    // records keep building up in the shared collections.
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            try {
                synchronized (this) {
                    wait(INTERVAL_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loop goes on only while both flags are true. stopSelf does not call notify, so
            // the thread exits only after any wait already in progress times out.
            if (isRun) {
                if (isRunning)
                    continue;
            }
            break;
        }
    }


    /**
     * Unregisters the receiver if it is still registered and asks the loop to stop. A repeated
     * call changes nothing, because mReceiver is already null and isRunning is already false.
     */
    public void stopSelf() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        isRunning = false;
    }


}
