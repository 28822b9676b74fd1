/*
 * Maps friend-request states to the numeric codes stored in request data, each with a short text.
 * getFriendStatus turns a code back into a constant by scanning all of them.
 */
package cn.rongcloud.rce.lib.model;

public enum FriendStatus {
    /**
     * 好友，且用户发起请求
     */
    INVITE(0, "invite"),
    /**
     * 好友，且用户被请求
     */
    INVITED(1, "invited"),
    /**
     * 不是好友，有进来的请求，用户选择接受
     */
    ACCEPT(2, "accept"),
    /**
     * 好友，接受别人添加好友请求后
     */
    ACCEPTED(3, "accepted"),
    /**
     * 发起的好友请求超时
     */
    TIME_OUT(4, "time out");
    private int value;
    private String msg;

    FriendStatus(int value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    /**
     * Linear scan over the constants; for example 2 returns ACCEPT, and a code that matches none,
     * such as 9, returns null.
     */
    public static FriendStatus getFriendStatus(int value) {
        for (FriendStatus friendStatus : FriendStatus.values()) {
            if (friendStatus.value == value) {
                return friendStatus;
            }
        }
        return null;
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

    /**
     * Changes the code of this constant for the whole process, so later getFriendStatus lookups
     * match the new number.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
