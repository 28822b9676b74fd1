/*
 * Adapts Callback so results reach subclasses on the UI thread: the final onSuccess and onFail
 * post to TaskManager's UI handler, subclasses implement onSuccessOnUiThread, and they may
 * override onFailOnUiThread.
 */
package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.log.RceLog;

public abstract class SimpleResultCallback<T> implements Callback<T> {

    private static final String TAG = "SimpleResultCallback";

    @Override
    public final void onFail(final RceErrorCode errorCode) {
        RceLog.e(TAG, "onFail: " + errorCode);
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        });
    }

    @Override
    public final void onSuccess(final T t) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread(t);
            }
        });
    }

    public abstract void onSuccessOnUiThread(T t);

    /**
     * Does nothing by default, so unless a subclass overrides it, a failure is only logged.
     */
    public void onFailOnUiThread(RceErrorCode errorCode) {
    }


}
