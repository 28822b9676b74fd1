package cn.rongcloud.rce.update;

/**
 * Told by MeFragment when the server offers an optional update.
 */
public interface LoginStateObserver {
    void onUpdateAvailable();
}
