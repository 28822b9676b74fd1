/*
 * Records one receiver of a pin: the pin and receiver ids, display name, portrait URL, and whether
 * and when that receiver confirmed. It is a plain holder with no logic. is_confirmed starts false
 * and confirm_dt starts at 0 until set.
 */
package cn.rongcloud.rce.lib.model;

public class PinReceiverInfo {

    private String pin_uid;
    private String receiver_uid;
    private String name;
    private String portrait_url;
    private boolean is_confirmed;
    private long confirm_dt;

    public long getConfirmTime() {
        return confirm_dt;
    }

    public boolean getConfirmed() {
        return is_confirmed;
    }

    public String getName() {
        return name;
    }

    public String getPinUid() {
        return pin_uid;
    }


    public String getPortraitUrl() {
        return portrait_url;
    }

    public String getReceiverUid() {
        return receiver_uid;
    }

    public void setConfirmTime(long confirmTime) {
        this.confirm_dt = confirmTime;
    }

    public void setConfirmed(boolean confirmed) {
        this.is_confirmed = confirmed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinUid(String pinId) {
        this.pin_uid = pinId;
    }

    /**
     * The argument named profileUrl is stored as portrait_url and read back by getPortraitUrl.
     */
    public void setPortraitUrl(String profileUrl) {
        this.portrait_url = profileUrl;
    }

    public void setReceiverUid(String receiverId) {
        this.receiver_uid = receiverId;
    }
}
