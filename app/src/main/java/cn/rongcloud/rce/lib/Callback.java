package cn.rongcloud.rce.lib;

/**
 * Result of a task call: onSuccess with the result, or onFail with the error code.
 */
public interface Callback<T> {
    void onSuccess(T t);

    void onFail(RceErrorCode errorCode);
}
