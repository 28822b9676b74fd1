package org.sytavik.wbpalmstar.plugin.uexim.im;

/**
 * Changes of this account's own state in a room. Unlike Smack's listener, a kick names the room
 * occupant that was kicked (room@service/nick); MyMultiUserChat adapts Smack's events to it.
 */
public interface UserStatusListener {
	void kicked(String roomJid, String actor, String reason);

	void banned(String actor, String reason);

	void voiceGranted();

	void voiceRevoked();

	void membershipGranted();

	void membershipRevoked();

	void moderatorGranted();

	void moderatorRevoked();

	void ownershipGranted();

	void ownershipRevoked();

	void adminGranted();

	void adminRevoked();
}
