/*
 * Callback base whose onSuccess and onFail post to the UI handler and then run the matching
 * abstract method there; onFail also passes a response value along with the error code.
 */
package cn.rongcloud.rce.lib;

public abstract class ErrorResultCallBack<T> {
    public void onSuccess(final T response) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread(response);
            }
        });
    }

    public void onFail(final RceErrorCode errorCode, final T response) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode, response);
            }
        });
    }

    public abstract void onFailOnUiThread(RceErrorCode errorCode, T response);

    public abstract void onSuccessOnUiThread(T response);
}
