/*
 * Carries a group membership change: an action code (invite, join, kick or quit) and the users it
 * applies to. It is built from a JSON payload or restored from a Parcel. After the base-class
 * fields, this Parcel layout puts the target-user list before the action int, so the constructor
 * and writeToParcel must keep that order together. Each target user is a one-entry id-to-name map,
 * and the getters flatten those maps into id and name lists.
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
 * 群成员改变消息
 */
@MessageTag(value = "RCE:GrpMemChanged" , flag = 1)
public class GroupMemberChangedNotifyMessage extends BaseGroupNotifyMessage {

    /**
     * Starts as an empty list so the id and name getters can loop without a null check even when
     * decoding fails.
     */
    private List<Map<String, String>> targetUsers = new ArrayList<Map<String, String>>();
    private GroupActionType actionType;

    public static final Creator<GroupMemberChangedNotifyMessage> CREATOR = new Creator<GroupMemberChangedNotifyMessage>() {
        @Override
        public GroupMemberChangedNotifyMessage createFromParcel(Parcel source) {
            return new GroupMemberChangedNotifyMessage(source);
        }

        @Override
        public GroupMemberChangedNotifyMessage[] newArray(int size) {
            return new GroupMemberChangedNotifyMessage[size];
        }
    };

    protected GroupMemberChangedNotifyMessage(Parcel in) {
        super(in);
        targetUsers = new ArrayList<Map<String, String>>();
        // The list comes before the action here, mirroring writeToParcel.
        in.readList(targetUsers, Map.class.getClassLoader());
        actionType = GroupActionType.getActionType(in.readInt());
    }

    /**
     * The action is read before "targetUsers". A missing or non-array "targetUsers" therefore
     * still leaves the action set but leaves targetUsers empty.
     */
    public GroupMemberChangedNotifyMessage(byte[] data){
        super(data);
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing or non-numeric "action" gives 0 through optInt, which maps to
            // ACTION_UNSUPPORT.
            this.actionType = GroupActionType.getActionType(jsonObject.optInt("action"));
            JSONArray targetUserArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<Map<String, String>>();
            for(int i = 0; i < targetUserArray.length(); i++){
                JSONObject user = targetUserArray.getJSONObject(i);
                String id = user.optString("id");
                String name = user.optString("name");
                Map<String, String> userMap = new HashMap<>();
                // A missing "id" or "name" becomes an empty string; for example, {"id":"u7"} gives
                // {u7=""}.
                userMap.put(id, name);
                targetUsers.add(userMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public GroupActionType getActionType() {
        return actionType;
    }

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    /**
     * For example, [{u1=Ann},{u2=Bo}] gives [u1, u2], and getTargetUserNames returns [Ann, Bo] in
     * the same order.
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
        ACTION_UNSUPPORT(0,"Unsupport"),
        ACTION_INVITE(1,"Invite"),
        ACTION_JOIN(2,"Join"),
        ACTION_KICK(3,"Kick"),
        ACTION_QUIT(4,"Quit");

        private int value;

        private String msg;

        GroupActionType(int value , String msg){
            this.value = value;
            this.msg = msg;
        }

        /**
         * Matches on the stored code; any unlisted code returns ACTION_UNSUPPORT.
         */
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
        dest.writeList(targetUsers);
        // The action is written last because the Parcel constructor reads it after the list.
        dest.writeInt(actionType.value);
    }

}
