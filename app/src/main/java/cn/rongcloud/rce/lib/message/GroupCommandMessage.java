/*
 * Group command content that adds an action type to the operator and group fields of its base
 * class. Both input paths run the base parse first and then read the action, either from the JSON
 * key "action" or from one int appended after the base fields in the Parcel. The Parcel stores the
 * action's wire value rather than its ordinal and decodes it with the same lookup as JSON.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 群命令消息
 */

@MessageTag(value= "RCE:GrpCmd", flag = 0)
public class GroupCommandMessage extends BaseGroupNotifyMessage {

    public enum GroupActionType {

        ACTION_UPDATE_PORTRAIT(0x01, "UpdPortrait"),
        ACTION_OPEN_JOIN_PERMIT(0x02, "OpenJoinPermit"),
        ACTION_CLOSE_JOIN_PERMIT(0x03, "CloseJoinPermit");

        private int value;

        private String msg;

        GroupActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        /**
         * Matches on the wire value: 0x02 gives ACTION_OPEN_JOIN_PERMIT, while 0, -1 or 4 give
         * null.
         */
        public static GroupActionType getActionType(int value) {
            for (GroupActionType actionType : GroupActionType.values()) {
                if (actionType.value == value) {
                    return actionType;
                }
            }
            return null;
        }
    }

    /**
     * 行为类型
     */
    private GroupActionType actionType;

    public GroupCommandMessage(byte[] data) {
        super(data);
        // The payload is parsed a second time here because the base constructor keeps no JSON
        // object.
        String jsonStr = new String(data);
        try {
            JSONObject object = new JSONObject(jsonStr);
            // optInt gives 0 for a missing "action", which matches no constant and leaves the
            // action null.
            this.actionType = GroupActionType.getActionType(object.optInt("action"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected GroupCommandMessage(Parcel in) {
        super(in);
        this.actionType = GroupActionType.getActionType(in.readInt());

    }

    public static final Parcelable.Creator<GroupCommandMessage> CREATOR = new Parcelable.Creator<GroupCommandMessage>() {
        @Override
        public GroupCommandMessage createFromParcel(Parcel source) {
            return new GroupCommandMessage(source);
        }

        @Override
        public GroupCommandMessage[] newArray(int size) {
            return new GroupCommandMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public GroupActionType getActionType() {
        return actionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // an unknown action is written as -1, which reads back as null
        dest.writeInt(this.actionType == null ? -1 : this.actionType.value);
    }
}
