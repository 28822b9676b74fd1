/*
 * Extends ChatMsg with the sender and the room name. Its own CREATOR makes a Parcel rebuild a
 * GroupMsg rather than a plain ChatMsg.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import android.os.Parcel;

/**
 * A group-chat message: the receiver is the group id, the sender the member who wrote it.
 */
public class GroupMsg extends ChatMsg {

	public static final Creator<GroupMsg> CREATOR = new Creator<GroupMsg>() {
		public GroupMsg createFromParcel(Parcel in) {
			GroupMsg msg = new GroupMsg();
			msg.readFromParcel(in);
			return msg;
		}

		public GroupMsg[] newArray(int size) {
			return new GroupMsg[size];
		}
	};

	/**
	 * The member who wrote the message; GroupMsgDao stores it in the sender column.
	 */
	private String sender;
	private String roomName;

	/**
	 * Writes the base fields first and then sender and roomName, the same order in which
	 * readFromParcel reads them.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(sender);
		out.writeString(roomName);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		sender = in.readString();
		roomName = in.readString();
	}

	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getRoomName() { return roomName; }
	public void setRoomName(String roomName) { this.roomName = roomName; }
}
