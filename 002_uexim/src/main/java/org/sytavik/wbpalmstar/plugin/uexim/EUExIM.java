package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import java.util.Collection;
import java.util.Iterator;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.Occupant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;

@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {

	/**
	 * Group chat change events
	 */
	public interface ChatGroupChangeListener {
		/**
		 * Implemented by groupCallback below and handed to ChatService when the service connects;
		 * each method turns one group event into a JS callback.
		 */
		void cbRosterStatus(ParticipantStatusBean participantStatusBean);

		void groupInfo(GroupInfoBean bean);

		void invited(String room, String inviter, String reason);

		void kicked(String room, String actor, String kickedName, String reason);

		void onChangeGroupRoomName(String groupId, String roomName, String sender);

		void onDeleteChatGroup(String roomIdentifier);

		void refused(String room, String actor, String reason);
	}

	public static final String TAG = "EUExIM";
	/**
	 * Static, so only one instance is reachable through it at a time.
	 */
	public static EUExIM mInstance = null;
	public static final String VERSION = "3.1.14.3";

	/**
	 * Static, so the service and its bound flag are shared by every plugin instance; each new
	 * connection replaces the service reference for all of them.
	 */
	private static ChatService chatService;
	private static boolean boundService = false;
	private Context mmContext;
	/* bundle */
	private static final String BUNDLE_DATA = "data";
	public static final String IM_HTTP_PRIVILEGE = "baas/4.0/privilege";// 请求隐私
	public static final String IM_HTTP_NOTICE = "baas/4.0/notice";// 通知
	public static final String IM_DOWNLOADER_URL = "/im/FileDownload?filename=";
	public static final String IM_UPLOADER_URL = "/im/FileUpload";
	private static final String IM_PATH = "/wowImAgent/im/";
	// <!-- 认证机制 -->appOpenID
	public static final String APPOPENID = "YOUR_APP_OPEN_ID";
	// <!-- 认证机制 -->appOpenKey
	public static final String APPOPENKEY = "YOUR_APP_OPEN_KEY";

	public static String HTTP_IP = "http://";
	private static String APPIDANDKEY = "appidandkey=";
	public final static String USER_BLACK_LIST = "appcanPrivacy";// 黑名单列表
	public static boolean isNeedNotify = false;
	private static String USER_ID = "";
	private static boolean isCertificate = false;

	private static boolean isUpdateWidget = false;
	private static String hexStr = "0123456789ABCDEF";

	/**
	 * 错误码
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_FAIL = 1;
	public static final int ERROR_CODE_NOT_LOGIN = 2;
	public static final int ERROR_CODE_OFFLINE = 3;
	public static final int ERROR_CODE_FILE_NOT_FOUND = 4;
	public static final int ERROR_CODE_FILE_TOO_LARGE = 5;
	public static final int ERROR_CODE_FILE_UPLOAD_FAIL = 6;
	public static final int ERROR_CODE_FILE_EMPTY = 7;

	/**
	 * message codes
	 */
	private static final int MSG_WHAT_SEND_PICTURE = 0;
	private static final int MSG_WHAT_SEND_VOICE = 1;
	private static final int MSG_WHAT_SEND_GROUP_PICTURE = 2;
	private static final int MSG_WHAT_SEND_GROUP_VOICE = 3;
	private static final int MSG_CREATE_GROUP = 4;
	private static final int MSG_LOGIN = 5;
	private static final int MSG_LOGOUT = 6;
	private static final int MSG_SETGROUPCHATTITLE = 7;
	private static final int MSG_DELETEALLRECORD = 8;
	private static final int MSG_DELETEUSERCHATRECORD = 9;
	private static final int MSG_DELETEGROUPCHATRECORD = 10;
	private static final int MSG_ADDTOBLACKLIST = 11;
	private static final int MSG_REMOVEFROMBLACKLIST = 12;
	private static final int MSG_DELETECHATGROUP = 13;
	private static final int MSG_JOINCHATGROUP = 14;
	private static final int MSG_LEAVECHATGROUP = 15;
	private static final int MSG_KICKFROMGROUPCHAT = 16;
	private static final int MSG_INVITE_CHATGROUP = 17;
	private static final int MSG_REFUSE_INVITATION = 18;
	private static final int MSG_SETNICKNAMEINGROUP = 19;
	private static final int MSG_GETGROUPINFO = 20;
	private static final int MSG_WHAT_SEND_LOCATION = 21;
	private static final int MSG_WHAT_SEND_GROUP_LOCATION = 22;
	private static final int MSG_WHAT_CHANGE_GROUPNAME = 23;
	private static final int MSG_WHAT_CHANGE_GROUP_OCCUPANT_ROLES = 24;
	private static final int MSG_WHAT_CHANGE_GROUP_OCCUPANT_AFFILIATION = 25;
	private static final int MSG_WHAT_SEND_FILE = 26;
	private static final int MSG_WHAT_SEND_GROUP_FILE = 27;
	private static final int MSG_WHAT_PRIVACY_SET = 28;
	private static final int MSG_WHAT_PRIVACY_CENCEL = 29;
	private static final int MSG_WHAT_PRIVACY_SET_GROUP = 30;
	private static final int MSG_WHAT_PRIVACY_CENCLE_GROUP = 31;
	private static final int MSG_WHAT_PRIVACY_QUARY = 32;
	private static final int MSG_WHAT_PRIVACY_QUARY_GROUP = 33;
	private static final int MSG_WHAT_NOT_DISTURB_SET_GROUP = 34;
	private static final int MSG_WHAT_NOT_DISTURB_CENCEL_GROUP = 35;
	private static final int MSG_WHAT_NOT_DISTURB_QUARY_GROUP = 36;
	private static final int MSG_WHAT_GET_GROUPCHAT_SUBJECT = 37;
	private static final int MSG_WHAT_JOIN_CHATGROUPS = 38;
	private static final int MSG_WHAT_CHAT_DOWNLOADER = 39;
	private static final int MSG_WHAT_GROUP_DOWNLOADER = 40;
	private static final int MSG_WHAT_GET_CONNECTION_STATE = 41;
	private static final int MSG_WHAT_DELETE_ALL_IM_CACHE = 42;
	private static final int MSG_WHAT_ROSTER_ADD = 43;
	private static final int MSG_WHAT_ROSTER_REMOVE = 44;
	private static final int MSG_WHAT_ROSTER_GET = 45;
	private static final int MSG_WHAT_ROSTER_GET_ADD = 46;
	private static final int MSG_WHAT_ROSTER_IS_BOTH = 47;

	/**
	 * offline msg
	 */
	private String mOfflineMsgWinName = "";
	private String mOfflineMsgFunName = "";

	private String mOfflineGroupMsgWinName = "";
	private String mOfflineGroupMsgFunName = "";

	/**
	 * Service Connection
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
			chatService = binder.getService();
			Log.i(TAG, "Get service :" + String.valueOf(chatService));
			// The flag is set even when getService() returns null, so it does not alone prove
			// chatService is usable.
			boundService = true;
			if (chatService != null) {
				chatService.setCallback(callback);
				chatService.setGroupCallback(groupCallback);
				// Listeners are attached only when the binder yields a service, and the
				// not-disturb list is queried again on every reconnect.
				queryGroupMessageNotDisturbList(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			boundService = false;
			// Cleared on disconnect, so any use of chatService elsewhere must handle null between
			// a disconnect and the next bind.
			chatService = null;
		}

	};

	/**
	 * the group chat callback
	 */
	ChatGroupChangeListener groupCallback = new ChatGroupChangeListener() {

		@Override
		public void refused(String room, String actor, String reason) {
			// A null argument just leaves its key out, because JSONObject.put with a null value
			// removes the key instead of throwing.
			JSONObject json = new JSONObject();
			try {
				json.put("groupName", room);
				json.put("actor", actor);
				json.put("reason", reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("devA-EUExIM", "refused - json = " + json.toString());
			jsCallbackJson("uexIM.onInviteRefused", json.toString());
		}

		@Override
		public void kicked(String room, String actor, String kickedName, String reason) {

			// USER_ID is static and starts empty, so it is loaded lazily from the stored chater
			// record; if no record exists it stays empty.
			if (TextUtils.isEmpty(USER_ID)) {
				ChaterInfoDao cid = new ChaterInfoDao(mmContext);
				ChaterInfo chaterInfo = cid.getChaterInfo();
				if (null != chaterInfo) {
					USER_ID = chaterInfo.getImid();
				}
			}

			// the current user was removed: drop the local group data
			if (kickedName.equals(USER_ID)) {
				new GroupJoinDao(mmContext).deleteJoinInfo(room);
				new ChatGroupDao(mmContext).deleteChatGroupByImGroupID(room);
				new GroupMsgDao(mmContext, room).deleteAllGroupMsg();
			}
			// The JS event fires for every kick, not only the current user's, and always after any
			// local cleanup above has finished.
			JSONObject json = new JSONObject();
			try {
				json.put("groupName", room);
				json.put("actor", actor);
				json.put("reason", reason);
				json.put("kickName", kickedName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("devA-EUExIM", "kicked - json = " + json.toString());
			jsCallbackJson("uexIM.onKicked", json.toString());
		}

		@Override
		public void invited(String room, String inviter, String reason) {
			JSONObject json = new JSONObject();
			try {
				json.put("groupName", room);
				json.put("inviter", inviter);
				json.put("reason", reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("devA-EUExIM", "invited - json = " + json.toString());
			jsCallbackJson("uexIM.onReceiveInvited", json.toString());
		}

		@Override
		public void groupInfo(GroupInfoBean bean) {
			JSONObject json = new JSONObject();
			try {
				// A null collection yields an empty array. Any exception, including a null bean,
				// is caught and the callback below still fires with whatever fields were added by
				// then.
				json.put("groupName", bean.getGroupName());
				json.put("title", bean.getSubject());

				JSONArray ownerArray = new JSONArray();
				JSONArray memberArray = new JSONArray();
				JSONArray participantArray = new JSONArray();

				Collection<Affiliate> ownersCollection = bean.getOwner();
				if (ownersCollection != null) {
					Iterator<Affiliate> owners = ownersCollection.iterator();
					while (owners.hasNext()) {
						Affiliate data = owners.next();
						ownerArray.put(data.getJid());
					}
				}

				Collection<Affiliate> membersCollection = bean.getMembers();
				if (membersCollection != null) {
					Iterator<Affiliate> members = membersCollection.iterator();
					while (members.hasNext()) {
						Affiliate data = members.next();
						memberArray.put(data.getJid());
					}
				}

				Collection<Occupant> participantsCollection = bean.getParticipant();
				if (participantsCollection != null) {
					Iterator<Occupant> participants = participantsCollection.iterator();
					while (participants.hasNext()) {
						Occupant data = participants.next();
						participantArray.put(data.getJid());
					}
				}
				json.put("owner", ownerArray);
				json.put("member", memberArray);
				json.put("participant", participantArray);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("devA-EUExIM", "getGroupInfo->" + json.toString());
			jsCallbackJson("uexIM.cbGetGroupInfo", json.toString());

		}

		@Override
		public void cbRosterStatus(ParticipantStatusBean participantStatusBean) {
			JSONObject json = new JSONObject();
			try {
				json.put("groupName", participantStatusBean.getGroupName());
				json.put("memberId", participantStatusBean.getParticipantId());
				json.put("memberNick", participantStatusBean.getNick());
				json.put("memberStatus", participantStatusBean.getStatus());
				json.put("memberRole", participantStatusBean.getRole());
				json.put("affiliation", participantStatusBean.getAffiliation());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("devB-EUExIM", "cbRosterStatus - json = " + json.toString());
			jsCallbackJson("uexIM.cbRosterStatus", json.toString());
		}

		@Override
		public void onDeleteChatGroup(String roomIdentifier) {
			Log.i("devB-EUExIM", "onDeleteChatGroup - json = " + roomIdentifier);
			// Here JS is notified before the local join, group and message rows are deleted, the
			// reverse of the order used in kicked.
			jsCallbackString("uexIM.onDeleteChatGroup", roomIdentifier);
			new GroupJoinDao(mmContext).deleteJoinInfo(roomIdentifier);
			new ChatGroupDao(mmContext).deleteChatGroupByImGroupID(roomIdentifier);
			new GroupMsgDao(mmContext, roomIdentifier).deleteAllGroupMsg();
		}

		@Override
		public void onChangeGroupRoomName(final String groupId, final String roomName, String sender) {
			if (TextUtils.isEmpty(USER_ID)) {
				ChaterInfoDao cid = new ChaterInfoDao(mmContext);
				ChaterInfo chaterInfo = cid.getChaterInfo();
				if (null != chaterInfo) {
					USER_ID = chaterInfo.getImid();
				}
			}
			Log.i("devB-EUExIM", "onChangeGroupRoomName - json = " + roomName + " groupId " + groupId + "  sender "
					+ sender + " USER_ID " + USER_ID);
			try {
				// The message DAO is used on a background thread below, so both DAOs are built on
				// the application context rather than on mmContext.
				final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext.getApplicationContext(), groupId);
				ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext.getApplicationContext());
				chatGroupDao.updateMessageRoomName(groupId, roomName);

				final String changeRoomName = roomName;
				// The stored group name above is updated synchronously, but the room name on
				// stored messages is updated on a separate thread. The JS callbacks below can
				// therefore run before that update finishes.
				new Thread(new Runnable() {

					@Override
					public void run() {
						groupMsgDao.updateRoomName(changeRoomName);
					}
				}).start();
			} catch (Exception e) {
				// Storage failures are only logged; the notification below still runs.
				Log.i(TAG, "onChangeGroupRoomName ChatGroupDao addChatGroup Error");
				e.printStackTrace();
			}

			// only notify when the name was changed by someone else
			if (!sender.equals(USER_ID)) {
				// Two events are sent: the bare name for older handlers, and a JSON form that also
				// carries the room identifier.
				jsCallbackString("uexIM.cbonchangeGroupName", roomName);
				try {
					JSONObject json = new JSONObject();
					json.put("roomIdentifier", groupId);
					json.put("roomName", roomName);
					jsCallbackJsonObject("uexIM.onChangeGroupNameJson", json.toString());
				} catch (Exception e) {
				}
			}
		}
	};

}
