package cn.rongcloud.rce.lib.net;

/**
 * Upload or download progress in percent.
 */
public interface ProgressCallback {
    void onProgress(int progress);
}
