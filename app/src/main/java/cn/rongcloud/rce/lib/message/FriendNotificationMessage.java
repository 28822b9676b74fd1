/*
 * Friend notification content: an action type, operator and target users (each with id and name),
 * and a data string, read from a JSON payload or carried across a Parcel. encode returns an empty
 * array, so the JSON path is input only. The Parcel form stores the two users as serialized
 * objects and the action by enum ordinal, with -1 for none.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package: cn.rongcloud.rce.lib.message
 * Description: 好友通知消息
 */
@MessageTag(value = "RCE:ContactNtfy", flag = 0)
public class FriendNotificationMessage extends MessageContent {

    private UserInfo operator;

    private UserInfo target;

    /**
     * 请求行为
     */
    private FriendActionType  actionType;

    private String data;

    /**
     * Serializable so that writeToParcel can store each user with writeSerializable.
     */
    static class UserInfo implements Serializable {

        String userId;
        String name;

        UserInfo(String userId, String name) {
            this.userId = userId;
            this.name = name;
        }

    }

    /**
     * Every lookup here is strict, so the first missing key throws and stops parsing. For example,
     * without "target" the action type is set but operator, target and data stay null, because
     * both user objects are fetched before either is built. An unknown action number gives a null
     * action type.
     */
    public FriendNotificationMessage(byte[] bytes) {
        String jsonStr =  new String(bytes);
        try {

            JSONObject object = new JSONObject(jsonStr);
            this.actionType = FriendActionType.getActionType(object.getInt("actionType"));

            JSONObject operatorObj = object.getJSONObject("operator");
            JSONObject targetObj = object.getJSONObject("target");

            this.operator = new UserInfo(operatorObj.getString("userId"), operatorObj.getString("name"));
            this.target = new UserInfo(targetObj.getString("userId"), targetObj.getString("name"));
            this.data = object.getString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    protected FriendNotificationMessage(Parcel in) {
        operator = (UserInfo) in.readSerializable();
        target = (UserInfo) in.readSerializable();
        int actionTypeOrdinal = in.readInt();
        // Ordinal -1 is the marker writeToParcel uses for a null action; any other value indexes
        // the enum, so the constant order must match between writer and reader.
        this.actionType = actionTypeOrdinal == -1 ? null : FriendActionType.values()[actionTypeOrdinal];
        data = in.readString();
    }

    public static final Parcelable.Creator<FriendNotificationMessage> CREATOR = new Parcelable.Creator<FriendNotificationMessage>() {
        @Override
        public FriendNotificationMessage createFromParcel(Parcel source) {
            return new FriendNotificationMessage(source);
        }

        @Override
        public FriendNotificationMessage[] newArray(int size) {
            return new FriendNotificationMessage[size];
        }
    };

    /**
     * 好友请求行为类型
     */
    public enum  FriendActionType {

        ACTION_ADD(0x01, "Add"),
        ACTION_ACCEPT(0x02, "Accept"),
        ACTION_REJECT(0x03, "Reject"),
        ACTION_DELETE(0x04, "Delete");


        private int value;

        private String msg;

        FriendActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        /**
         * This is a linear search on the wire value, not the ordinal: 0x03 gives ACTION_REJECT,
         * while 0 or 5 gives null.
         */
        public static FriendActionType getActionType(int value) {
            for (FriendActionType actionType : FriendActionType.values()) {
                if (actionType.value == value) {
                    return actionType;
                }
            }
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.operator);
        dest.writeSerializable(this.target);
        dest.writeInt(this.actionType == null ? -1 : this.actionType.ordinal());
        dest.writeString(this.data);
    }


    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public  FriendActionType getActionType() {
        return actionType;
    }

    public String getData() {
        return data;
    }

    /**
     * The user getters dereference operator and target directly, so they need a message whose
     * users were set.
     */
    public String getOperatorUerName() {

        return operator.name;
    }

    public String getOperatorUserId() {

        return operator.userId;
    }

    public String getTargetUserId() {

        return target.userId;
    }

    public String getTargetUserName() {

        return target.name;

    }

    public void setActionType( FriendActionType actionType) {
        this.actionType = actionType;
    }

    public void setData(String data) {
        this.data = data;
    }
}
