/*
 * Holds staff under "data" and the reply's timestamp, the same shape for the diff and the batch
 * reply; a missing key leaves null or 0.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

/**
 * Staff list of /staffs/diff/{timestamp} and /staffs/batch.
 */
public class InternalStaffList {
    private List<StaffInfo> data;
    private long timestamp;

    public List<StaffInfo> getStaffInfoList() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
