/*
 * Models one page of a department's member list as parsed by Gson, with paging position, page
 * size, total and returned counts, and the members themselves.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InternalDepartmentMemberListInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("offset")
    private Integer offset;
    @SerializedName("limit")
    private Integer limit;
    @SerializedName("total_count")
    private Integer totalCnt;
    @SerializedName("count")
    private Integer currentCnt;
    /**
     * Starts as an empty list so getData is non-null when the JSON has no "data" key, unless
     * setData is given null.
     */
    @SerializedName("data")
    private List<DepartmentMemberInfo> data = new ArrayList<DepartmentMemberInfo>();

    public Integer getCurrentCnt() {
        return currentCnt;
    }

    public List<DepartmentMemberInfo> getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getTotalCnt() {
        return totalCnt;
    }

    public void setCurrentCnt(Integer currentCnt) {
        this.currentCnt = currentCnt;
    }

    public void setData(List<DepartmentMemberInfo> data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }


    public void setTotalCnt(Integer totalCnt) {
        this.totalCnt = totalCnt;
    }
}
