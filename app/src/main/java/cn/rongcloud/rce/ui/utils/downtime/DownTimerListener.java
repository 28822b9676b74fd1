/*
 * Countdown callbacks: each tick reports the milliseconds left, and onFinish marks the end.
 */
package cn.rongcloud.rce.ui.utils.downtime;

public interface DownTimerListener {

    void onTick(long millisUntilFinished);

    void onFinish();
}
