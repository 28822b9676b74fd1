/*
 * Shared base for group notification contents: it pulls the operator's and the group's id and name
 * out of a JSON payload or a Parcel. Subclasses add their own fields on top of both paths. encode
 * produces an empty array, so these fields arrive only as input.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: RCE群系统消息类型定义
 */
public abstract class BaseGroupNotifyMessage extends MessageContent {

    protected String operatorId;

    protected String operatorName;

    protected String groupId;

    protected String groupName;

    /**
     * getJSONObject is strict. A payload without "operatorUser" leaves all four fields null, and
     * one without "targetGroup" keeps the operator fields but leaves the group fields null. A
     * present object that lacks "id" or "name" gives an empty string through optString.
     */
    public BaseGroupNotifyMessage(byte[] data) {
        String jsonStr = new String(data);
        try {
            JSONObject object = new JSONObject(jsonStr);
            JSONObject operatorUser = object.getJSONObject("operatorUser");
            this.operatorId = operatorUser.optString("id");
            this.operatorName = operatorUser.optString("name");

            JSONObject targetGroup = object.getJSONObject("targetGroup");
            this.groupId = targetGroup.optString("id");
            this.groupName = targetGroup.optString("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses call this first and then read their own fields, matching writeToParcel, which
     * writes these four strings before any subclass data.
     */
    protected BaseGroupNotifyMessage(Parcel in) {
        operatorId = in.readString();
        operatorName = in.readString();
        groupId = in.readString();
        groupName = in.readString();
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(operatorId);
        dest.writeString(operatorName);
        dest.writeString(groupId);
        dest.writeString(groupName);
    }

}
