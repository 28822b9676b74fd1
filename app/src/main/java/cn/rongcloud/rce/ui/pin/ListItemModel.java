/*
 * A mutable holder for one list row's display data: title, subtitle, an icon value, a portrait
 * URL, and optionally the staff or pin attachment the row stands for. Each getter returns exactly
 * what the matching setter last stored, with no checks or conversion.
 */
package cn.rongcloud.rce.ui.pin;

import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

public class ListItemModel {
    private String title;
    private String subtitle;
    /**
     * Stays 0 until setDefaultIcon is called. Nothing here ties it to portraitUrl.
     */
    private int defaultIcon;
    private String portraitUrl;
    /**
     * This field and attachmentInfo may both be null. Nothing here requires one of them to be set.
     */
    private StaffInfo staffInfo;
    private PinAttachmentInfo attachmentInfo;

    public PinAttachmentInfo getAttachmentInfo() {
        return attachmentInfo;
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setAttachmentInfo(PinAttachmentInfo attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
