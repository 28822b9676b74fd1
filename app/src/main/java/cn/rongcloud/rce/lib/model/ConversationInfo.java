/*
 * Holds the per-conversation settings parsed from JSON: background image URL, conversation type,
 * do-not-disturb flag, target id and pin-to-top flag. Getters and setters pass values through
 * unchanged.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class ConversationInfo {
    /**
     * Starts as "", so a missing background_url reads as empty rather than null.
     */
    @SerializedName("background_url")
    private String background = "";
    @SerializedName("conversation_type")
    private int conversationType;
    /**
     * The field mute is filled from the JSON key not_disturb and read with isMute().
     */
    @SerializedName("not_disturb")
    private boolean mute;
    @SerializedName("target_id")
    private String targetId;
    @SerializedName("top")
    private boolean top;

    public String getBackground() {
        return background;
    }

    public int getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isTop() {
        return top;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setTop(boolean top) {
        this.top = top;
    }
}
