/*
 * Plain holder for one room member's changed presence, role or affiliation.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * A change of one group member's presence, role or affiliation.
 */
public class ParticipantStatusBean {

	private String groupName;
	private String participantId;
	private String nick;
	/**
	 * status, role and affiliation are free strings, and nothing here limits them to known values.
	 */
	private String status;
	private String role;
	private String affiliation;

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getParticipantId() { return participantId; }
	public void setParticipantId(String participantId) { this.participantId = participantId; }
	public String getNick() { return nick; }
	public void setNick(String nick) { this.nick = nick; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }
	public String getAffiliation() { return affiliation; }
	public void setAffiliation(String affiliation) { this.affiliation = affiliation; }
}
