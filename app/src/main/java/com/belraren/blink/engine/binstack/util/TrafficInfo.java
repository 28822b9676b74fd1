/*
 * Measures this app's network throughput from the per-uid TrafficStats byte counters and, once
 * started, reports it to a Handler each second. startCalculateNetSpeed sets three baselines and
 * schedules a Timer. Each tick calls the three speed getters, wraps the results in a NetSpeed and
 * sends it as a message with what 1. Each getter returns the kilobytes moved since its own
 * previous reading, then moves its baseline forward. uid is static, so the latest constructor call
 * sets it for every instance.
 */
package com.belraren.blink.engine.binstack.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficInfo {

    private long preRxBytes = 0;
    private long preTxBytes = 0;
    private long preRTxBytes = 0;
    private static final String LOG_TAG = "test";
    private static final int UNSUPPORTED = -1;
    private Timer mTimer = null;
    private final int UPDATE_FREQUENCY = 1;
    /**
     * Counts timer ticks up to UPDATE_FREQUENCY. With both at 1, every tick sends a message.
     */
    private int times = 1;
    private Handler mHandler;
    private Context mContext;
    /**
     * Values are kilobytes per timer interval, rounded to one decimal, or 0.0 when a reading is
     * discarded.
     */
    public class NetSpeed{
        public double sendSpeed;
        public double rcvSpeed;
        public double totalSpeed;
    }

    static int uid;
    private static TrafficInfo instance;

    /**
     * Only the first call builds the instance; any Context and Handler passed later are ignored.
     */
    public static TrafficInfo getInstant(Context mContext,Handler mHandler){
        if(instance==null)
            instance = new TrafficInfo(mContext,mHandler);
        return instance;
    }

    public TrafficInfo(Context context,Handler mHandler) {
        mContext = context;
        this.mHandler = mHandler;
        uid = getUid();
    }

    public TrafficInfo(Context context,Handler mHandler,int uid) {
        mContext = context;
        this.mHandler = mHandler;
        TrafficInfo.uid = uid;
    }

    /**
     * Example: baseline 2,048,000 and counter 2,150,400 give 102,400 bytes, which /1024 is 100.0.
     * A zero baseline is first set to the current counter, so that reading is 0.0. A negative
     * delta, or one above 10000, also reads as 0.0.
     */
    public double getNetSendSpeed(){
        double data = 0.0;
        long tag_speed = getSndTraffic();
        if(preRxBytes == 0)preRxBytes = tag_speed;
        long net_speed = tag_speed - preRxBytes;
        preRxBytes = tag_speed;
        data = net_speed / 1024.0;
        if(data > 10000 || data < 0){
            data = 0.0;
        }else{
            BigDecimal b = new BigDecimal(data);
            data = b.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();

        }
        return data;
    }

    public double getNetRcvSpeed(){
        double data = 0.0;
        long tag_speed = getRcvTraffic();
        if(preTxBytes == 0) preTxBytes = tag_speed;
        long net_speed = tag_speed - preTxBytes;
        preTxBytes = tag_speed;
        data = net_speed / 1024.0;
        if(data > 10000 || data< 0 ){
            data = 0.0;
        }else {
            BigDecimal b = new BigDecimal(data);
            data = b.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return data;
    }

    public double getNetTotalSpeed(){
        double data = 0.0;
        long tag_speed = getTrafficInfo();
        if(preRTxBytes == 0) preRTxBytes = tag_speed;
        long net_speed = tag_speed - preRTxBytes;
        preRTxBytes = tag_speed;
        data = net_speed / 1024.0;
        if(data > 10000 || data< 0 ){
            data = 0.0;
        }else {
            BigDecimal b = new BigDecimal(data);
            data = b.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return data;
    }

    /**
     * Both branches return the counter itself, so -1 from TrafficStats passes through as
     * UNSUPPORTED.
     */
    public long getRcvTraffic() {
        long rcv_bytes = TrafficStats.getUidRxBytes(uid);
        if (rcv_bytes != UNSUPPORTED) {
            return rcv_bytes;
        } else {
            return UNSUPPORTED;
        }
    }

    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public long getSndTraffic(){
        long snd_bytes = TrafficStats.getUidTxBytes(uid);
        if(snd_bytes!=UNSUPPORTED){
            return snd_bytes;
        }else{
            return UNSUPPORTED;
        }
    }

    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * If either counter is unsupported, the total is -1 too.
     */
    public long getTrafficInfo(){
        long rcv_bytes = getRcvTraffic();
        long snd_bytes = getSndTraffic();
        if(rcv_bytes != UNSUPPORTED && snd_bytes != UNSUPPORTED){
            return rcv_bytes + snd_bytes;
        } else {
            return UNSUPPORTED;
        }
    }

    public void startCalculateNetSpeed() {
        // baselines match the counters read by getNetSendSpeed and getNetRcvSpeed
        preRxBytes = getSndTraffic();
        preTxBytes = getRcvTraffic();
        preRTxBytes = getTrafficInfo();
        // Cancelling a running timer first keeps a restart from leaving two tasks sending
        // messages.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimer == null) {
            mTimer = new Timer();
            // The first run comes after 1000 ms, then one every 1000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. The getters move the baselines, so reading speeds
                    // elsewhere while the timer runs shortens the interval the next message
                    // covers.
                    if(times == UPDATE_FREQUENCY){
                        Message msg = new Message();
                        msg.what = 1;
                        NetSpeed netSpeed = new NetSpeed();
                        netSpeed.sendSpeed = getNetSendSpeed();
                        netSpeed.rcvSpeed = getNetRcvSpeed();
                        netSpeed.totalSpeed = getNetTotalSpeed();
                        msg.obj = netSpeed;
                        mHandler.sendMessage(msg);
                        times = 1;
                    }else {
                        times++;
                    }

                }
            },1000, 1000);
        }
    }

    public void stopCalculateNetSpeed(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Returns -1 when the package lookup fails; the exception is only printed.
     */
    public int  getUid() {
        ApplicationInfo info;
        try {
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            return info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
