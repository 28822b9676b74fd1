/*
 * Holds the changed departments under "data" and the reply's timestamp. A missing "data" key
 * leaves the list null, and a missing timestamp leaves 0.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DepartmentInfo;

import java.util.List;

/**
 * Reply of /departments/diff/{timestamp}: departments changed since then.
 */
public class InternalDepartmentList {
    private List<DepartmentInfo> data;
    private long timestamp;

    public List<DepartmentInfo> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
