/*
 * Plain holder for one conversation-list row as ChatUserDao.query builds it; it has no behaviour
 * of its own.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * One row of the conversation list: a chat partner or a group, with its last message.
 */
public class ChatUser {

	private String imID;
	/**
	 * ChatUserDao fills this from the same column as roomName.
	 */
	private String username;
	private String roomName;
	private String lastMsgContent;
	private long lastMsgTime;
	private int lastMsgType;
	/**
	 * Unread messages on the row; addChatUser adds one for each unread message and
	 * updateChatUserUnreadCount sets the number outright.
	 */
	private int unReadCount;
	/**
	 * 1 when the row is pinned and 0 otherwise; pinned rows sort first.
	 */
	private int msgTop;
	/**
	 * 1 when the last message arrived unread, 2 when it arrived read.
	 */
	private int msgStatus;
	/**
	 * The row's chat type: 1 for a one-to-one chat, 2 for a group.
	 */
	private int messageType;

	public String getImID() { return imID; }
	public void setImID(String imID) { this.imID = imID; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getRoomName() { return roomName; }
	public void setRoomName(String roomName) { this.roomName = roomName; }
	public String getLastMsgContent() { return lastMsgContent; }
	public void setLastMsgContent(String lastMsgContent) { this.lastMsgContent = lastMsgContent; }
	public long getLastMsgTime() { return lastMsgTime; }
	public void setLastMsgTime(long lastMsgTime) { this.lastMsgTime = lastMsgTime; }
	public int getLastMsgType() { return lastMsgType; }
	public void setLastMsgType(int lastMsgType) { this.lastMsgType = lastMsgType; }
	public int getUnReadCount() { return unReadCount; }
	public void setUnReadCount(int unReadCount) { this.unReadCount = unReadCount; }
	public int getMsgTop() { return msgTop; }
	public void setMsgTop(int msgTop) { this.msgTop = msgTop; }
	public int getMsgStatus() { return msgStatus; }
	public void setMsgStatus(int msgStatus) { this.msgStatus = msgStatus; }
	public int getMessageType() { return messageType; }
	public void setMessageType(int messageType) { this.messageType = messageType; }
}
