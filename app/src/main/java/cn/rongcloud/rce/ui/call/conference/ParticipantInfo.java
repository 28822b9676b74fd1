/*
 * Mutable holder for one participant entry: a type code, which is one of the four TYPE_ constants,
 * plus a user id and a phone number.
 */
package cn.rongcloud.rce.ui.call.conference;

public class ParticipantInfo {

    public final static int TYPE_ADD = 1;
    public final static int TYPE_DELETE = 2;
    public final static int TYPE_INTERNAL = 3;
    public final static int TYPE_EXTERNAL = 4;

    private int type;// 1：添加 2：删除 3：内招参会人 4：外呼参会人
    private String phoneNum;
    private String userId;


    /**
     * The arguments come in the order type, userId, phoneNum, which differs from the field order.
     */
    public ParticipantInfo(int type, String userId, String phoneNum) {
        this.type = type;
        this.userId = userId;
        this.phoneNum = phoneNum;
    }


    public String getPhoneNum() {
        return phoneNum;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }


    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
