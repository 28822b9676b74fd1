/*
 * Wraps a Smack group room so it can be joined again and torn down. A successful join stores its
 * arguments in a GroupJoinInfo that performJoinAction replays, and message and presence listeners
 * are kept in lists so clear can detach them. Smack's status callbacks are adapted to the plugin's
 * UserStatusListener and ParticipantStatusListener, filling in the occupant data those interfaces
 * add. Role, affiliation and history requests are built as IQs and go through send, which waits
 * for the reply with the same packet ID and turns a timeout or an error reply into an
 * XMPPException.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCAdmin;

/**
 * A group room: Smack's MultiUserChat that remembers how it was joined (to join again after a
 * reconnect), which listeners it holds, and that changes roles and affiliations with a reason.
 */
public class MyMultiUserChat extends MultiUserChat {

	/**
	 * What the room was joined with.
	 */
	public static class GroupJoinInfo {
		/**
		 * The nickname used on join. The kick callback builds the kicked occupant's address from
		 * it.
		 */
		String nickname;
		String password;
		/**
		 * Passed back unchanged on a rejoin, so the same history limits are asked for again.
		 */
		DiscussionHistory history;
		/**
		 * The reply timeout that was given to Smack's join, in milliseconds.
		 */
		long timeout;
	}

	/**
	 * Kept for isConnected and for send, which both need the connection directly.
	 */
	private final Connection connection;
	private GroupJoinInfo groupJoinInfo;
	private final List<PacketListener> messageListeners = new ArrayList<PacketListener>();
	private final List<PacketListener> participantListeners = new ArrayList<PacketListener>();

	public MyMultiUserChat(Connection connection, String room) {
		super(connection, room);
		this.connection = connection;
	}

	public boolean isConnected() {
		return connection.isConnected();
	}

	public GroupJoinInfo getGroupJoinInfo() {
		return groupJoinInfo;
	}

	public void setGroupJoinInfo(GroupJoinInfo groupJoinInfo) {
		this.groupJoinInfo = groupJoinInfo;
	}

