package cn.rongcloud.rce.lib.conference.net;

import cn.rongcloud.rce.lib.conference.ConferenceCallErrorCode;

/**
 * Result of a conference request.
 */
public interface Callback<T> {
    void onSuccess(T t);

    void onFail(ConferenceCallErrorCode errorCode);
}
