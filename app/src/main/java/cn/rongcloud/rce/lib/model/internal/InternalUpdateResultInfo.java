package cn.rongcloud.rce.lib.model.internal;

/**
 * Reply of an update: the record's new version.
 */
public class InternalUpdateResultInfo {
    private int version;

    public int getVersion() {
        return version;
    }
}
