/*
 * Holds a room's description in Smack's multi-user-chat types: affiliates for owners and members,
 * and occupants for the users in the room now.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import java.util.Collection;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * A group room's subject, owners, members and present participants.
 */
public class GroupInfoBean {

	private String groupName;
	private String subject;
	/**
	 * Both setters keep the collection they are given and make no copy.
	 */
	private Collection<Affiliate> owner;
	private Collection<Affiliate> members;
	/**
	 * Occupants are the users present when the room was queried, so this list can differ from
	 * members.
	 */
	private Collection<Occupant> participant;

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public Collection<Affiliate> getOwner() { return owner; }
	public void setOwner(Collection<Affiliate> owner) { this.owner = owner; }
	public Collection<Affiliate> getMembers() { return members; }
	public void setMembers(Collection<Affiliate> members) { this.members = members; }
	public Collection<Occupant> getParticipant() { return participant; }
	public void setParticipant(Collection<Occupant> participant) { this.participant = participant; }
}
