// Stand-in for the call SDK's hook through which the app carries call signalling (e.g. over its conference server).
package io.rong.calllib;

import java.util.List;

import io.rong.imlib.model.Message;

public interface IRongCallSignalSender {
    interface GetMediaIdCallback {
        void onGotMediaId(String mediaId);

        void onError(int errorCode);
    }

    interface SendSignalCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    void getMediaId(GetMediaIdCallback callback);

    void sendSignal(List<String> targetIds, Message message, String pushContent, String pushData, SendSignalCallback callback);
}
