/*
 * Wraps CountDownTimer so a countdown can be restarted and asked whether it is running. downing is
 * true from startDown until onFinish or stopDown.
 */
package cn.rongcloud.rce.ui.utils.downtime;

import android.os.CountDownTimer;

/**
 * A countdown that ticks each second and tells its listener; isDwoning says whether it still runs.
 */
public class DownTimer {
    private DownTimerListener listener;
    private CountDownTimer timer;
    private boolean downing;

    public void setListener(DownTimerListener listener) {
        this.listener = listener;
    }

    public void startDown(long millis) {
        // Cancels any earlier countdown first, so at most one runs at a time.
        stopDown();
        downing = true;
        // Ticks about once a second with the time left, then calls onFinish. A cancelled timer
        // calls neither.
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                downing = false;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        timer.start();
    }

    public void stopDown() {
        if (timer != null) {
            timer.cancel();
        }
        downing = false;
    }

    public boolean isDwoning() {
        return downing;
    }
}
