/*
 * Names the kinds of user a staff record can hold, each with a text label and the int code stored
 * in StaffInfo.
 */
package cn.rongcloud.rce.lib.model;

public enum UserType {
    STAFF("staff", 0), VISITOR("visitor", 1), ROBOT("robot", 2);

    private String msg;
    private int value;

    UserType(String msg, int value) {
        this.msg = msg;
        this.value = value;
    }

    /**
     * Linear scan over the constants; an unknown code returns VISITOR instead of null, e.g. 9
     * gives VISITOR.
     */
    public static UserType valueOf(int value) {
        for (UserType userType : values()) {
            if (value == userType.getValue()) {
                return userType;
            }
        }
        return VISITOR;
    }

    public String getMsg() {
        return msg;
    }

    public int getValue() {
        return value;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
