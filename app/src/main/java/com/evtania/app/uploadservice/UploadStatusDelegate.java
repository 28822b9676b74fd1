package com.evtania.app.uploadservice;

/**
 * Told of an upload's progress and end, on the main thread.
 */
public interface UploadStatusDelegate {
    void onProgress(UploadInfo uploadInfo);

    void onError(UploadInfo uploadInfo, Exception exception);

    void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(UploadInfo uploadInfo);
}
