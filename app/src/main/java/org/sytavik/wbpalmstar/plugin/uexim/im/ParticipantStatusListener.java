package org.sytavik.wbpalmstar.plugin.uexim.im;

/**
 * Changes of the other occupants of a room. Unlike Smack's listener, joining and leaving also
 * give the occupant's real JID, affiliation, nickname and role; MyMultiUserChat adapts Smack's
 * events to it.
 */
public interface ParticipantStatusListener {
	void joined(String participant, String from, String affiliation, String nick, String role);

	void left(String participant, String from, String affiliation, String nick, String role);

	void kicked(String participant, String actor, String reason);

	void banned(String participant, String actor, String reason);

	void voiceGranted(String participant);

	void voiceRevoked(String participant);

	void membershipGranted(String participant);

	void membershipRevoked(String participant);

	void moderatorGranted(String participant);

	void moderatorRevoked(String participant);

	void ownershipGranted(String participant);

	void ownershipRevoked(String participant);

	void adminGranted(String participant);

	void adminRevoked(String participant);

	void nicknameChanged(String participant, String newNickname);
}
