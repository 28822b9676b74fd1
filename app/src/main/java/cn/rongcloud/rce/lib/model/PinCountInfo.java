package cn.rongcloud.rce.lib.model;

/**
 * Reply of the PIN count requests.
 */
public class PinCountInfo {
    private int count;

    public int getCount() {
        return count;
    }
}