	@Override
	public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout)
			throws XMPPException {
		// Info is recorded only after Smack's join returns. A failed join throws first and leaves
		// the earlier join info in place.
		super.join(nickname, password, history, timeout);
		GroupJoinInfo info = new GroupJoinInfo();
		info.nickname = nickname;
		info.password = password;
		info.history = history;
		info.timeout = timeout;
		groupJoinInfo = info;
	}

	/**
	 * Joins again with the stored join info.
	 */
	public void performJoinAction() throws XMPPException {
		// With no earlier successful join this does nothing and throws nothing.
		if (groupJoinInfo != null) {
			// Goes through the overriding join, which stores a fresh GroupJoinInfo with the same
			// values.
			join(groupJoinInfo.nickname, groupJoinInfo.password, groupJoinInfo.history, groupJoinInfo.timeout);
		}
	}

	@Override
	public void addMessageListener(PacketListener listener) {
		super.addMessageListener(listener);
		// Each listener is recorded, duplicates included, so that clear can remove it.
		// isAddMeesageListener reports true until then.
		messageListeners.add(listener);
	}

	public boolean isAddMeesageListener() {
		return !messageListeners.isEmpty();
	}

	@Override
	public void addParticipantListener(PacketListener listener) {
		super.addParticipantListener(listener);
		participantListeners.add(listener);
	}

	@Override
	public void removeParticipantListener(PacketListener listener) {
		super.removeParticipantListener(listener);
		// Also removed from the list, so clear only detaches listeners that are still attached.
		participantListeners.remove(listener);
	}

	/**
	 * Detaches the message and presence listeners, so a dropped room delivers nothing more.
	 */
	public void clear() {
		for (PacketListener listener : messageListeners) {
			super.removeMessageListener(listener);
		}
		// Emptied so that isAddMeesageListener returns false after a clear.
		messageListeners.clear();
		for (PacketListener listener : participantListeners) {
			// Calls super directly. The removeParticipantListener override would also remove from
			// the list being iterated and throw ConcurrentModificationException.
			super.removeParticipantListener(listener);
		}
		participantListeners.clear();
	}

	/**
	 * Hands Smack's events about this account to the listener, naming the kicked occupant.
	 */
	public void addUserStatusListener(final UserStatusListener listener) {
		super.addUserStatusListener(new org.jivesoftware.smackx.muc.UserStatusListener() {
			public void kicked(String actor, String reason) {
				// Prefers the nickname from the last join and falls back to Smack's current one.
				// For room room@service and nick ann, the listener gets room@service/ann.
				String nick = groupJoinInfo != null ? groupJoinInfo.nickname : getNickname();
				listener.kicked(getRoom() + "/" + nick, actor, reason);
			}
			public void banned(String actor, String reason) { listener.banned(actor, reason); }
			public void voiceGranted() { listener.voiceGranted(); }
			public void voiceRevoked() { listener.voiceRevoked(); }
			public void membershipGranted() { listener.membershipGranted(); }
			public void membershipRevoked() { listener.membershipRevoked(); }
			public void moderatorGranted() { listener.moderatorGranted(); }
			public void moderatorRevoked() { listener.moderatorRevoked(); }
			public void ownershipGranted() { listener.ownershipGranted(); }
			public void ownershipRevoked() { listener.ownershipRevoked(); }
			public void adminGranted() { listener.adminGranted(); }
			public void adminRevoked() { listener.adminRevoked(); }
		});
	}

	/**
	 * Hands Smack's events about other occupants to the listener, with the occupant's JID,
	 * affiliation, nickname and role (kept from its arrival for when it leaves).
	 */
	public void addParticipantStatusListener(final ParticipantStatusListener listener) {
		// One map per adapter, keyed by occupant address room@service/nick. It holds the Occupant
		// captured on join so that left can still report its JID, affiliation and role.
		final Map<String, Occupant> occupants = new ConcurrentHashMap<String, Occupant>();
		super.addParticipantStatusListener(new org.jivesoftware.smackx.muc.ParticipantStatusListener() {
			public void joined(String participant) {
				// getOccupant may return null. In that case the JID is null, the affiliation is
				// none, the role is participant, and the nick is cut from the address.
				Occupant o = getOccupant(participant);
				if (o != null) {
					occupants.put(participant, o);
				}
				// The nick is the text after the first slash, so room@service/ann gives ann. With
				// no slash, indexOf gives -1 and the whole string is kept.
				listener.joined(participant, o == null ? null : o.getJid(), o == null ? "none" : o.getAffiliation(),
						o == null ? participant.substring(participant.indexOf('/') + 1) : o.getNick(),
						o == null ? "participant" : o.getRole());
			}
			public void left(String participant) {
				// Removed so the map holds only occupants still present. An occupant that was
				// never captured is reported with affiliation none and role none.
				Occupant o = occupants.remove(participant);
				listener.left(participant, o == null ? null : o.getJid(), o == null ? "none" : o.getAffiliation(),
						participant.substring(participant.indexOf('/') + 1), o == null ? "none" : o.getRole());
			}
			public void kicked(String participant, String actor, String reason) { listener.kicked(participant, actor, reason); }
			public void banned(String participant, String actor, String reason) { listener.banned(participant, actor, reason); }
			public void voiceGranted(String participant) { listener.voiceGranted(participant); }
			public void voiceRevoked(String participant) { listener.voiceRevoked(participant); }
			public void membershipGranted(String participant) { listener.membershipGranted(participant); }
			public void membershipRevoked(String participant) { listener.membershipRevoked(participant); }
			public void moderatorGranted(String participant) { listener.moderatorGranted(participant); }
			public void moderatorRevoked(String participant) { listener.moderatorRevoked(participant); }
			public void ownershipGranted(String participant) { listener.ownershipGranted(participant); }
			public void ownershipRevoked(String participant) { listener.ownershipRevoked(participant); }
			public void adminGranted(String participant) { listener.adminGranted(participant); }
			public void adminRevoked(String participant) { listener.adminRevoked(participant); }
			public void nicknameChanged(String participant, String newNickname) {
				Occupant o = occupants.remove(participant);
				if (o != null) {
					// Rekeys the stored Occupant under the new address: room@service/ann renamed
					// to bob becomes room@service/bob. left takes the nick from the address, so
					// the old nick inside the Occupant is not reported.
					occupants.put(participant.substring(0, participant.indexOf('/') + 1) + newNickname, o);
				}
				listener.nicknameChanged(participant, newNickname);
			}
		});
	}

	/*
	 * Smack reads the answer to an affiliation or role list as that list before it looks for an error, so a refusal
	 * (an occupant without the right to see the list) ends in a ClassCastException; here it is the XMPPException that
	 * the callers handle.
	 */

	@Override
	public Collection<Affiliate> getOwners() throws XMPPException {
		try {
			return super.getOwners();
		} catch (ClassCastException e) {
			// The ClassCastException is not attached as a cause, so callers see only this message.
			throw new XMPPException("owners not readable");
		}
	}

	@Override
	public Collection<Affiliate> getAdmins() throws XMPPException {
		try {
			return super.getAdmins();
		} catch (ClassCastException e) {
			throw new XMPPException("admins not readable");
		}
	}

	@Override
	public Collection<Affiliate> getMembers() throws XMPPException {
		try {
			return super.getMembers();
		} catch (ClassCastException e) {
			throw new XMPPException("members not readable");
		}
	}

	@Override
	public Collection<Occupant> getModerators() throws XMPPException {
		try {
			return super.getModerators();
		} catch (ClassCastException e) {
			throw new XMPPException("moderators not readable");
		}
	}

	@Override
	public Collection<Occupant> getParticipants() throws XMPPException {
		try {
			return super.getParticipants();
		} catch (ClassCastException e) {
			throw new XMPPException("participants not readable");
		}
	}

	/**
	 * Asks the room for up to count messages before forward; throws when the room gives none.
	 */
	public IQ getHistoryMessage(long forward, int count) throws XMPPException {
		// forward is milliseconds since the epoch, turned into the Date sent as an XEP-0082 time.
		// count becomes maxstanzas.
		MUCHistoryMessage request = new MUCHistoryMessage(new Date(forward), count);
		// Addressed to the room itself, not to an occupant.
		request.setTo(getRoom());
		request.setType(IQ.Type.GET);
		// The reply is a MUCHistoryMessage with items when the room answers with a query in its
		// namespace, since that is what the registered provider builds.
		return send(request);
	}

	private IQ send(IQ request) throws XMPPException {
		// The collector is created before sending, so a reply that comes back at once is still
		// caught. It matches only this request's packet ID.
		PacketCollector response = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		IQ answer;
		try {
			connection.sendPacket(request);
			// nextResult waits up to Smack's reply timeout and returns null when nothing arrives.
			answer = (IQ) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// Cancelled in finally, so the collector is dropped even when sending throws.
			response.cancel();
		}
		// No reply and an error reply both become an XMPPException, so callers receive an answer
		// only on success.
		if (answer == null) {
			throw new XMPPException("No response from server.");
		} else if (answer.getError() != null) {
			throw new XMPPException(answer.getError());
		}
		return answer;
	}

	/**
	 * Affiliations belong to accounts, so a JID's resource is left out.
	 */
	private void changeAffiliation(Collection<String> jids, String affiliation, String reason) throws XMPPException {
		MUCAdmin admin = new MUCAdmin();
		admin.setTo(getRoom());
		admin.setType(IQ.Type.SET);
		// Each JID becomes one item in a single IQ. An empty collection still sends an IQ with no
		// items.
		for (String jid : jids) {
			// The role is null, so this item changes only the affiliation.
			MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
			// For example, ann@host/phone becomes ann@host.
			item.setJid(StringUtils.parseBareAddress(jid));
			item.setReason(reason);
			admin.addItem(item);
		}
		send(admin);
	}

	private void changeAffiliation(String jid, String affiliation, String reason) throws XMPPException {
		changeAffiliation(java.util.Collections.singletonList(jid), affiliation, reason);
	}

	@Override
	public void grantMembership(Collection<String> jids) throws XMPPException {
		// Bulk membership goes through the same path as the single-JID methods, with no reason
		// given.
		changeAffiliation(jids, "member", null);
	}

	/**
	 * Roles belong to the current visit, so the item names the occupant by room nickname, not by
	 * JID.
	 */
	private void changeRole(String nickname, String role, String reason) throws XMPPException {
		MUCAdmin admin = new MUCAdmin();
		admin.setTo(getRoom());
		admin.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(null, role);
		item.setNick(nickname);
		item.setReason(reason);
		admin.addItem(item);
		send(admin);
	}

	public void grantMembership(String jid, String reason) throws XMPPException {
		changeAffiliation(jid, "member", reason);
	}

	public void revokeMembership(String jid, String reason) throws XMPPException {
		// Affiliation none removes membership; it does not ban.
		changeAffiliation(jid, "none", reason);
	}

	public void grantAdmin(String jid, String reason) throws XMPPException {
		changeAffiliation(jid, "admin", reason);
	}

	public void grantOwnership(String jid, String reason) throws XMPPException {
		changeAffiliation(jid, "owner", reason);
	}

	public void grantModerator(String nickname, String reason) throws XMPPException {
		changeRole(nickname, "moderator", reason);
	}

	public void revokeModerator(String nickname, String reason) throws XMPPException {
		// Taking moderator away sets the role back to participant. revokeVoice below lowers it to
		// visitor.
		changeRole(nickname, "participant", reason);
	}

	public void revokeVoice(String nickname, String reason) throws XMPPException {
		changeRole(nickname, "visitor", reason);
	}
}
