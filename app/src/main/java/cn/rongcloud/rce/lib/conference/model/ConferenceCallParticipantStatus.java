/*
 * Enumerates participant call states with integer codes from -1 to 11 and maps a code back to its
 * state.
 */
package cn.rongcloud.rce.lib.conference.model;

public enum ConferenceCallParticipantStatus {
    NONE(-1),
    DIALING(0),//发起呼叫 ,
    CONNECTED(1),//通话建立 ,
    NOT_ANSWERED(2),//暂不接听 ,
    DENIED(3),//拒绝接听 ,
    POWER_OFF(4),//电话处于关机状态 ,
    OUT_OF_SERVICE(5),//未被供应区域 ,
    QUIT(6),//中止通话，退出房间 ,
    MUTE(7),//静音 ,
    HANG_UP(8),//由于房间中无其他人会产生两种情况：  ,
    //1.会议发起方挂断：房间中人员全部非通话状态 ,
    //2.发起方退出房间：房间中人员全部非通话状态
    BUSY(9),//用户正在通话，没有响应 ,
    RINGING(10),//用户收到呼叫邀请时 ,
    UN_MUTE(11);// 取消静音

    /**
     * Package-visible, so code in this package can read it without getValue.
     */
    int value;

    ConferenceCallParticipantStatus(int value) {
        this.value = value;
    }

    public static ConferenceCallParticipantStatus valueOf(int value) {
        for (ConferenceCallParticipantStatus status : ConferenceCallParticipantStatus.values()) {
            if (value == status.value) {
                return status;
            }
        }
        // Any code outside that range, such as 12, resolves to NONE rather than null.
        return NONE;
    }

    public int getValue() {
        return value;
    }
}
