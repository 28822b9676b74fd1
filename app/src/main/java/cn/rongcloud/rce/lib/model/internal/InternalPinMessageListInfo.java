/*
 * Holds the PINs of one page under "data", with the reply's count, total_count and offset as plain
 * ints.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.PinMessageInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of PINs from /pins, /pins/inbox or /pins/outbox.
 */
public class InternalPinMessageListInfo {
    private List<PinMessageInfo> data;
    /**
     * Each int is 0 when its key is missing; total_count is named explicitly for its snake case.
     */
    private int count;
    @SerializedName("total_count")
    private int totalCount;
    private int offset;

    public List<PinMessageInfo> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getOffset() {
        return offset;
    }
}
