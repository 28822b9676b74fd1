/*
 * Lets worker code report a pin operation's success, failure or progress from any thread and have
 * it handled on the UI thread. Each call to onSuccess, onFail or onProgress posts a Runnable to
 * TaskManager's UI handler, which later calls the matching OnUiThread method. Subclasses must
 * implement onSuccessOnUiThread; the failure and progress hooks do nothing by default.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskManager;

public abstract class PinResultCallBack {
    /**
     * 回调成功操作的接口
     */
    public abstract void onSuccessOnUiThread();

    public void onSuccess() {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread();
            }
        });
    }

    /**
     * 回调错误操作的接口
     */
    public void onFailOnUiThread(RceErrorCode errorCode) {
    }

    /**
     * errorCode is final so the Runnable can capture it. The hook runs later, after this method
     * has returned.
     */
    public void onFail(final RceErrorCode errorCode) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        });
    }

    public void onProgressOnUiThread(int progress) {

    }

    /**
     * Posts are queued, so several progress calls reach the UI thread in the order they were made.
     */
    public void onProgress(final int progress) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgressOnUiThread(progress);
            }
        });
    }

}
