/*
 * Decodes a group join-verification notice into an action code, a raw data string, a list of
 * target users and optional last-receiver details. It is built either from a JSON payload or from
 * an Android Parcel. After the base-class fields, the Parcel constructor and writeToParcel must
 * share one field order: action int, data, target-user list, then LastReceiverInfo. Each target
 * user is held as a one-entry map from id to name, and the id and name getters flatten those maps.
 * Action codes not listed in the enum decode to ACTION_UNSUPPORT.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.model.LastReceiverInfo;

import io.rong.imlib.MessageTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进群验证消息
 */
@MessageTag(value = "RCE:GrpRcvNtfy" , flag = 1)
public class GroupJoinVerifyNotifyMessage extends BaseGroupNotifyMessage {

    /**
     * Each element is a one-entry map from user id to name, so list order follows the JSON array
     * and a repeated id stays as a separate entry.
     */
    private List<Map<String, String>> targetUsers;
    private GroupReceiverActionType actionType;
    private String data;
    /**
     * Stays null when the payload has no "lastReceiver" object.
     */
    private LastReceiverInfo lastReceiverInfo = null;

    public static final Creator<GroupJoinVerifyNotifyMessage> CREATOR = new Creator<GroupJoinVerifyNotifyMessage>() {
        @Override
        public GroupJoinVerifyNotifyMessage createFromParcel(Parcel source) {
            return new GroupJoinVerifyNotifyMessage(source);
        }

        @Override
        public GroupJoinVerifyNotifyMessage[] newArray(int size) {
            return new GroupJoinVerifyNotifyMessage[size];
        }
    };

    protected GroupJoinVerifyNotifyMessage(Parcel in) {
        super(in);
        // Must read in the same order that writeToParcel writes; reading a field out of place
        // would misalign every field after it.
        actionType = GroupReceiverActionType.getActionType(in.readInt());
        data = in.readString();
        targetUsers = new ArrayList<Map<String, String>>();
        in.readList(targetUsers, Map.class.getClassLoader());
        lastReceiverInfo = in.readParcelable(LastReceiverInfo.class.getClassLoader());
    }

    public GroupJoinVerifyNotifyMessage(byte[] data){
        super(data);
        // Decodes the bytes with the platform default charset.
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.data = jsonObject.optString("data");
            // optInt returns 0 for a missing or non-numeric "action", and 0 maps to
            // ACTION_UNSUPPORT.
            this.actionType = GroupReceiverActionType.getActionType(jsonObject.optInt("action"));
            // getJSONArray throws when "targetUsers" is missing or not an array. The catch then
            // leaves targetUsers and lastReceiverInfo null, while data and actionType are already
            // set.
            JSONArray targetUserArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<Map<String, String>>();
            for(int i = 0; i < targetUserArray.length(); i++){
                // A non-object element throws here, which drops the remaining users and the
                // lastReceiver parse, keeping only the users added so far.
                JSONObject user = targetUserArray.getJSONObject(i);
                String id = user.optString("id");
                String name = user.optString("name");
                Map<String, String> userMap = new HashMap<>();
                // For example, {"id":"u1","name":"Ann"} becomes {u1=Ann}, and a missing key
                // becomes an empty string through optString.
                userMap.put(id, name);
                targetUsers.add(userMap);
            }

            // optJSONObject returns null for a missing or non-object "lastReceiver", so no
            // LastReceiverInfo is built.
            JSONObject lastReceiverJO = jsonObject.optJSONObject("lastReceiver");
            if(lastReceiverJO != null){
                lastReceiverInfo = new LastReceiverInfo();
                // The JSON "id" and "name" here fill the group id and group name. The receiver and
                // requester use their own prefixed keys, and a missing create_dt or update_dt
                // becomes 0.
                lastReceiverInfo.setGroupId(lastReceiverJO.optString("id"));
                lastReceiverInfo.setGroupName(lastReceiverJO.optString("name"));
                lastReceiverInfo.setReceiverId(lastReceiverJO.optString("receiver_id"));
                lastReceiverInfo.setReceiverName(lastReceiverJO.optString("receiver_name"));
                lastReceiverInfo.setRequesterId(lastReceiverJO.optString("requester_id"));
                lastReceiverInfo.setRequesterName(lastReceiverJO.optString("requester_name"));
                lastReceiverInfo.setReceiverStatus(lastReceiverJO.optInt("receiver_status"));
                lastReceiverInfo.setReceiverPortrait(lastReceiverJO.optString("receiver_portrait_url"));
                lastReceiverInfo.setCreateTime(lastReceiverJO.optLong("create_dt"));
                lastReceiverInfo.setUpdateTime(lastReceiverJO.optLong("update_dt"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getData() {
        return data;
    }

    public GroupReceiverActionType getActionType() {
        return actionType;
    }

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    public LastReceiverInfo getLastReceiverInfo() {
        return lastReceiverInfo;
    }

    /**
     * The null check covers a JSON decode that threw before the list was created. For example,
     * [{u1=Ann},{u2=Bo}] gives [u1, u2].
     */
    public List<String> getTargetUserIds(){
        List<String> list = new ArrayList<>();
        if(targetUsers == null){
            return list;
        }
        for(Map<String, String> map : targetUsers){
            list.addAll(map.keySet());
        }

        return list;
    }

    /**
     * Walks the same maps in the same order as getTargetUserIds, so index i in both lists refers
     * to the same user.
     */
    public List<String> getTargetUserNames(){
        List<String> list = new ArrayList<>();
        if(targetUsers == null){
            return list;
        }
        for(Map<String, String> map : targetUsers){
            list.addAll(map.values());
        }

        return list;
    }

    public enum GroupReceiverActionType{
        ACTION_UNSUPPORT(0,"UnSupport"),
        INVITE(1,"invite"),
        CONFIRM_SUCCESS(2,"comfirmSuccess"),
        CONFIRM_DELETE(3,"comfirmDelete"),
        CLEAR_GROUP(4,"clearGroup"),
        CLEAR_ALL(5,"clearAll"),
        CLEAR_UNREAD(6,"ClearUnread");

        private int value;

        private String msg;

        GroupReceiverActionType(int value , String msg){
            this.value = value;
            this.msg = msg;
        }

        /**
         * Scans every constant for a matching code; an unknown code such as 7 or -1 yields
         * ACTION_UNSUPPORT rather than null.
         */
        public static GroupReceiverActionType getActionType(int value){
            for(GroupReceiverActionType type : values()){
                if(type.value == value){
                    return type;
                }
            }

            return ACTION_UNSUPPORT;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null action is written as 0, so the Parcel constructor reads it back as
        // ACTION_UNSUPPORT.
        if(actionType == null){
            dest.writeInt(GroupReceiverActionType.ACTION_UNSUPPORT.value);
        }else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(data);
        dest.writeList(targetUsers);
        dest.writeParcelable(lastReceiverInfo, flags);
    }
}
