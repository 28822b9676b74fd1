package cn.rongcloud.rce.update;

/**
 * Progress of UpdateService's download, called on the download thread.
 */
public interface DownloadCallback {
    void onConnected();

    void onProgress(int progress);

    void onCompleted();

    void onError();
}
