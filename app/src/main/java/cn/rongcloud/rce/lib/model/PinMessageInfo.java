/*
 * Holds one pin message's data: text, creator, attachment summary, comment and confirmation
 * counts, send and delay settings, and receiver ids. It implements Serializable, so instances can
 * go through Java object serialization. The List field is serialized along with the rest, so the
 * list it holds must itself be serializable. getSortTime is the only method that computes
 * anything; it picks either the creation time or the send time depending on type.
 */
package cn.rongcloud.rce.lib.model;

import java.io.Serializable;
import java.util.List;

public class PinMessageInfo implements Serializable {
    /**
     * attachment_count counts attachments, while the attachment* fields below describe a single
     * one. Nothing in this class ties the count to those fields.
     */
    private int attachment_count;
    private String title;
    private String attachmentName;
    private long attachmentSize;
    private String attachmentType;
    private String attachmentUrl;
    private int comment_count;
    /**
     * confirm_dt and confirmed are set independently, and nothing here keeps them consistent with
     * each other.
     */
    private long confirm_dt;
    private boolean confirmed;
    private String content;
    private long create_dt;
    private String creatorName;
    private String creatorPortrait;
    private String creator_uid;
    /**
     * delayed and delayed_send_dt are likewise independent: the delay time stays as set even when
     * delayed is false.
     */
    private boolean delayed;
    private long delayed_send_dt;
    /**
     * Stored and returned as the same list object, so later changes made by whoever passed it in
     * show up here.
     */
    private List<String> receiptIdList;
    private boolean send_sms;
    private long send_dt;
    private String uid;
    private int un_confirm_count;
    private int un_read_comment_count;
    /**
     * Selects the timestamp getSortTime uses: 0 means create_dt, and any other value means
     * send_dt.
     */
    private int type;

    public int getAttachmentCount() {
        return attachment_count;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public int getCommentCount() {
        return comment_count;
    }

    public long getConfirmTime() {
        return confirm_dt;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return create_dt;
    }

    public String getCreatorId() {
        return creator_uid;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getCreatorPortrait() {
        return creatorPortrait;
    }

    public long getDelaySendTime() {
        return delayed_send_dt;
    }

    public boolean getDelayed() {
        return delayed;
    }

    public boolean getNeedSendSms() {
        return send_sms;
    }

    public List<String> getReceiptIdList() {
        return receiptIdList;
    }

    public long getSendTime() {
        return send_dt;
    }

    /**
     * Example: with create_dt 1000 and send_dt 2000, type 0 gives 1000, while type 1 or any other
     * nonzero type gives 2000. The timestamp not chosen has no effect.
     */
    public long getSortTime() {
        return type == 0 ? create_dt:send_dt;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public int getUnconfirmCount() {
        return un_confirm_count;
    }

    public int getUnreadCommentCount() {
        return un_read_comment_count;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachment_count = attachmentCount;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setCommentCount(int commentCount) {
        this.comment_count = commentCount;
    }

    public void setConfirmTime(long confirmTime) {
        this.confirm_dt = confirmTime;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.create_dt = createTime;
    }

    public void setCreatorId(String creatorId) {
        this.creator_uid = creatorId;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCreatorPortrait(String creatorPortrait) {
        this.creatorPortrait = creatorPortrait;
    }

    public void setDelaySendTime(long delaySendTime) {
        this.delayed_send_dt = delaySendTime;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    /**
     * Sets the uid field, which is read back through getUid. There is no setUid.
     */
    public void setId(String id) {
        this.uid = id;
    }

    public void setNeedSendSms(boolean needSendSms) {
        this.send_sms = needSendSms;
    }

    public void setReceiptIdList(List<String> receiptIdList) {
        this.receiptIdList = receiptIdList;
    }

    public void setSendTime(long sendTime) {
        this.send_dt = sendTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnconfirmCount(int unconfirmCount) {
        this.un_confirm_count = unconfirmCount;
    }

    public void setUnreadCommentCount(int unreadCommentCount) {
        this.un_read_comment_count = unreadCommentCount;
    }
}
