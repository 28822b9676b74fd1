/*
 * Carries one message through a Parcel and through its getters and setters. writeToParcel and
 * readFromParcel must list the fields in the same order and with the same types, because a Parcel
 * holds no field names. GroupMsg appends its own fields after these, so a field added here must be
 * added to both methods together or every subclass field shifts too.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One message of a one-to-one conversation, as stored by ChatMsgDao and handed between
 * ChatService, JsonUtil and MessageFactory (also as an Intent extra).
 */
public class ChatMsg implements Parcelable {

	/**
	 * Builds an empty message and fills it from the Parcel, so unmarshalling relies on the
	 * no-argument constructor.
	 */
	public static final Creator<ChatMsg> CREATOR = new Creator<ChatMsg>() {
		public ChatMsg createFromParcel(Parcel in) {
			ChatMsg msg = new ChatMsg();
			msg.readFromParcel(in);
			return msg;
		}

		public ChatMsg[] newArray(int size) {
			return new ChatMsg[size];
		}
	};

	private String msgId;
	private String content;
	/**
	 * Milliseconds; GroupMsgDao sorts and pages messages by this value.
	 */
	private long createTime;
	private int type;
	private String receiver;
	private boolean sendMsg;
	/**
	 * Read state as the DAOs store it: 1 for unread, 2 for read.
	 */
	private int msgStatus;
	/**
	 * Set to 2 by GroupMsgDao.markVoiceRead.
	 */
	private int voiceStatus;
	private int sendState;
	private int fileStatus;
	private String serverUrl;
	private int duration;
	private double longitude;
	private double latitude;
	private String bizCardUid;
	private String chatName;
	private String compressRatio;
	private String extraInfo;
	private boolean delayMessage;

	/**
	 * Returns 0 because no field is a file descriptor, so no content flags apply.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans travel as ints, 1 for true and 0 for false; null Strings come back as null through
	 * writeString and readString.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(msgId);
		out.writeString(content);
		out.writeLong(createTime);
		out.writeInt(type);
		out.writeString(receiver);
		out.writeInt(sendMsg ? 1 : 0);
		out.writeInt(msgStatus);
		out.writeInt(voiceStatus);
		out.writeInt(sendState);
		out.writeInt(fileStatus);
		out.writeString(serverUrl);
		out.writeInt(duration);
		out.writeDouble(longitude);
		out.writeDouble(latitude);
		out.writeString(bizCardUid);
		out.writeString(chatName);
		out.writeString(compressRatio);
		out.writeString(extraInfo);
		out.writeInt(delayMessage ? 1 : 0);
	}

	/**
	 * Protected so that GroupMsg can read the base fields first and then its own. The order must
	 * mirror writeToParcel exactly, or every later field is read from the wrong position.
	 */
	protected void readFromParcel(Parcel in) {
		msgId = in.readString();
		content = in.readString();
		createTime = in.readLong();
		type = in.readInt();
		receiver = in.readString();
		sendMsg = in.readInt() == 1;
		msgStatus = in.readInt();
		voiceStatus = in.readInt();
		sendState = in.readInt();
		fileStatus = in.readInt();
		serverUrl = in.readString();
		duration = in.readInt();
		longitude = in.readDouble();
		latitude = in.readDouble();
		bizCardUid = in.readString();
		chatName = in.readString();
		compressRatio = in.readString();
		extraInfo = in.readString();
		delayMessage = in.readInt() == 1;
	}

	/**
	 * A message can be queued for sending once it names its receiver and has an id.
	 */
	public boolean isBasicCorrect() {
		// Empty strings count as missing, so a receiver of "" gives false just as a null id does.
		return receiver != null && receiver.length() > 0 && msgId != null && msgId.length() > 0;
	}

	/**
	 * File messages keep the file name in content; the file lies in the given folder.
	 */
	public String getFileLocalPath(String folder) {
		// For example, folder "/sdcard/im" with content "a.jpg" gives "/sdcard/im/a.jpg".
		return folder + File.separator + content;
	}

	public String getMsgId() { return msgId; }
	public void setMsgId(String msgId) { this.msgId = msgId; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getCreateTime() { return createTime; }
	public void setCreateTime(long createTime) { this.createTime = createTime; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getReceiver() { return receiver; }
	public void setReceiver(String receiver) { this.receiver = receiver; }
	public boolean isSendMsg() { return sendMsg; }
	public void setSendMsg(boolean sendMsg) { this.sendMsg = sendMsg; }
	public int getMsgStatus() { return msgStatus; }
	public void setMsgStatus(int msgStatus) { this.msgStatus = msgStatus; }
	public int getVoiceStatus() { return voiceStatus; }
	public void setVoiceStatus(int voiceStatus) { this.voiceStatus = voiceStatus; }
	public int getSendState() { return sendState; }
	public void setSendState(int sendState) { this.sendState = sendState; }
	public int getFileStatus() { return fileStatus; }
	public void setFileStatus(int fileStatus) { this.fileStatus = fileStatus; }
	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public String getBizCardUid() { return bizCardUid; }
	public void setBizCardUid(String bizCardUid) { this.bizCardUid = bizCardUid; }
	public String getChatName() { return chatName; }
	public void setChatName(String chatName) { this.chatName = chatName; }
	public String getCompressRatio() { return compressRatio; }
	public void setCompressRatio(String compressRatio) { this.compressRatio = compressRatio; }
	public String getExtraInfo() { return extraInfo; }
	public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
	public boolean isDelayMessage() { return delayMessage; }
	public void setDelayMessage(boolean delayMessage) { this.delayMessage = delayMessage; }
}
