/*
 * Holds the one count read from the reply's snake-case "unread_count" key; it is 0 when the key is
 * absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /groups/receiver_unread.
 */
public class InternalGroupUnreadCountInfo {
    @SerializedName("unread_count")
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
