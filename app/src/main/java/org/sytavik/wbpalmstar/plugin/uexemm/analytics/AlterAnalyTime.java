/*
 * Runs a looper thread that briefly speeds up reporting. Each fastAnalytics call sets the shared
 * INTERVAL_TIME of AnalyticsThread and SubWidgetAnalyticsThread to 200 ms, schedules a return to
 * 5000 ms 15 seconds later, and notifies both report threads' monitors. The singleton is created
 * lazily by getInstance. Its handler exists only after run has executed, so before that
 * fastAnalytics only does the notify part. finish calls interrupt, which clears pending messages,
 * quits the looper and drops the singleton, so the next getInstance builds a new thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/** 
 * Switches the report interval of the analytics threads between a short and a long value.
 */
public class AlterAnalyTime extends Thread{

    private static final String TAG = "AlterAnalyTime";
    private static final int INTERVAL_TIME_SHORT = 200;
    private static final int INTERVAL_TIME_LONG = 5000;
    private static final int WHAT_FREQ_HIGH = 0;
    private static final int WHAT_FREQ_LOW = 1;
    private Handler handler;
    private static AlterAnalyTime alterAnalyTime;
    private AlterAnalyTime() {
        super(TAG);
    }
    
    public static void finish(){
        if(alterAnalyTime != null){
            alterAnalyTime.interrupt();
        }
    }

    public static AlterAnalyTime getInstance(){
        if(alterAnalyTime == null){
            alterAnalyTime = new AlterAnalyTime();
        }
        return alterAnalyTime;
    }
    
    /**
     * Removing the pending low message before queueing a new one restarts the 15 second window, so
     * repeated calls keep the short interval. For example, calls at 0 s and 10 s switch back to
     * 5000 ms at 25 s.
     */
    public void fastAnalytics(){
        if(handler != null){
            handler.removeMessages(WHAT_FREQ_LOW);
            handler.sendEmptyMessage(WHAT_FREQ_HIGH);
            handler.sendEmptyMessageDelayed(WHAT_FREQ_LOW, 15000);
        }
        if(AnalyticsAgent.analyticsThread != null){
            // notify is only legal while holding the object's monitor. AnalyticsThread waits on
            // itself, so this wakes it early and it then reads the new interval.
            synchronized (AnalyticsAgent.analyticsThread) {
                try {
                    AnalyticsAgent.analyticsThread.notify();
                } catch (Exception e) {
                    LogUtils.oe("analyticsThreadAlterTime", e);
                }
               
            }
        }
        
        if(AnalyticsAgent.subWidgetReportThread != null){
            synchronized (AnalyticsAgent.subWidgetReportThread) {
                try {
                    AnalyticsAgent.subWidgetReportThread.notify();
                } catch (Exception e) {
                    LogUtils.oe("subWidgetReportThreadAlterTime", e);
                }
                  
            }
        }
    }
    
    @Override
    public void interrupt() {
        super.interrupt();
        if(handler != null){
            handler.removeMessages(WHAT_FREQ_HIGH);
            handler.removeMessages(WHAT_FREQ_LOW);
            handler.getLooper().quit();
        }
        // Cleared so getInstance creates a fresh thread instead of returning one whose looper has
        // quit.
        alterAnalyTime = null;
    }
    
    @Override
    public void run() {
        // The no-argument Handler binds to the calling thread's looper, so prepare must run before
        // the handler is created.
        Looper.prepare();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case WHAT_FREQ_HIGH:
                    LogUtils.logDebugO("AnalyticsFrequency High: "+INTERVAL_TIME_SHORT);
                    AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                    SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_SHORT;
                    break;
                case WHAT_FREQ_LOW:
                    LogUtils.logDebugO("AnalyticsFrequency Low: "+INTERVAL_TIME_LONG);
                    AnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                    SubWidgetAnalyticsThread.INTERVAL_TIME = INTERVAL_TIME_LONG;
                    break;
                default:
                    break;
                }
            };
        };
        // The first call is made here because the handler is null before this point.
        fastAnalytics();
        // Blocks, dispatching messages, until interrupt quits the looper.
        Looper.loop();
    }
}
