package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * A group-chat message: the receiver is the group id, the sender the member who wrote it.
 */
public class GroupMsg extends ChatMsg {

	private static final long serialVersionUID = 1L;

	private String sender;
	private String roomName;

	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getRoomName() { return roomName; }
	public void setRoomName(String roomName) { this.roomName = roomName; }
}
