/*
 * Gson model of a department member diff, with the total from "total_count" and the entries from
 * "data".
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DiffDepartmentMember;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternalDiffDepartmentMemberList {
    @SerializedName("total_count")
    private int count;
    @SerializedName("data")
    private List<DiffDepartmentMember> deptMemberList;
    /**
     * Has no SerializedName, so Gson maps it from a JSON key named "timestamp"; it stays 0 when
     * that key is absent.
     */
    private long timestamp;

    public int getCount() {
        return count;
    }

    public List<DiffDepartmentMember> getDeptMemberList() {
        return deptMemberList;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDeptMemberList(List<DiffDepartmentMember> deptMemberList) {
        this.deptMemberList = deptMemberList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
