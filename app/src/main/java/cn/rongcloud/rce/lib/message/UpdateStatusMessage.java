/*
 * Carries an id, a version number and a CommandType chosen from ten numbered update kinds,
 * registered as RCE:UpdateStatus with the STATUS flag. The byte[] constructor maps the JSON keys
 * uid, version and updateType onto these fields, converting the integer through
 * CommandType.valueOf(int). The Parcel path stores the command as its integer value, with -1
 * standing for null. A parcel round trip therefore keeps an unknown command as null.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:UpdateStatus", flag = MessageTag.STATUS)
public class UpdateStatusMessage extends MessageContent {

    private String id;
    private CommandType commandType;
    private long version;

    /**
     * Leaves id null, version 0 and commandType null.
     */
    public UpdateStatusMessage() {

    }

    protected UpdateStatusMessage(Parcel in) {
        id = in.readString();
        version = in.readLong();
        int readInt = in.readInt();
        // -1 marks a null command written by writeToParcel. Any other integer is looked up, and
        // one outside 1 to 10 also becomes null.
        commandType = readInt == -1 ? null : CommandType.valueOf(readInt);
    }

    public static final Creator<UpdateStatusMessage> CREATOR = new Creator<UpdateStatusMessage>() {
        @Override
        public UpdateStatusMessage createFromParcel(Parcel in) {
            return new UpdateStatusMessage(in);
        }

        @Override
        public UpdateStatusMessage[] newArray(int size) {
            return new UpdateStatusMessage[size];
        }
    };

    public UpdateStatusMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            id = jsonObj.optString("uid");
            version = jsonObj.optLong("version");
            // A missing updateType gives optInt's default 0, which matches no constant, so
            // commandType becomes null. For example, updateType 5 maps to Depart_Updated.
            commandType = CommandType.valueOf(jsonObj.optInt("updateType"));
        } catch (JSONException e) {
            RceLog.e("UpdateStatusMessage", "JSONException " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(version);
        dest.writeInt(commandType == null ? -1 : commandType.getValue());
    }

    public enum CommandType {
        Fav_Group_Updated("Fav group updated", 1),
        Fav_Contact_Updated("Fav contact updated", 2),
        Conversation_Setting_Updated("Conversation setting updated", 3),
        Company_Updated("Company updated", 4),
        Depart_Updated("Department updated", 5),
        Duty_Updated("Duty updated", 6),
        User_Setting_Updated("User setting updated", 7),
        Staff_Updated("staff updated", 8),
        Password_Updated("Password updated", 9),
        Depart_Member_Updated("Depart member updated", 10);

        private String name;
        private int value;

        CommandType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Scans the ten constants by their numeric value and returns null rather than throwing
         * when none matches. It overloads the built-in valueOf(String), which looks up by constant
         * name.
         */
        public static CommandType valueOf(int value) {
            for (CommandType commandType : values()) {
                if (value == commandType.getValue()) {
                    return commandType;
                }
            }
            return null;
        }

        /**
         * Returns the descriptive label, such as "Department updated". The built-in name() differs
         * and returns "Depart_Updated".
         */
        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
