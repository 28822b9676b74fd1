/*
 * Connects the plugin to an XMPP server through Smack and turns what arrives into calls on a
 * DefaultJabberCallback and an EUExIM.ChatGroupChangeListener. login runs on a background thread.
 * It signs in, activates a privacy list, sends an available presence with a history request, and
 * registers this object as roster, chat and file-transfer listener. One-to-one messages come in
 * through chatCreated and group messages through processGroupPacket; both decode a JSON body whose
 * msgType picks text, file, voice, location or rename handling. Rooms are cached by room name in a
 * synchronized map, and getMultiUserChat rebuilds and rejoins a cached room whose connection has
 * dropped. Most other methods read the shared connection from IMTool on each call, so they need a
 * completed login.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.Time;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.ChatService;
import org.sytavik.wbpalmstar.plugin.uexim.EUExIM;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileBaseBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.UserStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * A single instance acts as the Smack listener for new chats, incoming file offers and roster
 * changes once login has registered it. jabberCallback, mGroupCallback, request and the room cache
 * are read and written from login's thread, Smack's listener threads and the short-lived threads
 * that the room methods start.
 */
public class Jabber implements FileTransferListener, ChatManagerListener,
		RosterListener {
	public static final String TAG = "Jabber";
	/**
	 * Holds the latest incoming file offer. fileTransferRequest overwrites it, and receiveFile and
	 * refuseAcceptFile act on whatever is stored, so a second offer that arrives before the first
	 * is handled replaces it.
	 */
	private FileTransferRequest request;
	private EUExIM.SendMsgCallback sendMsgCallback;

	/**
	 * Set during login before the chat listener is added. Incoming messages, roster pushes and
	 * connection-state changes are all reported here, and each handler checks it for null.
	 */
	private DefaultJabberCallback jabberCallback;

	/**
	 * Receives room-level events: invitations and declines found in chat messages, kicks,
	 * participants joining or leaving, renames, room destruction and group info. It is set only
	 * through setGroupCallback.
	 */
	private EUExIM.ChatGroupChangeListener mGroupCallback;
	/**
	 * Stored and returned by the accessors only. login takes its own lastMsgTime argument and does
	 * not read this field.
	 */
	private long LastMsgTime = 0;
	public long getLastMsgTime() {
		return LastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		LastMsgTime = lastMsgTime;
	}

	/**
	 * 登陆
	 * 
	 * @param username
	 * @param password
	 * @param callback
	 */
	public void login(final String username, final String password,
			final String serverIp, int port, long lastMsgTime, final DefaultJabberCallback callback) {
		// All network work runs off the caller's thread. The only result the caller gets is
		// callback.onLoginCalllback, with true after every registration below has succeeded and
		// false if any step threw.
		new Thread(new Runnable() {
			public void run() {
				try {
					XMPPConnection conn = IMTool.getConnection();
					// The first failed login is retried once with the same credentials. If the
					// retry also throws, the outer catch closes the connection and reports false.
					try {
						Log.i("uexIM_Jabber", "login first !");
						conn.login(username, password);
					} catch (Exception e) {
						Log.i("uexIM_Jabber", "login again ! \n "
								+ e.getMessage());
						conn.login(username, password);
					}

					// Registering this object here routes roster additions and updates to
					// entriesAdded and entriesUpdated for the rest of the session.
					Roster roster = conn.getRoster();
					roster.addRosterListener(Jabber.this);

					// Activates the named privacy list that addToPrivacyList maintains. If the
					// server has no such list the call throws, and login carries on after logging
					// it.
					try {
						PrivacyListManager pm = PrivacyListManager
								.getInstanceFor(conn);
						pm.setActiveListName("appcanPrivacy");
					} catch (Exception e) {
						Log.i(TAG ,"屏蔽名单为空");
						e.printStackTrace();
					}

					// The callback is stored before the chat and file listeners are added, so
					// messages handled by chatCreated and offers handled by fileTransferRequest
					// already find a non-null jabberCallback.
					setCalllback(callback);

					// Available presence with status text "online", priority 0 and mode available.
					// The from address is built from the configured server name and resource, not
					// read back from the connection.
					Presence presence = new Presence(Presence.Type.available,
							"online", 0, Presence.Mode.available);
					presence.setFrom(username + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE);
					// Attaches a history request to the presence. With a nonzero lastMsgTime it
					// asks for stanzas since that instant; with 0 it asks for at most one stanza.
					// If building the extension throws, the presence is still sent without it.
					try {
						LoginHistory history = new LoginHistory();
						if (lastMsgTime != 0) {
							history.setSince(new Date(lastMsgTime));
						}else {
							history.setMaxStanzas(1);
						}
						presence.addExtension(history);
						Log.i(TAG, "Login : "+presence.toXML());
					} catch (Exception e) {
						e.printStackTrace();
					}

					IMTool.getConnection().sendPacket(presence);
					// Installs MyConnectionListener, which reports closed connections to
					// jabberCallback as onOffLine and, for a stream conflict, as
					// onConflictOffline.
					IMTool.setConnectionListener(MyConnectionListener);

					// 初始化聊天管理器
					ChatManager cm = IMTool.getConnection().getChatManager();
					cm.addChatListener(Jabber.this);

					// 初始化文件接收
					FileTransferManager fileTransferManager = new FileTransferManager(
							IMTool.getConnection());
					// A new transfer manager is created on each login. Offers then reach
					// fileTransferRequest on this object.
					fileTransferManager.addFileTransferListener(Jabber.this);

					// Success is reported before the invitation listener is registered. If that
					// registration throws, the catch closes the connection and the same callback
					// is also told false.
					if (callback != null) {
						callback.onLoginCalllback(true);
					}
					if (callback != null) {
						MyMultiUserChat.addInvitationListener(
								IMTool.getConnection(), callback);
					}



				} catch (Exception e) {
					// A failure at any step, including after the success callback, tears down the
					// connection through IMTool, so the listeners added so far stop with it.
					e.printStackTrace();
					Log.i("uexIM_Jabber",
							"Login fail !!! Then close the connection !");
					IMTool.closeConnection();
					if (callback != null) {
						callback.onLoginCalllback(false);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs synchronously and needs a logged-in connection. Every stored offline message with a
	 * non-empty body is reported as type 1 text with empty chat name and msgId, local parts of the
	 * from and to addresses, the current time as timestamp and delay false. The stored messages
	 * are then deleted on the server.
	 */
	public void setupOffline() {
		// 获取消息
		OfflineMessageManager offlineManager = new OfflineMessageManager(
				IMTool.getConnection());
		try {
			Iterator<org.jivesoftware.smack.packet.Message> it = offlineManager
					.getMessages();
			while (it.hasNext()) {
				Message message = it.next();
				if (jabberCallback != null
						&& !TextUtils.isEmpty(message.getBody())) {
					jabberCallback.onReceiveMessage("",
							"",
							message.getFrom().split("@")[0],
							message.getTo().split("@")[0],
							message.getBody(), ""+System.currentTimeMillis(), false, 1);
				}
			}
			// Deletion runs only after the whole loop. If anything above throws, the server keeps
			// the messages and they are offered again on the next call.
			offlineManager.deleteMessages();// 删除离线消息
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Smack calls this for each new chat, including chats opened locally by sendData. The listener
	 * added here decodes every message of that chat in three steps: drop errors, handle room
	 * invites or declines carried in a muc#user extension, then decode the JSON body into text
	 * and/or file data for jabberCallback.
	 */
	public void chatCreated(Chat chat, boolean able) {
		chat.addMessageListener(new MessageListener() {
			public void processMessage(Chat chat,
					org.jivesoftware.smack.packet.Message message) {
				String jid = message.getFrom();
				String myId = message.getTo();
				Log.i("djf-Jabber", "processMessage->"+message.toXML());
				// Messages carrying an error element are dropped with no callback.
				if (message.getError() == null) {
					// A delay element marks a message delivered late, for example one stored while
					// offline. timestamp stays null unless the JSON body supplies one.
					PacketExtension delay=message.getExtension("delay", "urn:xmpp:delay");
					boolean isDelayMessage = false;
					String timestamp = null;
					if (delay != null) {
						isDelayMessage = true;
					}
					// Chat messages from a room can carry invite or decline data in the muc#user
					// extension. Any exception in this block is swallowed, so body decoding below
					// still runs.
					try {
						PacketExtension packet = message
								.getExtension(
										"x",
										"http://jabber.org/protocol/muc#user");
						String packetStr = packet.toXML();
						if (packet != null && !TextUtils.isEmpty(packetStr)) {
							UserStatusBean b = parsePacket(packetStr);

							if (b != null && mGroupCallback != null) {
								b.setRoomName(message.getFrom());
								Log.i("djf-Jabber", "processMessage->"+b.getRoomName()+","+b.getActor()+","+b.getReason());
								switch (b.getType()) {
								case DECLINE:
									mGroupCallback.refused(b.getRoomName(),
											b.getActor(), b.getReason());
									break;
								// An invite whose sender equals this session's full jid is
								// ignored. The return also ends processMessage, so that message
								// produces no text or file callback.
								case INVITE:
									// 忽略自己发出的邀请
									String myJid = IMTool.getConnection().getUser();
									if (myJid != null && myJid.equals(jid)) {
										Log.i("djf-Jabber", "invite from "+jid);
										return;
									}
									mGroupCallback.invited(b.getRoomName(),
											b.getActor(), b.getReason());
									break;
								// Nothing is done for a kick found here. Kicks reach the group
								// callback through userStatusListener and partnerStatusListener
								// instead.
								case KICK:

									break;
								}

							}
						}
					} catch (Exception e) {

					}
					// These defaults apply when the body is not JSON or has no msgType. The catch
					// then reports the raw body as type 1 text.
					String chatName = "";
					String msgId = "";
					FileBaseBean fileBean = null;
					String content = "";
					int type = 1;
					// Expected body keys are msgType, msgId, chatName, voiceTime, fileUrl,
					// latitude, longitude, fileName, extraInfo and timestamp. Numeric values are
					// read as strings and parsed, so a non-numeric voiceTime or coordinate ends in
					// the catch.
					try {
						JSONObject json = new JSONObject(message.getBody());
						type = Integer.valueOf(json.getString("msgType"));
						String serUrl = "";
						String fileName = "";
						String extraInfo = "";
						// 361 lies outside every valid latitude or longitude, so a location
						// without coordinates keeps a value that no real position has.
						double latitude = 361;
						double longitude = 361;
						int time = 0;
						if (json.has("msgId")) {
							msgId = json.getString("msgId");
						}
						chatName = json.optString("chatName");
						if (json.has("voiceTime")) {
							time = Integer.valueOf(json.getString("voiceTime"));
						}
						if (json.has("fileUrl")) {
							serUrl = json.getString("fileUrl");
						}
						if (json.has("latitude")) {
							latitude = Double.valueOf(json
									.getString("latitude"));
						}
						if (json.has("longitude")) {
							longitude = Double.valueOf(json
									.getString("longitude"));
						}
						if (json.has("fileName")) {
							fileName = json.getString("fileName");
						}
						if (json.has("extraInfo")) {
							extraInfo = json.getString("extraInfo");
						}

						// In the shown code timestamp is still null here, so the value from the
						// body is taken whenever the key exists.
						if (json.has("timestamp") &&  TextUtils.isEmpty(timestamp)) {
							timestamp = json.getString("timestamp");
						}
						// A file description is built only when both the server URL and the file
						// name are non-empty.
						if (!TextUtils.isEmpty(serUrl)
								&& !TextUtils.isEmpty(fileName)) {
							fileBean = new FileBaseBean();
							fileBean.setServerUrl(serUrl);
							fileBean.setFileName(fileName);
						}
						// msgType 2, 3, 4 and 7 set file type 0, 1 (with voice length), 2 (with
						// coordinates) and 3 (with extraInfo); 1 and 10 read content; any other
						// value leaves content empty. An exception in any case goes to the catch,
						// which turns the raw body into text content. Example:
						// {"msgType":"3","fileUrl":"u","fileName":"a.amr","voiceTime":"5"} gives
						// file type 1 with voice time 5 and empty content, so only onReceiveFile
						// fires.
						switch (type) {
						case 2:
							fileBean.setFileType(0);
							break;
						case 3:
							fileBean.setVoiceTime(time);
							fileBean.setFileType(1);
							break;
						case 4:
							fileBean.setLatitude(latitude);
							fileBean.setLongitude(longitude);
							fileBean.setFileType(2);
							break;
						case 7:
							fileBean.setFileType(3);
							fileBean.setExtraInfo(extraInfo);
							break;
						case 1:
						case 10:
							content = json.getString("content");
							break;
						default:
							break;
						}

					} catch (Exception e) {
						content = message.getBody();
					}
					// The text and file callbacks are independent. A message with both non-empty
					// content and a file description fires both, and one with neither fires none.
					// The sender is the part of the jid before '@', and the recipient is its
					// parsed name.
					if (jabberCallback != null
							&& !TextUtils.isEmpty(content)) {
						jabberCallback.onReceiveMessage(chatName ,msgId,
								jid.split("@")[0], StringUtils.parseName(myId),
								content, timestamp, isDelayMessage, type);
					}

					if (jabberCallback != null && fileBean != null) {
						jabberCallback.onReceiveFile(chatName ,msgId,
								jid.split("@")[0],
								StringUtils.parseName(myId), fileBean,
								timestamp, isDelayMessage);
					}
				}
			}
		});
	}

	// 解析群聊的邀请、拒绝、踢人信息
	protected UserStatusBean parsePacket(String xml) {
		// Walks every start tag of the extension XML. invite and decline set the type and take the
		// actor from "from"; an item with role "none" marks a kick; reason takes the element text;
		// actor reads "jid" only after a kick was seen, so it must follow its item. Example:
		// <x><invite from="a@h"><reason>hi</reason></invite></x> gives INVITE, actor a@h, reason
		// hi. Any parse or runtime exception returns null.
		UserStatusBean b = new UserStatusBean();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String nodeName = parser.getName();
					if (nodeName.equals("invite")) {
						b.setType(UserStatusBean.Type.INVITE);
						b.setActor(parser.getAttributeValue(null, "from"));
					} else if (nodeName.equals("decline")) {
						b.setType(UserStatusBean.Type.DECLINE);
						b.setActor(parser.getAttributeValue(null, "from"));
					} else if (nodeName.equals("item")) {
						// An item without a role attribute makes this comparison throw, and the
						// general catch then returns null for the whole packet.
						if (parser.getAttributeValue(null, "role").equals("none")) {
							b.setType(UserStatusBean.Type.KICK);
						}
					} else if (nodeName.equals("reason")) {
						b.setReason(parser.nextText());
					} else if (nodeName.equals("actor")
							&& b.getType() == UserStatusBean.Type.KICK) {
						b.setActor(parser.getAttributeValue(null, "jid"));
					}
				}
				eventType = parser.next();
			}
			return b;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			b = null;
		} catch (IOException e) {
			e.printStackTrace();
			b = null;
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		}
		return b;
	}

	/**
	 * Blocks the calling thread for up to Smack's packet reply timeout. msgId becomes the packet
	 * ID, and the send counts as successful only if a packet with that same ID comes back without
	 * an error. The result goes to onSendFileFinished, even for text. A null or empty imUser, or a
	 * null body, sends nothing and triggers no callback.
	 */
	public void sendData(String imUser, String messageBody, String msgId,
			DefaultJabberCallback callback) {
		if (imUser != null && imUser.length() > 0 && messageBody != null) {
			ChatManager cm = IMTool.getConnection().getChatManager();
			String serUrl = imUser + "@" + IMTool.getServiceName();
			// A new Chat with no listener is created for every send. Replies still reach the
			// listener that chatCreated attaches.
			Chat newchat = cm.createChat(serUrl, null);
			try {
				Log.i("djf-Jabber", "sendData(): serUrl:" + serUrl);
				Message message = new Message();
				message.setPacketID(msgId);
				message.setBody(messageBody);
				message.setType(Message.Type.chat);
				// The collector is created before sending so a fast reply cannot slip past it.
				// cancel in finally removes it from the connection even when sending throws.
				PacketFilter responseFilter = new PacketIDFilter(
						message.getPacketID());
				PacketCollector response = IMTool.getConnection().createPacketCollector(responseFilter);
				Message answer;
				try {
					newchat.sendMessage(message);
					answer = (Message) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
				} finally {
					response.cancel();
				}
				// A timeout is reported as failure, and the log records whether the socket had
				// closed.
				if (answer == null) {
					if (callback != null) {
						callback.onSendFileFinished(false);
					}
					try {
						LogUtils.o("send timeout isSocketClosed :  "
								+ !IMTool.getConnection().isConnected());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (answer.getError() != null) {
					if (callback != null) {
						callback.onSendFileFinished(false);
					}
				} else {
					if (callback != null) {
						callback.onSendFileFinished(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.onSendFileFinished(false);
				}
			}
		}
	}

	// /////////同步用户好友信息（包括状态，头像等）////////////////////////////////////////////
	public void entriesAdded(Collection<String> addresses) {
		// Only new entries of subscription type from, where the other side receives our presence
		// but we do not receive theirs, go to jabberRosterStatus. An exception for any address,
		// such as a missing entry, ends the loop for the remaining addresses.
		try {
			for (Iterator<String> iterator = addresses.iterator(); iterator
					.hasNext();) {
				String userJid = iterator.next();
				RosterEntry rosterEntry = IMTool.getConnection().getRoster()
						.getEntry(userJid);
				RosterPacket.ItemType state = rosterEntry.getType();
				if (state == RosterPacket.ItemType.from) {
					this.jabberCallback.jabberRosterStatus(rosterEntry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An entry that drops to type none with no pending subscription status is removed from the
	 * roster through removeUser. Entries of type both are left alone.
	 */
	public void entriesUpdated(Collection<String> addresses) {
		try {
			for (Iterator<String> iterator = addresses.iterator(); iterator
					.hasNext();) {
				String userJid = iterator.next();
				RosterEntry rosterEntry = IMTool.getConnection().getRoster()
						.getEntry(userJid);
				RosterPacket.ItemType state = rosterEntry.getType();
				if (state == RosterPacket.ItemType.both) {

				} else if (state == RosterPacket.ItemType.none) {
					RosterPacket.ItemStatus status = rosterEntry.getStatus();
					if (status == null) {
						removeUser(userJid);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletions and presence changes are only logged, and neither is passed to any callback.
	 */
	public void entriesDeleted(Collection<String> addresses) {
		Log.i("Jabber", "entriesDeleted addresses : " + addresses.toString());
	}

	public void presenceChanged(Presence presence) {
		Log.i("Jabber", "presenceChanged addresses : " + presence.toXML());
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////群聊函数组----开始////////////////////////////////////
	private Map<String, MyMultiUserChat> userChatList = Collections.synchronizedMap(new HashMap<String, MyMultiUserChat>());

	/**
	 * Runs on its own thread and builds the room jid as roomName@muc.<service>. The room is
	 * created with the given nickname, its configuration form is filled and submitted, and the
	 * room is cached only after that submit succeeds. roomdesc is used for both the room name and
	 * the description. Any failure reports false, and the room is then not cached.
	 */
	public void creatRoom(final String roomName, final String psw,
			final String roomdesc, final String nickname,
			final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = new MyMultiUserChat(IMTool.getConnection(),
						roomName + "@muc." + IMTool.getServiceName());
				String url = roomName + "@muc." + IMTool.getServiceName();
				Log.i("djf-creatRoom", "url = " + url);
				Log.i("djf-creatRoom", "name = " + nickname);
				try {
					myMuc.create(nickname);
					Form form = myMuc.getConfigurationForm();
					Form submitForm = form.createAnswerForm();
					Iterator<FormField> fields = form.getFields();
					while (fields.hasNext()) {
						FormField field = fields.next();
						// An answer form starts without values for non-hidden fields. Copying each
						// field's default here sends every setting that is not overridden below
						// unchanged.
						if (!"hidden".equals(field.getType())
								&& field.getVariable() != null) {
							submitForm.setDefaultAnswer(field.getVariable());
						}
					}
					List<String> owners = new ArrayList<String>();
					owners.add(IMTool.getConnection().getUser());
					// The overrides make the room persistent, public, unmoderated, open to
					// non-members and without a password. They also let occupants change the
					// subject, turn on logging and cap history fetches at 50 messages.
					submitForm.setAnswer("muc#roomconfig_roomname", roomdesc);
					submitForm.setAnswer("muc#roomconfig_roomdesc", roomdesc);
					submitForm.setAnswer("muc#roomconfig_persistentroom", true);
					submitForm.setAnswer("muc#roomconfig_publicroom", true);
					submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
					submitForm.setAnswer("muc#roomconfig_membersonly", false);
					submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);
					submitForm.setAnswer("muc#roomconfig_changesubject", true);
					submitForm.setAnswer("muc#roomconfig_enablelogging", true);
					// These field names are server specific. Smack's setAnswer throws when the
					// form has no such field, and that fails the whole creation through the catch.
					submitForm.setAnswer("tigase#presence_filtering", false);
					List<String> affiliations = new ArrayList<String>();
					affiliations.add("owner");
					affiliations.add("admin");
					affiliations.add("member");
					affiliations.add("none");
					affiliations.add("outcast");
					submitForm.setAnswer("tigase#presence_filtered_affiliations", affiliations);
					submitForm.setAnswer("muc#maxhistoryfetch", 50);
					List<String> delivery_logic = new ArrayList<String>();
					delivery_logic.add("PREFERE_PRIORITY");
					submitForm.setAnswer("tigase#presence_delivery_logic", delivery_logic);
					myMuc.sendConfigurationForm(submitForm);
					if (myMuc != null) {
						userChatList.put(roomName, myMuc);
					}
					if (callback != null) {
						callback.jabberRoomCreationCallback(roomName, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.jabberRoomCreationCallback(roomName, false);
					}
				}
			}
		}).start();
	}

	public void clearMultiChatUser() {
		userChatList.clear();
	}

	/**
	 * The map is locked for the whole lookup so two threads cannot build separate instances for
	 * one room. A cached, connected room is returned as is. A cached but disconnected room is
	 * replaced by a new instance, which rejoins with the saved join information. An uncached room
	 * is created only if hasRoom finds it on the server; otherwise null is returned. hasRoom's
	 * network round trip runs while holding the lock, so other room calls wait for it.
	 */
	private MyMultiUserChat getMultiUserChat(String imGroupId) {
		synchronized (userChatList) {
			MyMultiUserChat myMuc = userChatList.get(imGroupId);
			if (myMuc != null) {
				if (myMuc.isConnected()) {
					BDebug.e(TAG, "XmppTool.isContected()---->" + true + " "+ imGroupId);
				} else {// 连接已断开，重新创建实例并按原信息重新加入
					BDebug.e(TAG, "XmppTool.isContected()---->" + false +""+ imGroupId);
					// The saved join information lets performJoinAction repeat the earlier join.
					// If constructing the replacement throws, the old disconnected instance is put
					// back and returned.
					MyMultiUserChat.GroupJoinInfo groupJoinInfo = myMuc
							.getGroupJoinInfo();
					try {
						myMuc = new MyMultiUserChat(IMTool.getConnection(),imGroupId + "@muc."+ IMTool.getServiceName());
						if (groupJoinInfo != null) {
							myMuc.setGroupJoinInfo(groupJoinInfo);
							myMuc.performJoinAction();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (myMuc != null) {
						userChatList.put(imGroupId, myMuc);
					}
				}
			} else {
				BDebug.e(TAG, "hasRoom---->"+imGroupId);
				try {
					// A room missing on the server yields null, which callers such as destroyRoom
					// and leaveRoom report as failure. joinRoom instead builds an instance itself.
					if (hasRoom(imGroupId)) {
						myMuc = new MyMultiUserChat(IMTool.getConnection(),
								imGroupId + "@muc." + IMTool.getServiceName());
					}else {
						Log.i("uexIM",imGroupId +" not find this room ,place check service, but there has create it!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (myMuc != null) {
					userChatList.put(imGroupId, myMuc);
				}
			}
			return myMuc;
		}
	}

	/**
	 * Uses only the first conference service the server lists. When no service is listed or a
	 * lookup fails, null is returned.
	 */
	public Collection<HostedRoom> getRooms() {
		Collection<HostedRoom>  result = null;
		try {
			Collection<String> ss = MyMultiUserChat.getServiceNames(IMTool.getConnection());
			Iterator<String> iterator = ss.iterator();
			if (iterator.hasNext()) {
				String serviceName = iterator.next();
				result = MyMultiUserChat.getHostedRooms(IMTool.getConnection(),
						serviceName);
			}
			for (HostedRoom hostedRoom : result) {
				Log.i("Jabber", "room : "+hostedRoom.getJid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Asks the server for the room's info. A reply means the room exists; any exception, including
	 * an error reply for an unknown room, counts as not existing.
	 */
	public boolean hasRoom(String imGroupId) {
		// 判断服务器上是否存在该群组
		boolean hasGroup = false;
		try {
			String group = imGroupId + "@muc." + IMTool.getServiceName();

			RoomInfo info = MyMultiUserChat.getRoomInfo(IMTool.getConnection(),group);
			if (info != null) {
				hasGroup = true;
			} else {
				hasGroup = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasGroup;
	}

	/**
	 * Runs on its own thread. The room is destroyed with the reason and no alternate room, and it
	 * is dropped from the cache after the success callback.
	 */
	public void destroyRoom(final String roomName, final String reason,
			final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc == null) {
					if (callback != null) {
						callback.jabberDestoryRoomCallback(roomName, false);
					}
				} else {
					try {
						myMuc.destroy(reason, null);
						if (callback != null) {
							callback.jabberDestoryRoomCallback(roomName, true);
						}
						if (userChatList.get(roomName) != null) {
							userChatList.remove(roomName);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) {
							callback.jabberDestoryRoomCallback(roomName, false);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread and blocks during join. If the room is not found, an instance is
	 * still created and cached so the join is attempted anyway. The group message listener is
	 * attached at most once per instance, guarded by isAddMeesageListener, and join is sent only
	 * if the instance has not joined yet.
	 */
	public void joinRoom(final String nickname, String roomName,
			final String psw, final DefaultJabberCallback callback,
			boolean isFirst, long lastTime) {
		MyMultiUserChat myMuc = getMultiUserChat(roomName);
		if (myMuc == null) {
			try {
				myMuc = new MyMultiUserChat(IMTool.getConnection(), roomName
						+ "@muc." + IMTool.getServiceName());
				if (myMuc != null) {
					userChatList.put(roomName, myMuc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (myMuc == null) {
			if (callback != null) {
				callback.jabberJoinRoomCallback(roomName, false);
			}
		} else {

			try {
				if (!myMuc.isAddMeesageListener()) {
					Log.i("uexIM_join", "AddMeesageListener : "+roomName);
					myMuc.addMessageListener(new PacketListener() {
						@Override
						public void processPacket(Packet packet) {
							processGroupPacket(packet);
						}
					});
				}
				// Status, rejection, subject and presence listeners are added on every call,
				// including when the instance had already joined.
				myMuc.addParticipantStatusListener(partnerStatusListener);
				myMuc.addUserStatusListener(userStatusListener);

				myMuc.addInvitationRejectionListener(invitationRejectListener);
				myMuc.addSubjectUpdatedListener(subjectListener);
				// Watches occupant presence for a muc#user destroy element, which signals that the
				// room was destroyed. It then notifies onDeleteChatGroup with the room's local
				// part and drops and clears the cached room. A presence without the extension
				// throws and is only logged.
				PacketListener mucUserListener=new PacketListener() {
					
					@Override
					public void processPacket(Packet packet) {
						try {
						Presence presence = (Presence) packet;

						String from = presence.getFrom();
						MUCUser mucExtension = (org.jivesoftware.smackx.packet.MUCUser) packet
								.getExtension("x",
										"http://jabber.org/protocol/muc#user");
						if (from != null && (mucExtension.getDestroy()) != null) {
							String imGroupId = from.split("@")[0];
							if (mGroupCallback != null) {
								mGroupCallback.onDeleteChatGroup(imGroupId);
							}
							MyMultiUserChat myMuc = userChatList.get(imGroupId);
							if (myMuc != null) {
								userChatList.remove(imGroupId);
								myMuc.clear();
							}
						}
						} catch (Exception e) {
							Log.i("dyj-->Jabber","error:"+e.toString());
						}
					}
				};
				myMuc.addParticipantListener(mucUserListener);
				if (!myMuc.isJoined()) {
					// History is requested from lastTime plus one millisecond, so the message
					// stamped exactly at lastTime is not fetched again. Example: lastTime 1000
					// asks for stanzas since 1001. With lastTime 0 only the latest stanza is
					// requested.
					DiscussionHistory history = new DiscussionHistory();
					if (lastTime != 0) {
						history.setSince(new Date(lastTime+1));
					}else {
						history.setMaxStanzas(1);
					}
					myMuc.join(
							nickname,
							psw,
							history,
							SmackConfiguration.getPacketReplyTimeout());

					// If the joining nickname matches the local part of any owner's jid, the
					// destroy listener is removed again, so an owner gets no onDeleteChatGroup
					// from it. A failed owner lookup is only logged, and the join still counts as
					// successful.
					try {
						Collection<Affiliate> owners = myMuc.getOwners();
						for (Affiliate affiliate : owners) {
							String ownerName = affiliate.getJid().split("@")[0];
							if (nickname.equals(ownerName)) {
								myMuc.removeParticipantListener(mucUserListener);
							}
						} 
					} catch (Exception e) {
						Log.i("dyj-->Jabber", "get owner error:"+e.toString());
					}
				}
				
				if (callback != null) {
					callback.jabberJoinRoomCallback(roomName, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.jabberJoinRoomCallback(roomName, false);
				}
			}
		}
	}

	private void processGroupPacket(Packet packet) {
		Log.i("dyj-Jabber", "packet-->"+packet.toXML().toString());
		org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message)packet;
		String groupId = message.getFrom().split("@")[0];
		String sender = StringUtils.parseResource(message.getFrom());
		String packetBodyStr = message.getBody();
		String timestamp = null;
		PacketExtension delay=message.getExtension("delay", "urn:xmpp:delay");
		boolean isDelayMessage = false;
		if (delay != null) {
			isDelayMessage = true;
		}
		String content = "";
		FileBaseBean fileBean = null;
		String msgId = "";
		int type = 1;
		String roomName = "";
		try {
			JSONObject json = new JSONObject(packetBodyStr);
			type = Integer.valueOf(json.getString("msgType"));
			String serUrl = "";
			String fileName = "";
			String extraInfo = "";
			double latitude = 361;
			double longitude = 361;
			int time = 0;			
			if (json.has("msgId")) {
				msgId = json.getString("msgId");
			}
			if (json.has("voiceTime")) {
				time = Integer.valueOf(json.getString("voiceTime"));
			}
			if (json.has("fileUrl")) {
				serUrl = json.getString("fileUrl");
			}
			if (json.has("fileName")) {
				fileName = json.getString("fileName");
			}
			if (json.has("latitude")) {
				latitude = Double.valueOf(json.getString("latitude"));
			}
			if (json.has("longitude")) {
				longitude = Double.valueOf(json.getString("longitude"));
			}
			// Renames sent by changeGroupRoomName carry groupName. A non-empty name overrides it,
			// so {"msgType":"8","groupName":"A","name":"B"} yields room name B.
			if (json.has("groupName")) {// groupName改变时手机端发送
				roomName = json.getString("groupName");
			}
			if (json.has("name")) {// name改变时，PC端发送
				String pcName = json.getString("name");
				if (!TextUtils.isEmpty(pcName)) {
					roomName = pcName;
				}
			}
			if (json.has("timestamp") && TextUtils.isEmpty(timestamp)) {
				timestamp = json.getString("timestamp");
			}
			if (json.has("extraInfo")) {
				extraInfo = json.getString("extraInfo");
			}
			if (!TextUtils.isEmpty(serUrl) && !TextUtils.isEmpty(fileName)) {
				fileBean = new FileBaseBean();
				fileBean.setServerUrl(serUrl);
				fileBean.setFileName(fileName);
			}

			switch (type) {
			case 2:
				fileBean.setFileType(0);
				break;
			case 3:
				fileBean.setVoiceTime(time);
				fileBean.setFileType(1);
				break;
			case 4:
				fileBean.setLatitude(latitude);
				fileBean.setLongitude(longitude);
				fileBean.setFileType(2);
				break;
			case 7:
				fileBean.setFileType(3);
				fileBean.setExtraInfo(extraInfo);
				break;
			// msgType 8 is a rename. It goes only to onChangeGroupRoomName, with the room's local
			// part, new name and sender nickname, and no message callback follows.
			case 8:
				if (mGroupCallback != null) {
					mGroupCallback.onChangeGroupRoomName(groupId,roomName,sender);
				}
				return;
			case 1:
			case 10:
				content = json.getString("content");
				break;
			default:
				break;
			}

		} catch (Exception e) {
			content = packetBodyStr;
		}
		// Unlike the one-to-one path, this fires for every non-rename message, even with empty
		// content. Text and file data arrive together in one call.
		if (jabberCallback != null) 
			jabberCallback.jabberReceiveMUCMessage(msgId,groupId, roomName,sender, content, fileBean,timestamp, isDelayMessage, type);
	}

	/**
	 * Runs on its own thread. A joined room is left, reported as true, has this user's affiliation
	 * set to none and is dropped from the cache. A room that was not joined is cleared, dropped
	 * and reported as false.
	 */
	public void leaveRoom(final String roomName, final String imId,
			final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc == null) {
					if (callback != null) {
						callback.jabberLeaveRoomCallback(roomName, false);
					}
				} else {
					if (myMuc.isJoined()) {
						myMuc.leave();
						if (callback != null) {
							callback.jabberLeaveRoomCallback(roomName, true);
						}
						// This runs before the cache entry is removed, so getMultiUserChat still
						// finds the same instance and does not query the server.
						changeGroupOccupantAffiliation(roomName, imId, "none",
								"leaveRoom");
						if (userChatList.get(roomName) != null) {
							userChatList.remove(roomName);
						}
					} else {
						myMuc.clear();
						if (userChatList.get(roomName) != null) {
							userChatList.remove(roomName);
						}
						if (callback != null) {
							callback.jabberLeaveRoomCallback(roomName, false);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on its own thread and gives no feedback. Nothing is sent if the room cannot be found or
	 * has not been joined.
	 */
	public void sendRoomMsg(final String roomName, final String msg) {
		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc != null) {
					try {
						if (myMuc.isJoined()) {
							myMuc.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on its own thread and does nothing unless both the room and the callback are present;
	 * the callback itself is not called. Each invitee is first granted membership, and a failure
	 * there is only logged. Each then gets an invitation with the same reason.
	 */
	public void invite(final List<String> userjid, final String reason,
			final String roomName, final DefaultJabberCallback callback) {

		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc != null && callback != null) {
					try {
						myMuc.grantMembership(userjid);
					} catch (XMPPException e) {
						e.printStackTrace();
					}

					for (int i = 0; i < userjid.size(); i++) {
						myMuc.invite(userjid.get(i), reason);
					}
					myMuc.addInvitationRejectionListener(invitationRejectListener);
				}
			}
		}).start();
	}

	/**
	 * The room jid is built from the room name and the inviter's full jid from the configured
	 * server name and resource, so the inviter argument must be a bare account name.
	 */
	public void declineInvitation(final String roomName,final String inviter, final String reason) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String groupName = roomName+"@muc."+IMTool.getServiceName();
				String imId = inviter + "@" + IMConfig.SERVER_NAME
						+ "/" + IMConfig.SERVER_RESOURCE;
				MyMultiUserChat.decline(IMTool.getConnection(), groupName, imId, reason);
			}
		}).start();
	}

	/**
	 * Runs on its own thread. The participant is kicked by nickname, success is reported, and
	 * membership is then revoked for nickname@server/resource, which only matches when the
	 * nickname equals the account name. If the revoke throws, the catch also reports false, after
	 * the earlier true.
	 */
	public void kick(final String nickname, final String reason,
			final String roomName, final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc == null) {
					if (callback != null) {
						callback.jabberKickCallback(roomName, false);
					}
				} else {
					try {
						myMuc.kickParticipant(nickname, reason);
						if (callback != null) {
							callback.jabberKickCallback(roomName, true);
						}
						String userJid = nickname + "@" + IMConfig.SERVER_NAME
								+ "/" + IMConfig.SERVER_RESOURCE;
						myMuc.revokeMembership(userJid, reason);
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) {
							callback.jabberKickCallback(roomName, false);
						}
					}
				}
			}
		}).start();
	}

	// ////////////////////////////////////////发送接受文件函数组----开始///////////////////////////////////////////////////////
	public void fileTransferRequest(FileTransferRequest request) {
		// The offered file name may be JSON whose content key holds the display name; otherwise it
		// is used raw. The offer is kept for receiveFile or refuseAcceptFile, and the
		// three-argument onReceiveFile announces it.
		String jid = request.getRequestor();
		String fileName;
		try {
			JSONObject json = new JSONObject(request.getFileName());
			fileName = json.getString("content");
		} catch (JSONException e1) {
			fileName = request.getFileName();
		}
		this.request = request;
		if (jabberCallback != null) {
			jabberCallback.onReceiveFile(jid.split("@")[0], fileName,
					request.getFileSize());
		}
	}

	/**
	 * Blocks while it accepts the stored offer and polls every 500 ms until the transfer is done
	 * or reports an error. Success requires status complete and progress exactly 1. The callback
	 * receives the raw offered file name, not the JSON-decoded one. With no stored offer nothing
	 * happens.
	 */
	public void receiveFile(File file,final JabberCallback callback) {
		if (request != null) {
			IncomingFileTransfer infiletransfer = request.accept();
			try {
				infiletransfer.recieveFile(file);
				while (!infiletransfer.isDone()) {
					if (infiletransfer.getStatus() == FileTransfer.Status.error) {
						break;
					}else {
						Log.e(TAG, "receiveFile() progress:"+infiletransfer.getProgress()+" status:"+infiletransfer.getStatus());
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if (infiletransfer.getStatus() == FileTransfer.Status.complete && infiletransfer.getProgress() == 1) {
					if (callback != null) {
						callback.onReceiveFileFinished(
								request.getRequestor().split("@")[0],
								request.getFileName(), true);
					}
				}else {
					if (callback != null) {
						callback.onReceiveFileFinished(
								request.getRequestor().split("@")[0],
								request.getFileName(), false);
						}
					}
			} catch (Exception e) {
				if (callback != null) {
					callback.onReceiveFileFinished(
							request.getRequestor().split("@")[0],
							request.getFileName(), false);
					}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks like receiveFile and reports through onSendFileFinished. The target is user@service
	 * followed by the platform separator and the configured resource; on Android the separator is
	 * '/', which makes this a full jid.
	 */
	public void sendFileOld(final String user, final String filePath,
			final DefaultJabberCallback callback) {

		// Create the file transfer manager
		FileTransferManager fileTransferManager = new FileTransferManager(
				IMTool.getConnection());
		String fileser = user + "@" + IMTool.getServiceName() 
				+ File.separatorChar + IMConfig.SERVER_RESOURCE;
		// Create the outgoing file transfer
		OutgoingFileTransfer fileTransfer = fileTransferManager
				.createOutgoingFileTransfer(fileser);

		// The 60000 ms response timeout is static, so it also applies to every other outgoing
		// transfer in the process.
		OutgoingFileTransfer.setResponseTimeout(1 * 60 * 1000);

		// Send the file
		File file = new File(filePath);
		try {
			fileTransfer.sendFile(file, "Sending....");
			while(!fileTransfer.isDone()){
				if (fileTransfer.getStatus() == FileTransfer.Status.error) {
					break;
				}else {
					Log.e(TAG, "sendFile() progress:"+fileTransfer.getProgress()+" status:"+fileTransfer.getStatus());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Only a completed transfer with progress exactly 1 counts as sent. An error status or
			// a partial transfer reports false.
			if (fileTransfer.getStatus() == FileTransfer.Status.complete
					&& fileTransfer.getProgress() == 1) {
				if (callback != null) {
					callback.onSendFileFinished(true);
				}
			} else {
				if (callback != null) {
					callback.onSendFileFinished(false);
				}
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onSendFileFinished(false);
			}
			e.printStackTrace();

		}

	}
	public void sendFile(String user, String filePath,
			final DefaultJabberCallback callback) {

	}


	/**
	 * Rejects the most recently stored offer, if there is one.
	 */
	public void refuseAcceptFile() {
		if (request != null) {
			request.reject();
		}
	}

	// //////////////////////////////登出登录函数组----开始////////////////////////////////////////////
	public void logout(ChatService.ChatServiceInfoCallback callback,boolean isOnline) {
		// With a null callback nothing is done at all, not even closing the connection. Otherwise
		// the connection is closed before onLogoutCallback runs.
		if (callback != null) {
			IMTool.closeConnection();
			callback.onLogoutCallback();
		}
	}
	/**
	 * Called only from login, so jabberCallback stays null until a login thread reaches that
	 * point.
	 */
	private void setCalllback(DefaultJabberCallback inJabberCallback) {
		this.jabberCallback = inJabberCallback;
	}

	// ////////////////////////////////群聊接口监听函数开始////////////////////////////////////////
	// 用户身份发生变化、被踢、被邀请、被禁言等身份的变化
	UserStatusListener userStatusListener = new UserStatusListener() {
		// Handles events about the local user in a room. Only kicked does any work; this and the
		// other role and affiliation callbacks only log.
		public void voiceRevoked() {
			Log.i("djf-Jabber","addUserStatusListener->voiceRevoked->");
		}

		public void voiceGranted() {
			Log.i("djf-Jabber", "addUserStatusListener->voiceGranted->");
		}

		public void ownershipRevoked() {
			Log.i("djf-Jabber", "addUserStatusListener->ownershipRevoked->");
		}

		public void ownershipGranted() {
			Log.i("djf-Jabber", "addUserStatusListener->ownershipGranted->");
		}

		public void moderatorRevoked() {
			Log.i("djf-Jabber", "addUserStatusListener->moderatorRevoked->");
		}

		public void moderatorGranted() {
			Log.i("djf-Jabber", "addUserStatusListener->moderatorGranted->");
		}

		public void membershipRevoked() {
			Log.i("djf-Jabber", "addUserStatusListener->membershipRevoked->");
		}

		public void membershipGranted() {
			Log.i("djf-Jabber", "addUserStatusListener->membershipGranted->");
		}

		public void kicked(String roomJid, String actor, String reason) {
			String nickName = null;
			if (mGroupCallback != null) {
				int index=roomJid.lastIndexOf(IMTool.getServiceName()+"/")+IMTool.getServiceName().length()+1;
				nickName = roomJid.substring(index);
				mGroupCallback.kicked(roomJid.split("@")[0], actor.split("@")[0],
						nickName, reason);
			}

			try {
				 // The stored account id is read through the plugin's web view context. When it
				 // equals the kicked nickname, the kicked user is this user, so the room is
				 // dropped from the cache and cleared.
				 ChaterInfoDao chaterInfoDao = new ChaterInfoDao(EUExIM.mInstance.mBrwView.getContext());
					ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
					if ( chaterInfo != null) {
						String imid = chaterInfo
								.getImid();
						if (!TextUtils.isEmpty(imid)) {
							if (imid.equals(nickName)) {
								MyMultiUserChat myMuc = userChatList.get(roomJid.split("@")[0]);
								if (myMuc != null) {
									userChatList.remove(roomJid.split("@")[0]);
									myMuc.clear();
								}
							}
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("djf-Jabber",
					"addUserStatusListener->kicked->" + actor + "," + reason);
		}

		public void banned(String actor, String reason) {
			Log.i("djf-Jabber",
					"addUserStatusListener->banned->" + actor + "," + reason);
		}

		public void adminRevoked() {
			Log.i("djf-Jabber", "addUserStatusListener->adminRevoked->");
		}

		public void adminGranted() {
			Log.i("djf-Jabber", "addUserStatusListener->adminGranted->");
		}
	};

	// 当前群成员的的禁言、踢人、角色变化，权限变化等等
	ParticipantStatusListener partnerStatusListener = new ParticipantStatusListener() {
		// Handles events about other occupants. joined and left forward a ParticipantStatusBean
		// and kicked forwards the kick; the remaining callbacks only log.
		public void voiceRevoked(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->voiceRevoked->"
							+ participant);
		}

		public void voiceGranted(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->voiceGranted->"
							+ participant);
		}

		public void ownershipRevoked(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->ownershipRevoked->"
							+ participant);
		}

		public void ownershipGranted(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->ownershipGranted->"
							+ participant);
		}

		public void nicknameChanged(String participant, String newNickname) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->nicknameChanged->"
							+ participant);
		}

		public void moderatorRevoked(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->moderatorRevoked->"
							+ participant);
		}

		public void moderatorGranted(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->moderatorGranted->"
							+ participant);
		}

		public void membershipRevoked(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->membershipRevoked->"
							+ participant);
		}

		public void membershipGranted(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->membershipGranted->"
							+ participant);
		}

		@Override
		public void left(String participant, String from, String affiliation, String nick, String role) {
			// The participant's full room address is stored as the group name, and from is the
			// real jid. Status unavailable marks the occupant as gone.
			Log.i("djf-Jabber", "addParticipantStatusListener->left->"+participant);
			ParticipantStatusBean b = new ParticipantStatusBean();
			b.setGroupName(participant);
			b.setAffiliation(affiliation);
			b.setParticipantId(from);
			b.setNick(nick);
			b.setRole(role);
			b.setStatus("unavailable");
			if (mGroupCallback != null) {
				mGroupCallback.cbRosterStatus(b);
			}
		}

		public void kicked(String participant, String actor, String reason) {
			if (mGroupCallback != null) {
				// Same index arithmetic as the local-user kick: the text after the last "service/"
				// is taken as the kicked nickname.
				int index=participant.lastIndexOf(IMTool.getServiceName()+"/")+IMTool.getServiceName().length()+1;
				mGroupCallback.kicked(participant.split("@")[0], actor.split("@")[0],
						participant.substring(index), reason);
			}
			Log.i("djf-Jabber",
					"addParticipantStatusListener->kicked->" + participant);
		}

		@Override
		public void joined(String participant,  String from, String affiliation, String nick, String role) {
			Log.i("djf-Jabber", "addParticipantStatusListener->joined->"+participant);

			ParticipantStatusBean b = new ParticipantStatusBean();
			b.setGroupName(participant);
			b.setAffiliation(affiliation);
			b.setParticipantId(from);
			b.setNick(nick);
			b.setRole(role);
			b.setStatus("available");
			if (mGroupCallback != null) {
				mGroupCallback.cbRosterStatus(b);
			}
			// An occupant who joined with affiliation none is made a member using the nickname as
			// account id. This makes a blocking admin request on the listener thread, and a
			// failure there is only logged and returns false.
			if ("none".equals(affiliation)) {
				String groupName = participant.split("@")[0];
				changeGroupOccupantAffiliation(groupName, nick, "member", "join");
			}
		}

		public void banned(String participant, String actor, String reason) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->banned->" + participant);
		}

		public void adminRevoked(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->adminRevoked->"
							+ participant);
		}

		public void adminGranted(String participant) {
			Log.i("djf-Jabber",
					"addParticipantStatusListener->adminGranted->"
							+ participant);
		}
	};

	// 邀请拒绝回调
	InvitationRejectionListener invitationRejectListener = new InvitationRejectionListener() {

		@Override
		public void invitationDeclined(String invitee, String reason) {
			Log.i("djf-Jabber",
					"InvitationRejectionListener->invitationDeclined->"
							+ invitee + "," + reason );
		}
	};
	// 群主题更新回调
	SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {

		@Override
		public void subjectUpdated(String subject, String groupId) {
			Log.i("djf-Jabber","SubjectUpdatedListener->subjectUpdated->"+subject+","+groupId);
		}
	};

	/**
	 * A normal close reports onOffLine(true). A close whose error message is exactly the stream
	 * conflict text, sent when another session takes over the same resource, reports
	 * onOffLine(true) then onConflictOffline. Any other error reports onOffLine(false).
	 * Reconnection events are only logged.
	 */
	ConnectionListener MyConnectionListener = new ConnectionListener() {

		public void connectionClosed() {
			BDebug.e("Jabber", "connectionClosed()---->");
			if (jabberCallback != null) {
				jabberCallback.onOffLine(true);
			}
		}

		public void connectionClosedOnError(Exception e) {
			BDebug.e("Jabber", "connectionClosedOnError()---->");
			if (jabberCallback != null) {
				if ("stream:error (conflict)".equals(e.getMessage())) {
					jabberCallback.onOffLine(true);
					jabberCallback.onConflictOffline();
				}else {
					jabberCallback.onOffLine(false);
				}
			}
		}

		public void reconnectingIn(int seconds) {
			BDebug.e("Jabber", "reconnectingIn()---->");
		}

		public void reconnectionFailed(Exception e) {
			BDebug.e("Jabber", "reconnectionFailed()---->");
		}

		public void reconnectionSuccessful() {
		}
	};

	/**
	 * Returns an empty string when the room cannot be found or reading the subject throws.
	 */
	public String getSubject(String imGroupId) {
		String subject = "";
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc == null) {
		} else {
			try {
				subject = myMuc.getSubject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return subject;
	}

	public boolean changeSubject(String imGroupId, String subject) {
		boolean result = false;
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc != null) {
			try {
				myMuc.changeSubject(subject);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Maps role names to requests: moderator grants moderator, participant revokes moderator,
	 * visitor revokes voice, none kicks. An unknown role sends nothing but still returns true.
	 * Only a thrown exception or a missing room gives false.
	 */
	public boolean changeGroupOccupantRole(String imGroupId, String imId,
			String role, String reason) {
		boolean result = false;
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc != null) {
			try {
				if ("moderator".equals(role)) {
					myMuc.grantModerator(imId, reason);
				} else if ("participant".equals(role)) {
					myMuc.revokeModerator(imId, reason);
				} else if ("visitor".equals(role)) {
					myMuc.revokeVoice(imId, reason);
				} else if ("none".equals(role)) {
					myMuc.kickParticipant(imId, reason);
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * imId is expanded to imId@server/resource before each request. outcast bans, none revokes
	 * membership, member, admin and owner grant those levels. An unknown affiliation sends nothing
	 * and returns true.
	 */
	public boolean changeGroupOccupantAffiliation(String imGroupId, String imId,
			String affiliation, String reason) {
		boolean result = false;
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc != null) {
			try {
				if ("outcast".equals(affiliation)) {
					myMuc.banUser(imId + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE,
							reason);
				} else if ("none".equals(affiliation)) {
					myMuc.revokeMembership(imId + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE,
							reason);
				} else if ("member".equals(affiliation)) {
					myMuc.grantMembership(imId + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE,
							reason);
				} else if ("admin".equals(affiliation)) {
					myMuc.grantAdmin(imId + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE,
							reason);
				} else if ("owner".equals(affiliation)) {
					myMuc.grantOwnership(imId + "@" + IMConfig.SERVER_NAME
							+ "/" + IMConfig.SERVER_RESOURCE,
							reason);
				}

				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	//改变房间名 群主
	public boolean changeGroupRoomName(String imGroupId, String roomName) {
		// Resubmits the room configuration with every current value and only the room name
		// changed. It then posts {"msgType":8,"groupName":name} to the room, so occupants'
		// processGroupPacket fires onChangeGroupRoomName. Under the multi-user chat protocol the
		// room also sends the message back to the sender.
		boolean result = false;
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc != null) {
			try {
				final Form form = myMuc.getConfigurationForm();
				final Form submitForm = form.createAnswerForm();
				final Iterator<FormField> fields = form.getFields();
				while (fields.hasNext()) {
					final FormField field = fields.next();
					if ("hidden".equals(field.getType())
							|| field.getVariable() == null) {
						continue;
					}
					submitForm.setDefaultAnswer(field.getVariable());
				}
				submitForm.setAnswer("muc#roomconfig_roomname", roomName);
				myMuc.sendConfigurationForm(submitForm);
				// msgType is stored as a number here. processGroupPacket reads it with getString,
				// which the platform's org.json turns into "8" before parsing.
				JSONObject json = new JSONObject();
				try {
					json.put("msgType", 8);
					json.put("groupName", roomName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				myMuc.sendMessage(json.toString());
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	//改变群昵称admin
	public boolean changeNickName(String imGroupId, String nickName) {
		// Changes only this session's nickname in the room. Other occupants are not touched.
		boolean result = false;
		MyMultiUserChat myMuc = getMultiUserChat(imGroupId);
		if (myMuc != null) {
			try {
				// The user's own nickname in this room.
				myMuc.changeNickname(nickName);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Events emitted by this class. The nine-argument jabberReceiveMUCMessage comes from
	 * processGroupPacket. The seven-argument onReceiveFile comes from chat messages, and the
	 * three-argument one announces direct file offers.
	 */
	public interface JabberCallback {
		void jabberReceiveMUCMessage(String msgId,String groupId, String roomName);
		void jabberReceiveMUCMessage(String msgId, String groupId, String roomName, String sender, String content, FileBaseBean fileBean, String timestamp,boolean isDelayMessage, int type);
		void jabberKickedCallback(String room, String actor, String reason);
		void jabberRefuseInviteCallback(String room, String invitee,String reason);
		void jabberReceiveInviteCallback(String room, String from, String reason);
		void jabberRoomCreationCallback(String room, boolean result);
		void jabberDestoryRoomCallback(String room, boolean result);
		void jabberJoinRoomCallback(String room, boolean result);
		void jabberLeaveRoomCallback(String room, boolean result);
		void jabberKickCallback(String room, boolean result);
		void jabberRosterStatus(RosterEntry rosterEntry);

		void onReceiveMessage(String chatName, String msgId, String user, String to, String msg, String timestamp, boolean isDelayMessage, int type);

		void onReceiveFile(String chatName, String msgId, String fileSender, String to, FileBaseBean fileBean, String timestamp, boolean isDelayMessage);

		void onReceiveFile(String fileSender, String fileName, long fileSize);

		void onSendFileFinished(boolean isOK);

		void onReceiveFileFinished(String sender, String filePath,
				boolean isOK);

		void onOffLine(boolean isUserAction);
		void onConflictOffline();

		void onLoginCalllback(boolean isOk);

	}

	/**
	 * No-op adapter, so subclasses override only what they need. It is also added as an invitation
	 * listener after login, and invitationReceived turns the room and inviter jids into local
	 * parts before calling jabberReceiveInviteCallback.
	 */
	public abstract static class DefaultJabberCallback implements
			JabberCallback, PacketListener,InvitationListener {

		@Override
		public void jabberReceiveMUCMessage(String externalGroupID, String roomJid,
				String json) {

		}

		@Override
		public void jabberReceiveMUCMessage(String msgId , String groupId, String roomName, String sender, String content, FileBaseBean fileBean, String timestamp,boolean isDelayMessage, int type) {

		}

		@Override
		public void jabberKickedCallback(String room, String actor, String reason) {

		}

		@Override
		public void jabberRefuseInviteCallback(String room, String invitee,String reason) {

		}

		@Override
		public void jabberRoomCreationCallback(String room, boolean result) {

		}

		@Override
		public void jabberDestoryRoomCallback(String room, boolean result) {

		}

		@Override
		public void jabberJoinRoomCallback(String room, boolean result) {

		}

		@Override
		public void jabberLeaveRoomCallback(String room, boolean result) {

		}

		@Override
		public void jabberKickCallback(String room, boolean result) {

		}

		@Override
		public void processPacket(Packet packet) {

		}

		@Override
		public void onReceiveFile(String externalID, String fileName, long size) {

		}

		@Override
		public void onSendFileFinished(boolean isOK) {

		}

		@Override
		public void onReceiveFileFinished(String sender, String filePath,
				boolean isOK) {

		}

		@Override
		public void onOffLine(boolean isUserAction) {

		}

		@Override
		public void onReceiveMessage(String chatName, String msgId, String user, String to, String msg, String timestamp, boolean isDelayMessage, int type) {

		}

		@Override
		public void onReceiveFile(String chatName, String msgId, String user, String to, FileBaseBean fileBean, String timestamp, boolean isDelayMessage) {

		}

		@Override
		public void onLoginCalllback(boolean isOk) {

		}

		@Override
		public void invitationReceived(Connection conn, String room,
				String inviter, String reason, String password,
				Message message) {
			Log.i("djf-Jabber", "invitationReceived->"+room+","+inviter+","+reason);
			// Invitations missing the room or the inviter are dropped without a callback.
			if (TextUtils.isEmpty(room) || TextUtils.isEmpty(inviter)) {
				return;
			}
			String userId = room.split("@")[0];
			String userFromId = inviter.split("@")[0];
			jabberReceiveInviteCallback(userId, userFromId, reason);
		}

		@Override
		public void jabberReceiveInviteCallback(String room, String from,
				String reason) {

		}

		public void noRoom(String room) {

		}

		@Override
		public void jabberRosterStatus(RosterEntry rosterEntry) {

		}

		@Override
		public void onConflictOffline() {

		}

	}

	// /////////////联系人函数组--开始///////////////////////////

	// 设置免打扰，屏蔽对方消息
	public boolean addToPrivacyList(String name) {
		// Puts a jid item that blocks messages from name@service into the named privacy list,
		// creates the list if it is absent, and activates it. Returns true after the server
		// accepts the update, and false if the manager is missing or an XMPPException occurs.
		boolean hasThisName = false;
		boolean isHasBlackList = false;
		try {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(IMTool.getConnection());
			if (privacyManager == null) {
				return false;
			} else {
				PrivacyList[] plists = privacyManager.getPrivacyLists();
				if (plists.length != 0) {
					for (PrivacyList item : plists) {
						// Smack's PrivacyList.toString returns the list name, so this checks
						// whether a list with that name already exists.
						if (item.toString().equals("appcanPrivacy")) {
							isHasBlackList = true;
							break;
						}
					}
				}
				if (plists.length != 0 && isHasBlackList) {
					PrivacyList plist = privacyManager
							.getPrivacyList("appcanPrivacy");
					if (plist != null) {
						String ser = "@" + IMTool.getServiceName();
						// New items get an order above every existing one, starting from a floor
						// of 100, while a name already listed keeps its old order. Example: orders
						// 100 and 105 without the name give 106; an empty list gives 101; the name
						// found at 103 is replaced at 103.
						int order = 100;
						List<PrivacyItem> items = plist.getItems();
						for (Iterator<PrivacyItem> it = items.iterator(); it.hasNext();) {
							PrivacyItem item = it.next();
							// Items without a value are dropped from the list that gets written
							// back.
							if (item.getValue() == null) {
								item.setFilterMessage(true);
								item.setFilterPresence_out(false);
								item.setFilterPresence_in(false);
								it.remove();
							} else {
								String from = item.getValue().substring(0,
										item.getValue().indexOf(ser));
								if (item.getOrder() > order) {
									order = item.getOrder();
								}
								// The matching item is removed so it is not duplicated, and the
								// loop stops with order set to that item's order.
								if (from.equalsIgnoreCase(name)) {
									items.remove(item);
									hasThisName = true;
									order = item.getOrder();
									break;
								}
							}
						}
						if (!hasThisName) {
							order ++;
						}
						PrivacyItem newitem = new PrivacyItem("jid", false,
								order);
						newitem.setValue(name + "@"
								+ IMTool.getServiceName());

						newitem.setFilterMessage(true);
						items.add(newitem);
						privacyManager.updatePrivacyList("appcanPrivacy",
								items);
						privacyManager.setActiveListName("appcanPrivacy");
					}
				} else {
					// Without an existing list, a new one is written with this single item at
					// order 100.
					List<PrivacyItem> items = new ArrayList<PrivacyItem>();
					PrivacyItem newitem = new PrivacyItem("jid", false, 100);
					newitem.setValue(name + "@"
							+ IMTool.getServiceName());
					items.add(newitem);
					newitem.setFilterMessage(true);
					privacyManager.updatePrivacyList("appcanPrivacy", items);
					privacyManager.setActiveListName("appcanPrivacy");
				}
				return true;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes the first item whose local part matches name. If the list ends up empty, the whole
	 * list is deleted through deletePrivacyList; otherwise the shorter list is written back.
	 * Returns true whenever the manager was obtained, even if the name was not on the list.
	 */
	public boolean deleteFromPrivacyList(String name) {
		try {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(IMTool.getConnection());
			if (privacyManager != null) {
				PrivacyList plist = privacyManager
						.getPrivacyList("appcanPrivacy");
				if (plist != null) {
					String ser = "@" + IMTool.getServiceName();
					List<PrivacyItem> items = plist.getItems();
					for (PrivacyItem item : items) {
						if (item.getValue() == null) {
							continue;
						}
						String from = item.getValue().substring(0,
								item.getValue().indexOf(ser));
						if (from.equalsIgnoreCase(name)) {
							items.remove(item);
							break;
						}
					}
					if (items.size() < 1) {
						deletePrivacyList("appcanPrivacy");
					} else {
						privacyManager.updatePrivacyList("appcanPrivacy",items);
					}
					
				}
				return true;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 获取当前屏蔽列表
	public List<String> getPrivacyList() {
		// Returns the local part of every jid item in the named list, or an empty list when the
		// manager is missing or the list cannot be fetched.
		List<String> privacyList = new ArrayList<String>();
		try {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(IMTool.getConnection());
			if (privacyManager == null) {
				Log.i("Jabber", "privacyManager null");
				return privacyList;
			} else {
				String ser = "@" + IMTool.getServiceName();
				PrivacyList plist = privacyManager
						.getPrivacyList("appcanPrivacy");
				if (plist != null) {
					List<PrivacyItem> items = plist.getItems();
					for (PrivacyItem item : items) {
						if (item.getValue() != null) {
							String from = item.getValue().substring(0,
									item.getValue().indexOf(ser));
							privacyList.add(from);
						}
					}
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return privacyList;
	}

	/**
	 * The session's active list is declined before the named list is deleted. An XMPPException
	 * from either step is only logged.
	 */
	public void deletePrivacyList(String listName) {
		PrivacyListManager privacyManager = PrivacyListManager
				.getInstanceFor(IMTool.getConnection());
		try {
			privacyManager.declineActiveList();
			privacyManager.deletePrivacyList(listName);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a time query without a to address, which XMPP delivers to the server. sendTimePacket
	 * blocks for up to the reply timeout and only logs the reply.
	 */
	public void getTime() {
		Time time = new Time();
		time.setType(IQ.Type.GET);
		time.setFrom(IMTool.getConnection().getUser());
		sendTimePacket(time);
	}

	private void sendTimePacket(Time time) {
		XMPPConnection connection = IMTool.getConnection();
		PacketFilter responseFilter = new PacketIDFilter(time.getPacketID());
		PacketCollector response = connection
				.createPacketCollector(responseFilter);
		connection.sendPacket(time);
		IQ answer = (IQ) response.nextResult(SmackConfiguration
				.getPacketReplyTimeout());
		response.cancel();
		if (answer == null) {
			Log.i("teststs", "No response from server.");
		} else if (answer.getError() != null) {
			Log.i("teststs", "Error :" + answer.getError());
		} else {
			Log.i("teststs", answer.toXML().toString());
		}
	}

	/**
	 * Each call adds one more listener to the connection. Time results are logged, and time
	 * queries are answered by swapping to and from, switching to result and setting the current
	 * date.
	 */
	public void setTiemListener() {
		PacketListener declinesListeners = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Log.i("test", packet.toXML().toString());
				Time time = (Time) packet;
				if (IQ.Type.RESULT.equals(time.getType())) {
					String timeNow = time.getTime().getTime()+"";
					Log.i("test", "RESULT : " + timeNow);
				}else if (IQ.Type.GET.equals(time.getType())) {
					String from = time.getTo();
					time.setTo(time.getFrom());
					time.setFrom(from);
					time.setType(IQ.Type.RESULT);
					time.setTime(new Date());
					IMTool.getConnection().sendPacket(time);
				}
			}
		};
		// Every time packet passes this filter.
		PacketFilter f = new AndFilter(new PacketTypeFilter(Time.class));
		// The AndFilter wraps a single filter, so it passes exactly the packets the type filter
		// passes.
		IMTool.getConnection().addPacketListener(declinesListeners, f);
	}

	// 更改密码
	public static boolean changePassword(XMPPConnection connection, String pwd) {
		// Any exception is swallowed and reported only as false, and the same holds for
		// deleteAccount below.
		boolean success = false;
		try {
			connection.getAccountManager().changePassword(pwd);
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	// 查找群组中的人名
	public static List<String> findMulitUser(MyMultiUserChat muc) {
		List<String> listUser = new ArrayList<String>();
		Iterator<String> it = muc.getOccupants();
		while (it.hasNext()) {
			String name = StringUtils.parseResource(it.next());
			listUser.add(name);
		}

		return listUser;
	}

	// ////////////////////////群聊函数组----结束////////////////////////////////////////////

	/**
	 * 获取组信息
	 * 
	 * @return
	 */

	public List<RosterGroup> getGroups() {
		// Returns null rather than an empty list when there is no connection, and the entry
		// getters below do the same.
		if (IMTool.getConnection() == null) {
			return null;
		}
		List<RosterGroup> grouplist = new ArrayList<RosterGroup>();
		Collection<RosterGroup> rosterGroup = IMTool.getConnection()
				.getRoster().getGroups();
		Iterator<RosterGroup> i = rosterGroup.iterator();
		while (i.hasNext()) {
			RosterGroup group = i.next();
			grouplist.add(group);
			Log.i("Jabber",
					"getGroups : " + group.getName() + "  " + group.toString());
		}
		return grouplist;
	}

	/**
	 * 获取条目信息
	 * 
	 * @return
	 */
	public List<RosterEntry> getEntriesByGroup(String groupName) {
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return null;
		}
		List<RosterEntry> Entrieslist = new ArrayList<RosterEntry>();
		RosterGroup rosterGroup = connection.getRoster().getGroup(groupName);
		Collection<RosterEntry> rosterEntry = rosterGroup.getEntries();
		Iterator<RosterEntry> i = rosterEntry.iterator();
		while (i.hasNext()) {
			Entrieslist.add(i.next());
		}
		return Entrieslist;
	}

	public Collection<RosterEntry> getAllEntries() {
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return null;
		}else {
			
			Roster roster = connection.getRoster();
			return roster.getEntries();
		}
	}

	public boolean containsRoster(String userJid, RosterPacket.ItemType isType) {
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			if (!userJid.contains("@")) {
				userJid = userJid + "@" + connection.getServiceName();
			}
			if (connection.getRoster().contains(userJid)) {
				if (isType == null) {
					result = true;
				}else {
					RosterEntry entry = connection.getRoster().getEntry(userJid);

					RosterPacket.ItemType type = entry.getType();
					if (isType.equals(type)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	public VCard getUserVCard(String user) {
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return null;
		} else {
			VCard vcard = new VCard();
			// When loading fails the empty VCard is still returned, not null.
			try {
				vcard.load(connection, user);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			return vcard;
		}
	}

	public Drawable getUserImage(String user) {
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return null;
		}

		try {

			VCard vcard = new VCard();
			// Registers the vCard IQ provider before loading so the reply is parsed into a VCard.
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
					new VCardProvider());

			if (user != "" && user != null && user.trim().length() > 0) {
				vcard.load(connection,
						user + "@" + connection.getServiceName());
				if (vcard != null && vcard.getAvatar() != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							vcard.getAvatar());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 创建分组
	public boolean addGroup(String groupName) {
		// Returns true once the roster accepts the group, and false without a connection or on an
		// exception.
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			try {
				connection.getRoster().createGroup(groupName);
				Log.v("addGroup", groupName + "創建成功");
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 删除分组
	public boolean removeGroup(String groupName) {
		boolean result = true;
		return result;
	}

	public boolean addUser(String userName, String nickName, String show) {
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			try {
				String jid = userName + "@" + connection.getServiceName();
				// Smack's createEntry adds the jid to the roster and sends a subscription request.
				// This variant puts it in no group.
				connection.getRoster().createEntry(jid, nickName, null);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 添加用户
	public boolean addUser(String userName, String name, String groupName,
			String remark) {
		// Same as the variant above, but the new entry is placed in groupName.
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			try {
				String jid = userName + "@" + connection.getServiceName();
				connection.getRoster().createEntry(jid, name,
						new String[] { groupName });
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 删除用戶
	public boolean removeUser(String userName) {
		// Accepts either a full jid or a bare name. A bare name is tried as name@service first,
		// then as given. If no entry is found, removeEntry throws and the method returns false.
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			try {
				RosterEntry entry;
				if (userName.contains("@")) {
					entry = connection.getRoster().getEntry(userName);
				}else {
					entry = connection.getRoster().getEntry(
							userName + "@" + connection.getServiceName());
				}
				
				if (entry == null) {
					entry = connection.getRoster().getEntry(userName);
				}
				connection.getRoster().removeEntry(entry);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 搜尋
	@SuppressWarnings("unchecked")
	public List<HashMap<String, String>> searchUsers(String userName) {
		// Looks users up through the server's search component at search.<service>. The form
		// fields userAccount and userPhote are server specific, and each result row becomes a map
		// of the first value of those two columns. A bare name gets @service appended before
		// searching.
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return null;
		}
		if (!userName.contains("@")) {
			userName = userName + "@" + connection.getServiceName();
		}
		List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		try {
			// 服務
			ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(
					connection);
			UserSearchManager usm = new UserSearchManager(connection);// 含有多個表格
			Form searchForm = usm.getSearchForm(connection.getServiceName());
			Form answerForm = searchForm.createAnswerForm();
			answerForm.setAnswer("userAccount", true);
			answerForm.setAnswer("userPhote", userName);
			ReportedData data = usm.getSearchResults(answerForm, "search."
					+ connection.getServiceName());

			Iterator<ReportedData.Row> it = data.getRows();

			ReportedData.Row row = null;
			while (it.hasNext()) {
				HashMap<String, String> user = new HashMap<String, String>();
				row = it.next();
				user.put("userAccount", row.getValues("userAccount").next()
						.toString());
				user.put("userPhote", row.getValues("userPhote").next()
						.toString());
				results.add(user);
			}

		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return results;
	}

	// 改变状态信息
	public void changeStateMessage(String status) {
		// Sends an available presence with only the status text, so any mode set earlier through
		// setPresence is not kept.
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			// 更改状态消息
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(status);
			connection.sendPacket(presence);
		}
	}

	// 上传头像
	public boolean changeImage(File file) {
		// Loads this user's vCard, sets the avatar bytes and their Base64 text, adds a PHOTO field
		// with an image/jpg type and saves it. Returns false on any exception.
		boolean result = false;
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {

		} else {
			try {

				VCard vcard = new VCard();
				vcard.load(connection);
				byte[] bytes = IMUtility.getFileBytes(file);
				String encodedImage = StringUtils.encodeBase64(bytes);
				vcard.setAvatar(bytes, encodedImage);
				vcard.setField("PHOTO", "<TYPE>image/jpg</TYPE>"
						+ "<BINVAL>" + encodedImage + "</BINVAL>", true);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						vcard.getAvatar());
				vcard.save(connection);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Codes: 0 available, 1 free to chat, 2 do not disturb, 3 away, 4 invisible, 5 unavailable.
	 * Any other value sends nothing.
	 */
	public void setPresence(int code) {
		XMPPConnection connection = IMTool.getConnection();
		if (connection == null) {
			return;
		}
		switch (code) {
		case 0:
			Presence presence0 = new Presence(Presence.Type.available);
			connection.sendPacket(presence0);
			Log.v("state", "设置在线");
			break;
		case 1:
			Presence presence1 = new Presence(Presence.Type.available);
			presence1.setMode(Presence.Mode.chat);
			connection.sendPacket(presence1);
			Log.v("state", "设置Q我吧");
			System.out.println(presence1.toXML());
			break;
		case 2:
			Presence presence2 = new Presence(Presence.Type.available);
			presence2.setMode(Presence.Mode.dnd);
			connection.sendPacket(presence2);
			Log.v("state", "设置忙碌");
			System.out.println(presence2.toXML());
			break;
		case 3:
			Presence presence3 = new Presence(Presence.Type.available);
			presence3.setMode(Presence.Mode.away);
			connection.sendPacket(presence3);
			Log.v("state", "设置离开");
			System.out.println(presence3.toXML());
			break;
		case 4:
			// Invisible is done by sending an unavailable presence straight to each roster contact
			// and to this user's own bare address, all with the same fixed packet ID.
			Roster roster = connection.getRoster();
			Collection<RosterEntry> entries = roster.getEntries();
			for (RosterEntry entry : entries) {
				Presence entryPresence = new Presence(Presence.Type.unavailable);
				entryPresence.setPacketID("ID_NOT_AVAILABLE");
				entryPresence.setFrom(connection.getUser());
				entryPresence.setTo(entry.getUser());
				connection.sendPacket(entryPresence);
				System.out.println(entryPresence.toXML());
			}
			Presence presence4 = new Presence(Presence.Type.unavailable);
			presence4.setPacketID("ID_NOT_AVAILABLE");
			presence4.setFrom(connection.getUser());
			presence4.setTo(StringUtils.parseBareAddress(connection.getUser()));
			connection.sendPacket(presence4);
			Log.v("state", "设置隐身");
			break;
		// Unlike code 4, this sends one unavailable presence with no recipient, which the server
		// sends on to all subscribers.
		case 5:
			Presence presence5 = new Presence(Presence.Type.unavailable);
			connection.sendPacket(presence5);
			Log.v("state", "设置离线");
		}
	}

	// 删除账号
	public static boolean deleteAccount(XMPPConnection connection) {
		boolean result = false;
		try {
			connection.getAccountManager().deleteAccount();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Only stores the callback; the send paths in this class report through DefaultJabberCallback
	 * instead.
	 */
	public void setSendMsgCallback(EUExIM.SendMsgCallback sendMsgCallback) {
		this.sendMsgCallback = sendMsgCallback;
		
	}
	/**
	 * Runs on its own thread. Success needs a joined room and a packet with the same msgId
	 * arriving within the reply timeout without an error. A missing room, a room not joined, a
	 * timeout, an error reply or an exception all report onSendFileFinished(false).
	 */
	public void sendRoomMsg(final String roomName,final String msgId ,final String content, final String userName,
			final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				Log.i("djf-Jabber", "sendRoomMsg-"+roomName);
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc == null) {
					if (callback != null) {
						callback.onSendFileFinished( false);
					}
				} else {
					try {
						if (myMuc.isJoined()) {
							Message message = new Message();
							message.setPacketID(msgId);
							message.setTo(myMuc.getRoom());
							message.setBody(content);
							message.setType(Message.Type.groupchat);
							// The collector is registered before sending, and cancel in finally
							// removes it even when sending throws.
							PacketFilter responseFilter = new PacketIDFilter(
									message.getPacketID());
							PacketCollector response = IMTool.getConnection().createPacketCollector(responseFilter);
							Message answer;
							try {
								myMuc.sendMessage(message);
								answer = (Message) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
							} finally {
								response.cancel();
							}
							if (answer == null) {
								if (callback != null) {
									callback.onSendFileFinished( false);
								}
							} else if (answer.getError() != null) {
								if (callback != null) {
									callback.onSendFileFinished( false);
								}
							}else {
								if (callback != null) {
									callback.onSendFileFinished( true);
								}
							}
						}else {
							if (callback != null) {
								callback.onSendFileFinished( false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onSendFileFinished( false);
					}
				}
			}
		}}).start();
	}
	public void setGroupCallback(EUExIM.ChatGroupChangeListener callback) {
		this.mGroupCallback = callback;
	}
	/**
	 * Runs on its own thread. Subject, owners, members and participants are gathered and passed to
	 * groupInfo. If a lookup throws, the bean is still delivered with whatever was filled before
	 * the failure. Nothing is delivered when the room cannot be found.
	 */
	public void getGroupInfo(final String roomName) {

		new Thread(new Runnable() {
			public void run() {
				MyMultiUserChat myMuc = getMultiUserChat(roomName);
				if (myMuc == null) {
					return;
				}
				GroupInfoBean groupInfoBean= new GroupInfoBean();
				groupInfoBean.setGroupName(roomName);
				groupInfoBean.setSubject(myMuc.getSubject());
				try {
					myMuc.getAdmins();
					myMuc.getModerators();
					groupInfoBean.setOwner(myMuc.getOwners());
					groupInfoBean.setMembers(myMuc.getMembers());
					groupInfoBean.setParticipant(myMuc.getParticipants());
				} catch (XMPPException e) {
					e.printStackTrace();
				}
				if (mGroupCallback != null) 
					mGroupCallback.groupInfo(groupInfoBean);
			}
		}).start();
	}

	/**
	 * Asks the room for up to 10 history messages relative to the forward time. Returns null when
	 * the room cannot be found or the request throws.
	 */
	public MUCHistoryMessage getGroupHistoryMessage(String roomJid,long forward) {
		MyMultiUserChat myMuc = getMultiUserChat(roomJid);
		if (myMuc == null) {
			return null;
		}else {
			try {
				return (MUCHistoryMessage) myMuc.getHistoryMessage(forward,10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Sends a history query to the server for the chat between this user and imJid, asking for up
	 * to 10 stanzas from the forward time. It waits at most 10000 ms for a reply with the same
	 * packet ID. A timeout or an error reply throws XMPPException, and otherwise the raw reply IQ
	 * is returned.
	 */
	public IQ getChatHistoryMessage(String imJid,long forward) throws XMPPException {
		XMPPConnection connection = IMTool.getConnection();
		ChatHistoryMessage history = new ChatHistoryMessage();
		history.setTo(IMConfig.SERVER_NAME);
		history.setFrom(connection.getUser());
		history.setType(IQ.Type.GET);
		ChatHistoryMessage.History h = new ChatHistoryMessage.History();
		h.setForward(new Date(forward));
		h.setMaxStanzas(10);
		h.setFrom(connection.getUser());
		h.setTo(imJid+"@"+IMConfig.SERVER_NAME);
		history.addExtension(h);
		// The collector is created before the query is sent so the reply cannot be missed. cancel
		// in finally removes it even when sending throws.
		PacketFilter responseFilter = new PacketIDFilter(
				history.getPacketID());
		PacketCollector response = connection.createPacketCollector(responseFilter);
		IQ answer;
		try {
			connection.sendPacket(history);
			Log.i("uexIM_Jabber", "getChatHistoryMessage "+history.toXML());
			answer = (IQ) response.nextResult(10000);
		} finally {
			response.cancel();
		}
		if (answer == null) {  
			Log.i("uexIM_Jabber", "getChatHistoryMessage No response from server.");
			throw new XMPPException("No response from server.");
		}else if (answer.getError() != null) { 
			Log.i("uexIM_Jabber", "Error :" + answer.getError());
			throw new XMPPException(answer.getError());
		}else {
			return answer;   
		}   
	}
}
