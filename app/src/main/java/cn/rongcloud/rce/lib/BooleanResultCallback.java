/*
 * Turns a Boolean success/fail callback into two hooks that run on the UI handler. A true result
 * runs onTrueOnUiThread, while a false result or a failure runs onFalseOnUiThread.
 */
package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.log.RceLog;

/**
 * 在 UI 线程回调 boolean 结果的 callback
 */
public abstract class BooleanResultCallback implements Callback<Boolean> {

    private static final String TAG = "BooleanResultCallback";

    public abstract void onTrueOnUiThread();

    public void onFalseOnUiThread(RceErrorCode errorCode) {
    }

    @Override
    public final void onSuccess(final Boolean result) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    onTrueOnUiThread();
                } else {
                    // A false result is not an error, so the hook receives RceErrorCode.SUCCESS;
                    // only this code tells it apart from a real failure.
                    onFalseOnUiThread(RceErrorCode.SUCCESS);
                }
            }
        });
    }

    @Override
    public final void onFail(final RceErrorCode errorCode) {
        RceLog.e(TAG, "onFail: " + errorCode);

        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFalseOnUiThread(errorCode);
            }
        });
    }
}
