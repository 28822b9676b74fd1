/*
 * Holds the selection limits for VoIP and conference calls, plus an intent action string.
 */
package cn.rongcloud.rce.ui.call;

public class CallConst {

    public static final int VOIP_MAX_SELECT_COUNT = 9;

    public static final int CONFERENCE_MAX_PERSON = 16;

    public static final String ACTION_RESUME_CONFERENCE_CALL
            = "cn.rongcloud.rce.intent.RESUME_CONFERENCE_CALL";
}
