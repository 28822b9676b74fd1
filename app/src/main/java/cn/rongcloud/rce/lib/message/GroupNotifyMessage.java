/*
 * Carries a general group event as an action code, a raw data string and a list of target users.
 * The events include creation, dismissal, notices, renames, manager updates and mute changes. It
 * is decoded from JSON or restored from a Parcel, whose layout after the base class is action,
 * data, then the target-user list; the constructor and writeToParcel must agree on it. Target
 * users are one-entry id-to-name maps flattened by the getters. Action codes are not contiguous,
 * so lookup matches on the stored code and falls back to ACTION_UNSUPPORT.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群通知消息
 */
@MessageTag(value = "RCE:GrpNtfy" , flag = 1)
public class GroupNotifyMessage extends BaseGroupNotifyMessage {


    private String data;
    private GroupActionType actionType;
    /**
     * Starts as an empty list so the id and name getters can loop without a null check.
     */
    private List<Map<String, String>> targetUsers = new ArrayList<Map<String, String>>();

    public static final Creator<GroupNotifyMessage> CREATOR = new Creator<GroupNotifyMessage>() {
        @Override
        public GroupNotifyMessage createFromParcel(Parcel source) {
            return new GroupNotifyMessage(source);
        }

        @Override
        public GroupNotifyMessage[] newArray(int size) {
            return new GroupNotifyMessage[size];
        }
    };

    protected GroupNotifyMessage(Parcel in) {
        super(in);
        // Reads in the same order that writeToParcel writes: action, data, target users.
        actionType = GroupActionType.getActionType(in.readInt());
        data = in.readString();
        targetUsers = new ArrayList<Map<String, String>>();
        in.readList(targetUsers, Map.class.getClassLoader());
    }

    /**
     * A missing or non-array "targetUsers" throws after data and action are set, leaving
     * targetUsers empty.
     */
    public GroupNotifyMessage(byte[] data){
        super(data);
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.data = jsonObject.optString("data");
            // For example, "action":21 gives ACTION_MUTE_OPEN, while a missing action gives 0 and
            // so ACTION_UNSUPPORT.
            this.actionType = GroupActionType.getActionType(jsonObject.optInt("action"));
            JSONArray targetUserArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<Map<String, String>>();
            for(int i = 0; i < targetUserArray.length(); i++){
                JSONObject user = targetUserArray.getJSONObject(i);
                String id = user.optString("id");
                String name = user.optString("name");
                Map<String, String> userMap = new HashMap<>();
                // Each user becomes its own one-entry map, with empty strings for a missing id or
                // name.
                userMap.put(id, name);
                targetUsers.add(userMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getData() {
        return data;
    }

    public GroupActionType getActionType() {
        return actionType;
    }

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    /**
     * For example, [{u1=Ann},{u2=Bo}] gives [u1, u2], and getTargetUserNames returns names in the
     * same order.
     */
    public List<String> getTargetUserIds(){
        List<String> list = new ArrayList<>();
        for(Map<String, String> map : targetUsers){
            list.addAll(map.keySet());
        }

        return list;
    }

    public List<String> getTargetUserNames(){
        List<String> list = new ArrayList<>();
        for(Map<String, String> map : targetUsers){
            list.addAll(map.values());
        }

        return list;
    }

    public enum GroupActionType{
        ACTION_UNSUPPORT(0,"UnSupport"),
        ACTION_CREATE(1,"Create"),
        ACTION_DISMISS(2,"Dismiss"),
        ACTION_NOTICE(3,"Notice"),
        ACTION_RENAME(4,"Rename"),
        ACTION_NOTICE_DELETE(5,"NoticeDelete"),
        /**
         * Codes jump from 5 to 10 and from 10 to 21. Because getActionType compares these codes
         * rather than ordinals, this constant is code 10 though its ordinal is 6.
         */
        ACTION_UPDATE_GROUP_MANAGER(10,"UpdGroupManager"),
        ACTION_MUTE_OPEN(21,"OpenMute"),
        ACTION_MUTE_CLOSE(22,"CloseMute"),
        ACTION_MUTE_ADD(23,"Add"),
        ACTION_MUTE_REMOVE(24,"Remove");

        private int value;

        private String msg;

        GroupActionType(int value , String msg){
            this.value = value;
            this.msg = msg;
        }

        public static GroupActionType getActionType(int value){
            for(GroupActionType type : values()){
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
        // A null action is written as 0 so the Parcel constructor restores ACTION_UNSUPPORT.
        if(actionType == null){
            dest.writeInt(GroupActionType.ACTION_UNSUPPORT.value);
        }else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(data);
        dest.writeList(targetUsers);
    }

}
