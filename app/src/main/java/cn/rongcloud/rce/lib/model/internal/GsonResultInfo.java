package cn.rongcloud.rce.lib.model.internal;

/**
 * The app server's reply envelope {code, msg, result}, with the result as the caller's type.
 */
public class GsonResultInfo<T> extends GsonBaseInfo {
    private T result;

    public T getResult() {
        return result;
    }
}
