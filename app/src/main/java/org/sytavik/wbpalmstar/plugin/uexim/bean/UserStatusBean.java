/*
 * Plain holder for one room event: its kind, the room, who caused it and the reason given.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * An invite, decline or kick read from a room's muc#user extension.
 */
public class UserStatusBean {

	public enum Type {
		INVITE, DECLINE, KICK
	}

	private Type type;
	private String roomName;
	/**
	 * The user who sent the invite, declined it or did the kick.
	 */
	private String actor;
	private String reason;

	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	public String getRoomName() { return roomName; }
	public void setRoomName(String roomName) { this.roomName = roomName; }
	public String getActor() { return actor; }
	public void setActor(String actor) { this.actor = actor; }
	public String getReason() { return reason; }
	public void setReason(String reason) { this.reason = reason; }
}
