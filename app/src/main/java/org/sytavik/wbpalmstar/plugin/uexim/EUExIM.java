/*
 * Connects the page's uexIM script calls to an XMPP chat service, the local chat databases and an
 * IM HTTP server. Most public entry points check that params[0] exists and post it to mHandler
 * under a message code. onHandleMessage then switches on that code and calls the matching *Msg
 * method. Database-only reads run on their own threads, and HTTP calls go through httpRequest on a
 * worker thread. Every result goes back to the page as a generated javascript string, run in the
 * root window by jsCallbackString, jsCallbackJson or jsCallbackJsonObject. The bound ChatService,
 * its bound flag, the user id and the server URL parts are static, so all plugin instances share
 * them. The static activity hooks log out, log in again or unbind around that shared state. Three
 * listener objects turn service events, group events and send progress into the same script
 * callbacks.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.Occupant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BlackPersonDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.HttpClientUtility;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Plugin entry points for the IM features. Most public methods only check params and post a
 * message to mHandler with the params under "data"; the matching *Msg method does the work and
 * reports back through uexIM.* JS callbacks. Service state is static, so it is shared by every
 * plugin instance.
 *
 * Script-facing IM plugin. Each entry point reads one JSON string from params[0]. Results go back
 * as JSON through jsCallbackJson. For group operations, errorCode 0 means success and 1 means
 * failure.
 *
 * JS-facing IM plugin. Most entry points check their arguments and post them to mHandler under the
 * bundle key "data", with this instance as msg.obj. Database-only actions run on their own
 * threads. Results go back through "uexIM.cb..." callbacks.
 *
 * This is the IM plugin entry point for the web view. The server base, user id and certificate
 * flags are static and shared by all instances.
 */
@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {

	/**
	 * Group chat change events
	 */
	public interface ChatGroupChangeListener {
		/**
		 * Carries one room member's id, nick, status, role and affiliation. The implementation
		 * below forwards each field unchanged to uexIM.cbRosterStatus.
		 */
		void cbRosterStatus(ParticipantStatusBean participantStatusBean);

		/**
		 * Answer to ChatService.getGroupInfo. getGroupInfoMsg sends no reply of its own, so this
		 * is the only way group details reach the page.
		 */
		void groupInfo(GroupInfoBean bean);

		/**
		 * Called when this account is invited into a room. Room, inviter and reason are passed on
		 * exactly as received.
		 */
		void invited(String room, String inviter, String reason);

		/**
		 * Called for any removal from a room, including removals of other members. kickedName
		 * decides whether the local group data is wiped.
		 */
		void kicked(String room, String actor, String kickedName, String reason);

		/**
		 * Called when a room's display name changes. sender lets the receiver skip notifying the
		 * page about the user's own renames.
		 */
		void onChangeGroupRoomName(String groupId, String roomName, String sender);

		/**
		 * Called when a room no longer exists. The receiver notifies the page and also drops the
		 * room's local rows.
		 */
		void onDeleteChatGroup(String roomIdentifier);

		/**
		 * Called when an invitee turns down an invitation sent from this account.
		 */
		void refused(String room, String actor, String reason);
	}

	public static final String TAG = "EUExIM";
	/**
	 * Static, so only one instance is reachable through it at a time.
	 * Static, so callbacks and lifecycle hooks reach the instance across the process. It is reset
	 * to null on activity create and destroy.
	 */
	public static EUExIM mInstance = null;
	/**
	 * Same version string that clean writes to the log. Change both together.
	 */
	public static final String VERSION = "3.1.14.3";

	/**
	 * Static, so the service and its bound flag are shared by every plugin instance; each new
	 * connection replaces the service reference for all of them.
	 * Set only while bound to ChatService. Each *Msg method checks it together with
	 * ChatService.isOnLine() and reports errorCode 1 when either fails.
	 * This field is static, so one service is shared by every instance of the plugin. Each entry
	 * point checks it for null before use.
	 * This is static, so it is shared by every plugin instance. It may be null, which is why the
	 * history and invite paths check it before use.
	 * Shared by every instance. It may be null, so only the rename path checks it before use.
	 */
	private static ChatService chatService;
	/**
	 * Written by several paths, not only by the ServiceConnection. loginMsg stores bindService's
	 * return value here, onLoginCallback overwrites it with the online state, and the logout paths
	 * clear it. onActivityStop and onActivityDestroy act only while it is true, so it tracks login
	 * about as much as binding.
	 */
	private static boolean boundService = false;
	/**
	 * Application context taken in the constructor. DAOs, shared preferences and worker threads
	 * use it, so their work does not hold on to the page's own context.
	 */
	private Context mmContext;
	/* bundle */
	private static final String BUNDLE_DATA = "data";
	public static final String IM_HTTP_PRIVILEGE = "baas/4.0/privilege";// 请求隐私
	public static final String IM_HTTP_NOTICE = "baas/4.0/notice";// 通知
	/**
	 * The download methods build the same "/im/FileDownload?filename=" suffix inline. Editing this
	 * constant alone leaves download URLs unchanged.
	 */
	public static final String IM_DOWNLOADER_URL = "/im/FileDownload?filename=";
	public static final String IM_UPLOADER_URL = "/im/FileUpload";
	private static final String IM_PATH = "/wowImAgent/im/";
	// <!-- 认证机制 -->appOpenID
	public static final String APPOPENID = "YOUR_APP_OPEN_ID";
	// <!-- 认证机制 -->appOpenKey
	public static final String APPOPENKEY = "YOUR_APP_OPEN_KEY";

	public static String HTTP_IP = "http://";
	/**
	 * Query prefix completed with IMConfig.SERVER_NAME the first time setServerConfig or getUrl
	 * finds it still ending in "=". It is never extended after that. With SERVER_NAME "srv" it
	 * becomes "appidandkey=srv".
	 */
	private static String APPIDANDKEY = "appidandkey=";
	public final static String USER_BLACK_LIST = "appcanPrivacy";// 黑名单列表
	// 判断是否要在程序回到前台的时候，重新进行登录
	public static boolean isNeedNotify = false;
	/**
	 * Holds the imId of the last successful loginMsg call, and "" before any login.
	 * Static cache of the current user's IM id, shared across instances and filled lazily.
	 * Static, so every plugin instance shares the id. It is filled lazily from ChaterInfoDao and
	 * stays "" until a ChaterInfo row exists.
	 * Sent as the "node" parameter on the mask and not-disturb requests. It starts empty, so those
	 * requests carry an empty node until it is set.
	 */
	private static String USER_ID = "";
	/**
	 * Set by checkAppStatus from the decrypted app status. Nothing in this class sets it back to
	 * false. initHttpCertificateStatus reads it to decide whether HttpClientUtility gets a client
	 * certificate.
	 */
	private static boolean isCertificate = false;

	/**
	 * Also set by checkAppStatus. It selects whether clientCertificate.p12 is read from the app's
	 * files directory or from the packaged assets.
	 */
	private static boolean isUpdateWidget = false;
	/**
	 * Lookup table for HexStringToBinary. A character's index is its nibble value, so only the
	 * digits and uppercase A to F are found.
	 */
	private static String hexStr = "0123456789ABCDEF";

	/**
	 * 错误码
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	/**
	 * Group and record results use these codes by name, with 0 for success and 1 for failure.
	 * Several other callbacks send their own "0"/"1" strings with other meanings; each is noted
	 * where it is built.
	 */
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
	/**
	 * Each MSG_ value is the msg.what of one or two entry points and the key of one case in
	 * onHandleMessage. Values must stay unique, and a new code needs both a sender and a case.
	 */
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
	/**
	 * Set as a pair by setOffLineMsgCallback. When both are non-empty, offline counts and every
	 * incoming message, private or group, go to this window and function through jsSpeciCallback
	 * instead of the root window.
	 */
	private String mOfflineMsgFunName = "";

	/**
	 * Set as a pair by setOffLineGroupMsgCallback. Only onOffLineGroupMsgChanged reads them;
	 * incoming group messages still use the private pair.
	 */
	private String mOfflineGroupMsgWinName = "";
	private String mOfflineGroupMsgFunName = "";

	/**
	 * Service Connection
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only holds because ChatService hands out its LocalBinder in the same
			// process. Any other binder type would throw ClassCastException here.
			ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
			chatService = binder.getService();
			Log.i(TAG, "Get service :" + String.valueOf(chatService));
			// The flag is set before the null check, so boundService can be true while chatService
			// is still null.
			boundService = true;
			if (chatService != null) {
				// The listeners are registered here and again in loginMsg and logoutMsg, so
				// service events reach the instance that registered last.
				chatService.setCallback(callback);
				chatService.setGroupCallback(groupCallback);
				// Refreshes the group not-disturb list over HTTP and hands it to the service.
				// Passing false means the page is not told.
				queryGroupMessageNotDisturbList(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			// Both are cleared together. The *Msg methods' null checks then report failure instead
			// of calling a service that is gone.
			boundService = false;
			chatService = null;
		}

	};

	/**
	 * the group chat callback
	 */
	ChatGroupChangeListener groupCallback = new ChatGroupChangeListener() {

		@Override
		public void refused(String room, String actor, String reason) {
			// The refusal goes out as a JSON object. If a put throws, the fields already added are
			// still sent.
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

			// USER_ID can still be empty when no login ran in this process. It is filled from the
			// stored ChaterInfo row before the comparison below; with no row it stays empty and no
			// local data is removed.
			if (TextUtils.isEmpty(USER_ID)) {
				ChaterInfoDao cid = new ChaterInfoDao(mmContext);
				ChaterInfo chaterInfo = cid.getChaterInfo();
				if (null != chaterInfo) {
					USER_ID = chaterInfo.getImid();
				}
			}

			// the current user was removed: drop the local group data
			if (kickedName.equals(USER_ID)) {
				// Removal runs in the same order as the other group-removal paths: join record,
				// then group row, then the room's message table.
				new GroupJoinDao(mmContext).deleteJoinInfo(room);
				new ChatGroupDao(mmContext).deleteChatGroupByImGroupID(room);
				new GroupMsgDao(mmContext, room).deleteAllGroupMsg();
			}
			JSONObject json = new JSONObject();
			try {
				json.put("groupName", room);
				json.put("actor", actor);
				json.put("reason", reason);
				// kickName lets the page tell its own removal apart from another member's removal.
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
			// Each role array holds only jid strings. A null collection from the bean leaves its
			// array empty rather than missing, so owner, member and participant keys are all
			// present unless an exception stops the build first.
			JSONObject json = new JSONObject();
			try {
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
			// Notifies the page, then removes the same three kinds of local data as a self-kick:
			// join record, group row and message table.
			Log.i("devB-EUExIM", "onDeleteChatGroup - json = " + roomIdentifier);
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
				// Both DAOs use the application context. The group summary row is updated on this
				// thread, while the room's message rows are rewritten on a new thread, so the
				// message table can show the old name for a short time.
				final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext.getApplicationContext(), groupId);
				ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext.getApplicationContext());
				chatGroupDao.updateMessageRoomName(groupId, roomName);

				final String changeRoomName = roomName;
				new Thread(new Runnable() {

					@Override
					public void run() {
						groupMsgDao.updateRoomName(changeRoomName);
					}
				}).start();
			} catch (Exception e) {
				Log.i(TAG, "onChangeGroupRoomName ChatGroupDao addChatGroup Error");
				e.printStackTrace();
			}

			// only notify when the name was changed by someone else
			if (!sender.equals(USER_ID)) {
				// Two callbacks: a plain string with the new name, and a JSON object with both
				// room id and name.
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



    private ChatFileManager chatFileManager;
    private WWidgetData mWidgetData;




    ChatService.ChatServiceInfoCallback callback = new ChatService.ChatServiceInfoCallback() {


        @Override
        public void onOffLineMsgChanged(String imName, int userCount, int totalCount) {
            Log.e("EUExIM", "onOffLineMsgChanged()  imName:" + imName + "  userCount:" + userCount + " totalCount:" + totalCount);

            // The payload is a literal object. It is spliced into the script unquoted, so the page
            // receives an object, not a string.
            JSONObject json = new JSONObject();
            try {
                json.put("imName", imName);
                json.put("userCount", userCount);
                json.put("totalCount", totalCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = json.toString();

            // The fixed leading arguments 0 and 1 come before the payload. The same 0, 1 pair is
            // passed to jsSpeciCallback when a custom target is registered.
            String js = "javascript:" + "if(uexIM.onOffLineMsg){"
                    + "uexIM.onOffLineMsg(" + 0 + "," + 1 + "," + data + ");}";
            if (!TextUtils.isEmpty(mOfflineMsgWinName) && !TextUtils.isEmpty(mOfflineMsgFunName)) {
                jsSpeciCallback(mOfflineMsgWinName, "uexIM." + mOfflineMsgFunName, 0, 1, data);
            } else {
                evaluateRootWindowScript(js);
            }
        }

        @Override
        public void onOffLineGroupMsgChanged(String imGroupId, int msgCount) {
            Log.e("EUExIM", "onOffLineGroupMsgChanged()  imGroupId:" + imGroupId + "  msgCount:" + msgCount);

            JSONObject json = new JSONObject();
            try {
                json.put("imGroupId", imGroupId);
                json.put("msgCount", msgCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = json.toString();
            String js = "javascript:" + "if(uexIM.onOffLineGroupMsg){"
                    + "uexIM.onOffLineGroupMsg(" + 0 + "," + 1 + "," + data + ");}";

            if (!TextUtils.isEmpty(mOfflineGroupMsgWinName) && !TextUtils.isEmpty(mOfflineGroupMsgFunName)) {
                jsSpeciCallback(mOfflineGroupMsgWinName, "uexIM." + mOfflineGroupMsgFunName, 0, 1, data);
            } else {
                evaluateRootWindowScript(js);
            }
        }

        @Override
        public void onLoginCallback(boolean isOnLine) {
            // Here boundService follows the login result, not the binding, so a failed login marks
            // the service unbound for the lifecycle hooks.
            if (isOnLine) {
                boundService = true;
            } else {
                boundService = false;
            }
            // cbLogin receives "0" when online and "1" otherwise, following the errorCode
            // convention.
            String data = (!isOnLine ? 1 : 0) + "";
            jsCallbackString("uexIM.cbLogin", data);
            if (isOnLine) {

                Log.i("djf-EUExIM", "onServiceConnected->onLineCallback->js1 = " + "uexIM.onLine");
                // uexIM.onLine is an extra event that fires only after a successful login.
                jsCallbackString("uexIM.onLine", "");
            }

            LogUtils.o("  onLoginCallback : " + isOnLine);
        }

        @Override
        public void onLogoutCallback() {
            boundService = false;
            Log.i("djf-EUExIM", "callback->onLogoutCallback->js = " + "uexIM.cbLogout");
            jsCallbackString("uexIM.cbLogout", "");
        }

        @Override
        public void onOffLine() {
            Log.i("djf-EUExIM", "onServiceConnected->onOffLine");
            jsCallbackString("uexIM.onOffLine", "");
        }

        /**
         * 用户冲突强制下线
         */
        @Override
        public void onConflictOffline() {
            Log.i("dyj-EUExIM", "onServiceConnected->onConflictOffline ");
            // The page receives a fixed text notice, not JSON, so it can only tell that the
            // session was taken over elsewhere.
            jsCallbackString("uexIM.cbloginConflictOfflineNotify", "用户在其他地方登录，你已下线！！！");
        }

        @Override
        public void onReceiveMsg(String msgId, String chatName, int type,
                                 String content, String serverUrl, int fileStatus, String localPath,
                                 String sender, long time, int duration, double latitude,
                                 double longitude, String extraInfo, String thumbnailPic) {
            // type 1: text, type 4: location, other types carry a file

            JSONObject json = new JSONObject();
            try {

                // Example for type 4: latitude 31.2 and longitude 121.5 give content "31.2,121.5",
                // and the received content moves to fileName.
                json.put("msgId", msgId);
                json.put("chatName", chatName);
                json.put("msgType", type);
                if (type == 1) {
                    json.put("content", content);
                } else if (type == 4) {
                    json.put("fileName", content);
                    json.put("content", latitude + "," + longitude);
                    json.put("fileUrl", serverUrl);
                    json.put("resPath", localPath);
                    json.put("thumbnailPath", thumbnailPic);
                    json.put("latitude", latitude);
                    json.put("longitude", longitude);
                } else {
                    json.put("fileName", content);
                    json.put("fileUrl", serverUrl);
                    json.put("voiceTime", duration);
                    json.put("resPath", localPath);
                    json.put("thumbnailPath", thumbnailPic);
                    json.put("extraInfo", extraInfo);
                }
                // imId repeats msgSender, and dlstatus starts at 0. The file's real download state
                // is reported later through the cbdownloader callbacks.
                json.put("msgSender", sender);
                json.put("timestamp", time);
                json.put("imId", sender);
                json.put("dlstatus", 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("djf-EUExIM", "onReceiveMsg-" + json.toString());
            // A registered offline target also receives live messages, with the same leading 0 and
            // 1 as the offline counts.
            if (!TextUtils.isEmpty(mOfflineMsgWinName) && !TextUtils.isEmpty(mOfflineMsgFunName)) {
                jsSpeciCallback(mOfflineMsgWinName, "uexIM." + mOfflineMsgFunName, 0, 1, json.toString());
            } else {
                jsCallbackJson("uexIM.onReceiveMsg", json.toString());
            }
        }

        @Override
        public void onReceiveGroupMsg(String msgId, String groupId, int type,
                                      String content, String serverUrl, int fileStatus, String localPath,
                                      String sender, long time, int duration, double latitude,
                                      double longitude, String extraInfo, String thumbnailPic) {
            // type 1: text, type 4: location, other types carry a file

            JSONObject json = new JSONObject();
            try {
                json.put("msgId", msgId);
                json.put("msgType", type);
                if (type == 1) {
                    json.put("content", content);
                } else if (type == 4) {
                    json.put("fileName", content);
                    json.put("content", latitude + "," + longitude);
                    json.put("fileUrl", serverUrl);
                    json.put("resPath", localPath);
                    json.put("thumbnailPath", thumbnailPic);
                    json.put("latitude", latitude);
                    json.put("longitude", longitude);
                } else {
                    json.put("fileName", content);
                    json.put("fileUrl", serverUrl);
                    json.put("resPath", localPath);
                    json.put("thumbnailPath", thumbnailPic);
                    json.put("voiceTime", duration);
                    json.put("extraInfo", extraInfo);
                }
                // groupName carries the room id. Apart from that, the payload matches onReceiveMsg
                // without chatName.
                json.put("groupName", groupId);
                json.put("msgSender", sender);
                json.put("timestamp", time);
                json.put("imId", sender);
                json.put("dlstatus", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("djf-EUExIM", "onReceiveGroupMsg-" + json.toString());
            // Reads the private pair, not mOfflineGroupMsgWinName, so group messages follow
            // setOffLineMsgCallback.
            if (!TextUtils.isEmpty(mOfflineMsgWinName) && !TextUtils.isEmpty(mOfflineMsgFunName)) {
                jsSpeciCallback(mOfflineMsgWinName, "uexIM." + mOfflineMsgFunName, 0, 1, json.toString());
            } else {
                jsCallbackJson("uexIM.onReceiveGroupMsg", json.toString());
            }
        }

        // 联系人订阅状态改变时，回调，通知上层
        @Override
        public void onReceiveRoster(RosterEntry rosterEntry) {
            if (rosterEntry != null) {
                try {
                    JSONObject json = new JSONObject();
                    // StringUtils.parseName keeps the part of the jid before "@", so the page gets
                    // the bare user name.
                    json.put("imId", StringUtils.parseName(rosterEntry.getUser()));
                    // If the connection, roster or presence in this chain is null, an exception is
                    // thrown inside the try. The event is then dropped with only a stack trace.
                    String show = IMTool.getConnection().getRoster().getPresence(rosterEntry.getUser()).getType().name();
                    if (show == null) {
                        show = "";
                    }
                    json.put("show", show);
                    jsCallbackJsonObject("uexIM.onReceiveChatSubscriptionJson", json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };


    public static void onActivityCreate(Context context) {
        Log.i("EUExIM", "onActivityCreate");
        // Clears the routing instance and the relogin flag, so a new activity does not send
        // results to a stale page. The bound service reference is kept.
        mInstance = null;
        isNeedNotify = false;
    }

    public static void onActivityResume(Context context) {
        Log.i("EUExIM", "onActivityResume");
        // Relogin needs all of these: a service reference, a routing instance, the service
        // offline, stored credentials, and isNeedNotify. loginMsg sets isNeedNotify; logoutMsg,
        // onActivityCreate and onActivityDestroy clear it.
        if (chatService != null && mInstance != null && !ChatService.isOnLine()) {
            ChaterInfoDao chaterInfoDao = new ChaterInfoDao(context);
            ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
            if (chaterInfo != null && isNeedNotify) {
                JSONObject loginParams = new JSONObject();
                try {
                    loginParams.put("imId", chaterInfo.getImid());
                    loginParams.put("imPassword", chaterInfo.getPwd());
                    // loginMsg is called directly, not through mHandler, so it runs on the thread
                    // that delivered the resume hook and re-registers the routing instance's
                    // listeners.
                    mInstance.loginMsg(new String[]{loginParams.toString()});
                    Log.i("EUExIM", "onResume login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onActivityPause(Context context) {
        Log.i("EUExIM", "onActivityPause");
    }

    public static void onActivityStop(Context context) {
        Log.i("EUExIM", "onActivityStop");
        if (boundService) {
            // Logs out only when the whole app has gone to the background, not when one activity
            // stops. The binding stays, so onActivityResume can log back in later.
            boolean isGoBack = IMUtility.isApplicationBroughtToBackground(context);
            LogUtils.o("isGoBack :" + isGoBack);
            if (boundService) {
                if (chatService != null && isGoBack) {
                    chatService.logout();
                    Log.i("EUExIM", "onActivityStop logout");
                }
            }
        }
    }

    public static void onActivityDestroy(Context context) {
        Log.i("uexIM", "onActivityDestroy :  chatService ==> " + chatService + " boundService==>" + boundService);
        if (boundService) {
            if (chatService != null) {
                // The XMPP connection is closed first. The logout time is then saved under the
                // stored imId, or under "" when no ChaterInfo row exists.
                IMTool.closeConnection();
                ChaterInfoDao chaterInfoDao = new ChaterInfoDao(context);
                String imId = "";
                ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
                if(chaterInfo != null){
                	imId = chaterInfo.getImid();
                }
                chaterInfoDao.saveLogoutTime(imId);

                try {
                    if (mInstance != null) {
                        // Unbinds the routing instance's connection, the one loginMsg bound with.
                        // unbindService throws IllegalArgumentException for a connection that is
                        // not registered; that exception is caught here.
                        context.getApplicationContext().unbindService(mInstance.mConnection);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // In the finally block, so boundService is cleared even when unbinding failed.
                    boundService = false;
                }

            }
        }
        // Static state is reset whether or not a service was bound, so a later instance starts
        // from a null service and must log in again.
        chatService = null;
        mInstance = null;
        isNeedNotify = false;
    }

    /**
     * 发送消息回调
     */
    public interface SendMsgCallback {
        /**
         * mid is the page's msgId, so the page can match status reports to the message it sent.
         */
        public void onError(String mid, int errorCode);

        public void onComplete(String mid);

        public void onSending(String mid, int percent);
    }

    SendMsgCallback sendCallback = new SendMsgCallback() {

        @Override
        public void onError(String mid, int errorCode) {
            // Every send failure becomes status 3 with percent 0 and errorCode 2. The service's
            // own errorCode is not passed on.
            cbOnSendStatus(3, mid, 0, 2);

        }

        @Override
        public void onComplete(String mid) {
            // Status 2 with percent 100 marks a completed send.
            cbOnSendStatus(2, mid, 100, 0);
        }

        @Override
        public void onSending(String mid, int percent) {
            // Status 1 passes the service's percent through unchanged.
            cbOnSendStatus(1, mid, percent, 0);
        }

    };
    /**
     * Per instance, so each plugin instance configures HttpClientUtility's certificate at most
     * once, on its first HTTP POST or notice request.
     */
    private boolean isInitialedHttpClient = false;


    public EUExIM(Context context, EBrowserView inParent) {
        super(context, inParent);
        // ChatFileManager is obtained as a shared instance. setIMCachePath can change its cache
        // directory later, and the list and download code read their chat path from it.
        chatFileManager = ChatFileManager.getInstance(context);
        mWidgetData = IMUtility.getWidgetData(mBrwView);
        // mContext comes from EUExBase. The application context is kept for DAO work and threads
        // that can outlive the page.
        mmContext = mContext.getApplicationContext();
        Log.i("EUExIM", "EUExIM " + this);
        Log.i("EUExIM", "EUExIM TLS : " + IMConfig.START_TLS);
    }

    /**
     * params stays null when the message has no data bundle. Codes not listed, such as 46, are
     * ignored.
     */
    public void onHandleMessage(Message msg) {

        String[] params = null;

        if (msg == null) {
            return;
        }

        if (msg.getData() != null) {
            params = msg.getData().getStringArray("data");
        }
        // Every case runs on the handler's thread. The *Msg methods call ChatService
        // synchronously, while the HTTP and database work they start runs on other threads.
        switch (msg.what) {
            case MSG_WHAT_SEND_PICTURE: {
                sendMsgImageMsg(params);
            }
            break;
            case MSG_WHAT_SEND_VOICE: {
                sendMsgVoiceMsg(params);
            }
            break;
            case MSG_WHAT_SEND_GROUP_PICTURE: {
                sendGroupMsgImageMsg(params);
            }
            break;
            case MSG_WHAT_SEND_GROUP_VOICE: {
                sendGroupMsgVoiceMsg(params);
            }
            break;
            case MSG_CREATE_GROUP: {
                // arg1 is the only data besides the bundle that a message carries. It is set only
                // by the two create entry points.
                createChatGroupMsg(params, msg.arg1);
            }
            break;
            case MSG_LOGIN: {
                loginMsg(params);
            }
            break;
            case MSG_LOGOUT: {
                logoutMsg();
            }
            break;
            case MSG_SETGROUPCHATTITLE: {
                setChatGroupTitleMsg(params);
            }
            break;
            case MSG_DELETEALLRECORD: {
                deleteAllRecordMsg(params);
            }
            break;
            case MSG_DELETEUSERCHATRECORD: {
                deleteUserChatRecordMsg(params);
            }
            break;
            case MSG_DELETEGROUPCHATRECORD: {
                deleteChatGroupRecordMsg(params);
            }
            break;
            case MSG_ADDTOBLACKLIST: {
                addToBlackListMsg(params);
            }
            break;
            case MSG_REMOVEFROMBLACKLIST: {
                removeFromBlackListMsg(params);
            }
            break;
            case MSG_DELETECHATGROUP: {
                deleteChatGroupMsg(params);
            }
            break;
            case MSG_JOINCHATGROUP: {
                joinChatGroupMsg(params);
            }
            break;
            case MSG_LEAVECHATGROUP: {
                leaveChatGroupMsg(params);
            }
            break;
            case MSG_KICKFROMGROUPCHAT: {
                kickFromChatGroupMsg(params);
            }
            break;
            case MSG_INVITE_CHATGROUP: {
                inviteToChatGroupMsg(params);
            }
            break;
            case MSG_REFUSE_INVITATION: {
                refuseInvitationMsg(params);
            }
            break;
            case MSG_SETNICKNAMEINGROUP: {
                setNicknameInGroupMsg(params);
            }
            break;
            case MSG_GETGROUPINFO: {
                getGroupInfoMsg(params);
            }
            break;
            case MSG_WHAT_SEND_LOCATION: {
                sendMsgLocationMsg(params);
            }
            break;
            case MSG_WHAT_SEND_GROUP_LOCATION: {
                sendGroupMsgLocationMsg(params);
            }
            break;
            case MSG_WHAT_CHANGE_GROUPNAME: {
                changeGroupNameMsg(params);
            }
            break;
            case MSG_WHAT_CHANGE_GROUP_OCCUPANT_ROLES: {
                changeGroupOccupantRoleMsg(params);
            }
            break;
            case MSG_WHAT_CHANGE_GROUP_OCCUPANT_AFFILIATION: {
                changeGroupOccupantAffiliationMsg(params);
            }
            break;
            case MSG_WHAT_SEND_FILE: {
                sendMsgFileMsg(params);
            }
            break;
            case MSG_WHAT_SEND_GROUP_FILE: {
                sendGroupMsgFileMsg(params);
            }
            break;
            case MSG_WHAT_PRIVACY_SET: {
                // The boolean selects set or cancel, so one *Mgr method serves a pair of message
                // codes.
                messageMaskMgr(params, true);
            }
            break;
            case MSG_WHAT_PRIVACY_CENCEL: {
                messageMaskMgr(params, false);
            }
            break;
            case MSG_WHAT_PRIVACY_SET_GROUP: {
                groupMessageMaskMgr(params, true);
            }
            break;
            case MSG_WHAT_PRIVACY_CENCLE_GROUP: {
                groupMessageMaskMgr(params, false);
            }
            break;
            case MSG_WHAT_PRIVACY_QUARY: {
                // true selects the user privacy list from ChatService; false selects the group
                // mask list over HTTP.
                queryMessageMaskListMgr(true);
            }
            break;
            case MSG_WHAT_PRIVACY_QUARY_GROUP: {
                queryMessageMaskListMgr(false);
            }
            break;
            case MSG_WHAT_NOT_DISTURB_SET_GROUP: {
                setGroupMessageNotDistrubMgr(params, true);
            }
            break;
            case MSG_WHAT_NOT_DISTURB_CENCEL_GROUP: {
                setGroupMessageNotDistrubMgr(params, false);
            }
            break;
            case MSG_WHAT_NOT_DISTURB_QUARY_GROUP: {
                // Passing false makes queryGroupMessageNotDisturbListMgr run the query and report
                // the result to the page.
                queryGroupMessageNotDisturbListMgr(false);
            }
            break;
            case MSG_WHAT_GET_GROUPCHAT_SUBJECT: {
                getGroupSubjectMsg(params);
            }
            break;
            case MSG_WHAT_JOIN_CHATGROUPS: {
                joinChatGroupMsgs(params);
            }
            break;
            case MSG_WHAT_CHAT_DOWNLOADER: {
                downloaderChatMgrMsg(params);
            }
            break;
            case MSG_WHAT_GROUP_DOWNLOADER: {
                downloaderGroupMgrMsg(params);
            }
            break;
            case MSG_WHAT_GET_CONNECTION_STATE: {
                getConnectionStatusMsg(params);
            }
            break;
            case MSG_WHAT_DELETE_ALL_IM_CACHE: {
                deleteAllIMCacheMsg(params);
            }
            break;
            case MSG_WHAT_ROSTER_ADD: {
                addRosterMsg(params);
            }
            break;
            case MSG_WHAT_ROSTER_REMOVE: {
                removeRosterMsg(params);
            }
            break;
            case MSG_WHAT_ROSTER_GET: {
                getRostersMsg(params);
            }
            break;
            case MSG_WHAT_ROSTER_IS_BOTH: {
                isExistsBothRosterMsg(params);
            }
            break;
        }
    }

    public void jsCallbackJson(String jsCallbackName, String jsonData) {

        // Every JSON result is delivered twice. First it goes as a quoted string to the given
        // name, then as a raw object to that name plus "Json". For "uexIM.cbgetGroupList" the page
        // sees uexIM.cbgetGroupList('…') and then uexIM.cbGetGroupListJson({…}).
        jsCallbackString(jsCallbackName, jsonData);

        // These names start with a lower-case verb. Only the Json variant is renamed to the
        // capitalised form; the string variant keeps the name it was given.
        if ("uexIM.cbgetUserAndGroupAllMsgUnreadCount".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbGetUserAndGroupAllMsgUnreadCount";
        } else if ("uexIM.cbchangeGroupSubject".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbChangeGroupSubject";
        } else if ("uexIM.cbdownloader".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbDownloader";
        } else if ("uexIM.cbsearchMessage".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbSearchMessage";
        } else if ("uexIM.cbsearchGroupMessage".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbSearchGroupMessage";
        } else if ("uexIM.cbgetGroupList".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbGetGroupList";
        } else if ("uexIM.cbgetGroupMembers".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbGetGroupMembers";
        } else if ("uexIM.cbgetGroupMemberRose".equals(jsCallbackName)) {
            jsCallbackName = "uexIM.cbGetGroupMemberRose";
        }
        // jsonData is spliced in unquoted, so callers must pass a JSON value. Plain text passed
        // here would produce script that does not parse.
        jsCallbackJsonObject(jsCallbackName + "Json", jsonData);

    }

    private void jsCallbackString(String jsCallbackName, String data) {
        // escape the data so it stays inside the single-quoted JS string literal
        String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The if() guard skips the call when the page has not defined the function. Null data
        // becomes the text 'null' through string concatenation, and a value such as it's arrives
        // as it\'s inside the literal.
        String js = "javascript:" + "if(" + jsCallbackName + "){"
                + jsCallbackName + "('" + safeData + "');}";
        evaluateRootWindowScript(js);
    }

    private void jsCallbackJsonObject(String jsCallbackName, String data) {
        // data goes in unescaped as the argument expression. An empty string gives a call with no
        // arguments, as the mark-read callbacks use, and JSONObject.quote output passes plain text
        // as a string.
        String js = "javascript:" + "if(" + jsCallbackName + "){"
                + jsCallbackName + "(" + data + ");}";
        evaluateRootWindowScript(js);
    }

    private void evaluateRootWindowScript(String script) {
        // Prefers the routing instance, so results from any plugin instance reach the page that
        // last called login. Before any login, each instance runs the script through its own
        // evaluateScript.
        if (mInstance != null) {
            mInstance.evaluateScript("root", 0,
                    script);
        } else {
            evaluateScript("root", 0,
                    script);
        }
    }

    /**
     * 设置自己的头像url
     * 对应JS接口：setSelfHeadPic
     */
    public void setSelfHeadPic(String[] params) {
        // Unlike most entry points, params[0] is the raw URL, not JSON. It is written to the same
        // "xmpp_info" preferences file as the notify type.
        if (params.length < 1) return;
        String headerUrl = params[0];
        SharedPreferences sp = mmContext.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("headerUrl", headerUrl);
        // commit writes the preferences file before returning, on the script-calling thread, and
        // sends no result to the page.
        edit.commit();
    }

    public void setServerConfig(String[] params) {
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "setServerConfig-param = " + params[0]);
        JSONObject json = null;
        try {
            // ip, port and serName are required. port arrives as a string and is parsed, so "8000"
            // works, and a non-numeric value ends in the generic catch with the error callback.
            json = new JSONObject(params[0]);
            IMConfig.SERVER_IP = json.getString("ip");
            IMConfig.SERVER_PORT = Integer.valueOf(json.getString("port"));
            IMConfig.SERVER_NAME = json.getString("serName");
            if (json.has("startTLS")) {
                // The two steps invert the comparison: "0" turns TLS off, and any other value,
                // such as "1", turns it on.
                IMConfig.START_TLS = "0".equals(json.getString("startTLS"));
                IMConfig.START_TLS = !IMConfig.START_TLS;
            }

            if (json.has("fileSizeLimit")) {
                try {
                    PrivilegeManager privilegeManager = PrivilegeManager.getIntance(mmContext);
                    // Limiting is switched on before the value is parsed. A zero, negative or
                    // unparsable fileSizeLimit still enables limiting, without setting a new size.
                    privilegeManager.setEnableFileSizeLimit(true);
                    long fileSizeLimit = Long.parseLong(json.getString("fileSizeLimit"));
                    if (fileSizeLimit > 0) {
                        privilegeManager.setLimitSize(fileSizeLimit);
                        privilegeManager.setEnableFileSizeLimit(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Completes the app-key prefix only once. A later call with a different serName
            // updates IMConfig but not APPIDANDKEY.
            if(APPIDANDKEY.endsWith("=")){
                APPIDANDKEY += IMConfig.SERVER_NAME;
            }

            JSONObject jsonCallback = new JSONObject();
            jsonCallback.put("result", 0);
            // Success is reported as {"result":0} through the object callback only. Errors use
            // errorCallback.
            jsCallbackJsonObject("uexIM.cbSetServerConfig", jsonCallback.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
        }
    }

    /**
     * @param inArguments JSON with customIMCachePath, the file cache location
     */
    public void setIMCachePath(String[] inArguments) {
        Log.i("EUExIM", "setIMCachePath");
        if (inArguments == null || (inArguments.length < 1)) {
            errorCallback(0, 0, "setCatchPath error params!");
            return;
        }
        String inParam = inArguments[0];
        String customIMCachePath;
        try {
            JSONObject jsonObject = new JSONObject(inParam);
            customIMCachePath = jsonObject.getString("customIMCachePath");
        } catch (Exception e) {
            errorCallback(0, 0, "setIMCachePath error params!");
            return;
        }
        if (customIMCachePath != null) {
            if (chatFileManager != null) {
                try {
                    // makeUrl resolves the value against the current page URL. makeRealPath then
                    // maps the result into the widget's directory using the widget type, so a
                    // relative value lands inside the widget.
                    customIMCachePath = BUtility.makeRealPath(BUtility.makeUrl(mBrwView.getCurrentUrl(), customIMCachePath), mBrwView.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
                } catch (Exception e) {
                    // keep the given path if it cannot be resolved
                }
                Log.i("EUExIM", "setIMCachePath " + customIMCachePath);
                // Nothing is reported to the page on success, and a null chatFileManager skips the
                // change without any error.
                chatFileManager.setCacheDirPath(customIMCachePath);
            }
        }
    }


    public void setMsgNotifyType(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "setMsgNotifyType-param = " + params[0]);
        int type = 0;
        String customSound = IMConfig.NOTIFY_DEFAULTSOUND;
        try {
            try {
                JSONObject json = new JSONObject(params[0]);
                // type is required and is parsed from its string form. customSound falls back to
                // IMConfig.NOTIFY_DEFAULTSOUND when the key is absent.
                type = Integer.valueOf(json.getString("type"));
                customSound = json.optString("customSound",IMConfig.NOTIFY_DEFAULTSOUND);

            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            try {
                // The sound path is resolved against the page URL and widget directory, the same
                // way as the cache path.
                String currentUrl = mBrwView.getCurrentUrl();
                customSound = BUtility.makeUrl(currentUrl, customSound);
                customSound = BUtility.makeRealPath(customSound, mBrwView.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);

            }catch (Exception e){
                // keep the sound path as given if it cannot be resolved
            }

            Log.i("djf", "setMsgNotifyType " + customSound);
            SharedPreferences sp = mmContext.getSharedPreferences("xmpp_info",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // The type is saved before the sound is handled, so a failing sound copy does not lose
            // the type.
            edit.putInt("notify_type", type);
            edit.commit();

            // A non-empty path is copied by NotifySoundCopyAsyncTask. An explicit empty
            // customSound instead clears "notify_customSound" in the same preferences.
            if (!TextUtils.isEmpty(customSound)) {
                NotifySoundCopyAsyncTask soundCopyAsyncTask = new NotifySoundCopyAsyncTask(mmContext);
                soundCopyAsyncTask.execute(customSound);
            }else {
                edit.putString("notify_customSound", "");
                edit.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void login(String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "login");
        // Set before posting, so loginMsg binds with this instance's connection and all later
        // script callbacks run through this instance.
        mInstance = this;
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_LOGIN;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }



    public void loginMsg(String[] params) {

        // Also called directly from onActivityResume, with a {imId, imPassword} object built from
        // the stored row.
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }

        String jsonData = params[0];
        String imId = "";
        String imPwd = "";
        JSONObject json = null;
        try {
            json = new JSONObject(jsonData);
            // Both keys are required. A missing key leaves its value empty, and the empty check
            // below reports the error.
            imId = json.getString("imId");
            imPwd = json.getString("imPassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imId) || TextUtils.isEmpty(imPwd)) {
            errorCallback(0, 0, "error params!");
            return;
        }
        // USER_ID becomes the node of later HTTP calls, and isNeedNotify allows relogin on resume.
        USER_ID = imId;
        isNeedNotify = true;

        ChaterInfo chaterInfo = new ChaterInfo(imId, imPwd, "", "");
        ChaterInfoDao chaterInfoDao = new ChaterInfoDao(mmContext);
        // Credentials are stored before connecting. onActivityResume and the USER_ID fallbacks
        // read this row.
        chaterInfoDao.saveChaterInfo(chaterInfo);
        LogUtils.o(" Login ::: chatService ==>" + chatService);
        // Runs before the service check, so the not-disturb query uses the new USER_ID even on the
        // first login. It sends no page callback.
        queryGroupMessageNotDisturbList(false);
        if (chatService != null) {
            chatService.setCallback(callback);
            chatService.setGroupCallback(groupCallback);
            // With a service already bound, the listeners are re-registered and login starts at
            // once.
            chatService.performLoginAction();
        } else {
            Intent intent = new Intent(mContext, ChatService.class);
            // Otherwise the service is started and bound, and onServiceConnected registers the
            // listeners. boundService takes bindService's return value here, before any connection
            // exists.
            mContext.getApplicationContext().startService(intent);
            if (!boundService) {
                // Uses mInstance.mConnection. Through login or onActivityResume, mInstance is
                // already set.
                boundService = mContext.getApplicationContext().bindService(intent, mInstance.mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void logout(String[] params) {
        // No bundle is attached, so onHandleMessage passes null params, which logoutMsg does not
        // read.
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_LOGOUT;
        mHandler.sendMessage(msg);
    }

    public void logoutMsg(){
        // Does nothing unless a service is both bound and present. In that case no cbLogout
        // reaches the page.
        if (boundService && boundService) {
            if (chatService != null) {
                // Re-registering the listeners lets the service's onLogoutCallback reach this
                // instance as uexIM.cbLogout.
                chatService.setCallback(callback);
                chatService.logout();
                // Clearing isNeedNotify stops onActivityResume from logging back in.
                isNeedNotify = false;
                try {
                    // Unbinds the routing instance's connection when there is one, otherwise this
                    // instance's own. The finally block forgets the service even if unbinding
                    // throws.
                    mContext.getApplicationContext().unbindService(mInstance == null ? mConnection : mInstance.mConnection);
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }finally {
                    boundService = false;
                    chatService = null;
                }

            }
        }
    }


    public void changeGroupSubject(final String[] params) {
        // Alias; both names post the same title message. The result goes out under both callback
        // names.
        this.setChatGroupTitle(params);
    }

    public void setChatGroupTitle(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "setChatGroupTitle-param = " + params[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_SETGROUPCHATTITLE;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void setChatGroupTitleMsg(final String[] params){

        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String imGroupId = "";
        String subject = "";
        JSONObject json;
        try {
            json = new JSONObject(params[0]);
            // groupName is required. title and subject are both optional, and subject wins when
            // both are present: {title:"a", subject:"b"} sets "b". With neither key, an empty
            // subject is sent.
            imGroupId = json.getString("groupName");
            if (json.has("title")) {
                subject = json.getString("title");
            }
            if (json.has("subject")) {
                subject = json.getString("subject");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        // Offline or without a service, the result is errorCode 1 and the server is not contacted.
        if (ChatService.isOnLine() && chatService != null) {
            boolean change = chatService.changeSubject(imGroupId, subject);
            int errorCode = change ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
            try {
                json.put("errorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.i("EUExIM", "setChatGroupTitle->" + json.toString());
        // The same result goes out under two names for the two entry points. Through
        // jsCallbackJson that makes four script calls, the last one
        // uexIM.cbChangeGroupSubjectJson.
        jsCallbackJson("uexIM.cbSetChatGroupTitle", json.toString());


        Log.i("EUExIM", "ChangeChatGroupSubject->" + json.toString());
        jsCallbackJson("uexIM.cbchangeGroupSubject", json.toString());
    }


    public void setNicknameInGroup(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "setNicknameInGroup-param = " + params[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_SETNICKNAMEINGROUP;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }


    public void queryGroupSubject(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "queryGroupSubject-param = " + params[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_WHAT_GET_GROUPCHAT_SUBJECT;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void getGroupSubjectMsg(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String imGroupId = "";
        JSONObject json;
        try {
            json = new JSONObject(params[0]);
            imGroupId = json.getString("groupName");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        String subject_callback = "";
        // Offline, the page receives an empty string rather than an error.
        if (ChatService.isOnLine() && chatService != null) {
            subject_callback = chatService.getSubject(imGroupId);
        }
        Log.i("EUExIM", "getGroupSubjectMsg->" + subject_callback);
        // A plain string, not JSON, so there is no Json variant for the subject.
        jsCallbackString("uexIM.cbqueryGroupSubject", subject_callback);
    }


    public void setNicknameInGroupMsg(final String[] params) {
        if (params.length < 1) {
                errorCallback(0, 0, "error params!");
            return;
        }
        String groupName = "";
        String nickname = "";
        JSONObject json = null;
        try {
            json = new JSONObject(params[0]);
            // Both groupName and nickname are required; either missing gives the error callback.
            groupName = json.getString("groupName");
            nickname = json.getString("nickname");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        if (ChatService.isOnLine() && chatService != null) {
            // The server's answer decides errorCode 0 or 1; offline always gives 1.
            boolean cb = chatService.changeNickName(groupName, nickname);
            int errorCode = cb ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
            try {
                json.put("errorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                json.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("djf-EUExIM", "setNicknameInGroup->" + json.toString());
        jsCallbackJson("uexIM.cbSetNicknameInGroup", json.toString());

    }



    public void getGroupInfo(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "getGroupInfo-param = " + params[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_GETGROUPINFO;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void getGroupInfoMsg(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }

        String imGroupId = "";
        JSONObject json;
        try {
            json = new JSONObject(params[0]);
            imGroupId = json.getString("groupName");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        // No reply is sent here. Online, the answer arrives through groupCallback.groupInfo as
        // uexIM.cbGetGroupInfo; offline, the page receives nothing.
        if (ChatService.isOnLine() && chatService != null) {
            chatService.getGroupInfo(imGroupId);
        }
    }

    public void deleteAllRecord(final String[] params) {

        // No params are needed or checked, so the message carries no bundle.
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_DELETEALLRECORD;
        mHandler.sendMessage(msg);
    }

    public void deleteAllRecordMsg(final String[] params) {
        // ChatService.deleteAllRecord is static, so records can be cleared with no bound service
        // and no login.
        ChatService.deleteAllRecord(
                mmContext,
                new ChatService.OnDeleteAllRecordCallback() {

                    @Override
                    public void onDeleteAllRecord(boolean result) {

                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsCallbackJson("uexIM.cbDeleteAllRecord", json.toString());
                        // The string callback uses the opposite convention from errorCode: success
                        // sends errorCode 0 but "1" here.
                        jsCallbackString("uexIM.cbdeleteRecord", result?"1":"0");
                    }
                });
    }

    public void deleteUserChatRecord(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_DELETEUSERCHATRECORD;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void deleteUserChatRecordMsg(final String[] params) {
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String imid = "";
        JSONObject json;
        try {
            json = new JSONObject(params[0]);
            // A missing imId only prints the exception. The empty check then returns without any
            // callback to the page.
            imid = json.getString("imId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (imid == null || imid.length() == 0) {
            return;
        }
        // Static deletion, so no service or login is needed. The result carries imName back to the
        // page.
        ChatService.deleteChatRecord(
                mmContext,
                imid,
                new ChatService.OnDeleteChatRecordCallback() {

                    @Override
                    public void onDeleteChatRecord(String imName, boolean result) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("imName", imName);
                            json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsCallbackJson("uexIM.cbDeleteChatRecord", json.toString());
                        jsCallbackString("uexIM.cbdeleteRecord", result?"1":"0");
                    }
                });
    }

    public void deleteChatGroupRecord(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }

        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_DELETEGROUPCHATRECORD;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void deleteChatGroupRecordMsg(final String[] params){
        // Short params are ignored silently, and a missing groupName also returns without a
        // callback.
        if (params.length >= 1) {
            String imGroupId = "";
            JSONObject json;
            try {
                json = new JSONObject(params[0]);
                imGroupId = json.getString("groupName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (imGroupId == null || imGroupId.length() == 0) {
                return;
            }
            ChatService.deleteChatGroupRecord(
                    mmContext,
                    imGroupId,
                    new ChatService.OnDeleteChatRecordCallback() {

                        @Override
                        public void onDeleteChatRecord(String imName,
                                                       boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("imName", imName);
                                json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Group record deletions reuse the private callback names, so the page
                            // cannot tell the two apart by name.
                            jsCallbackJson("uexIM.cbDeleteChatRecord", json.toString());
                            jsCallbackString("uexIM.cbdeleteRecord", result?"1":"0");
                        }
                    });
        }
    }

    public void getChatListWithLastMsg(final String[] params) {
        // Runs on a new thread and calls back from it. params are not read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("EUExIM", "getChatListWithLastMsg");
                ChatUserDao dbDao = new ChatUserDao(mmContext);
                List<ChatUser> list = dbDao.getChatUserList();
                JSONArray array = JsonUtil.combineChatListWithLastMsgJson(list, mmContext);
                JSONObject json = new JSONObject();
                try {
                    json.put("dataList", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("dyj-EUExIM", "getChatListWithLastMsg --> "
                        + json.toString());
                jsCallbackJson("uexIM.cbGetChatListWithLastMsg", json.toString());
            }
        }).start();
    }

    public void getBlackList(final String[] params) {
        // Runs on the calling thread and reads only the local blacklist. Server-side group
        // outcasts are not included.
        JSONObject json = new JSONObject();
        BlackPersonDao dbDao = new BlackPersonDao(mmContext);
        Set<String> list = dbDao.getBlackPersonInfo();
        JSONArray array = null;
        try {
            array = new JSONArray(list);
            json.put("dataList", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsCallbackJson("uexIM.cbGetBlackList", json.toString());
    }

    public void addToBlackList(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_ADDTOBLACKLIST;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void addToBlackListMsg(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "addToBlackListMsg-param = " + params[0]);
        String imid;
        String groupId;
        String reason;
        JSONObject json;
        try {
            json = new JSONObject(params[0]);
            // imId is required. An absent groupName gives "" from optString, which selects the
            // local blacklist.
            imid = json.getString("imId");
            groupId = json.optString("groupName");
            reason = json.optString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        if ("".equals(groupId)) {
            BlackPersonDao personDao = new BlackPersonDao(mmContext);
            Set<String> list = personDao.getBlackPersonInfo();
            if (list == null) {
                list = new HashSet<String>();
            }
            // An id already on the list is not saved again, and the result is success either way.
            if (!list.contains(imid)) {
                list.add(imid);
                personDao.saveBlackPersonInfo(list);
            }
            try {
                json.put("errorCode", ERROR_CODE_SUCCESS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (ChatService.isOnLine() && chatService != null) {
                // In a group, blacklisting means setting the member's affiliation to outcast on
                // the server.
                boolean call = chatService.changeGroupOccupantAffiliation(groupId, imid,
                        "outcast", reason);
                int errorCode = call ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
                try {
                    json.put("errorCode", errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    json.put("errorCode", ERROR_CODE_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        jsCallbackJson("uexIM.cbAddToBlackList", json.toString());
    }

    public void removeFromBlackList(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_REMOVEFROMBLACKLIST;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void removeFromBlackListMsg(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "removeFromBlackListMsg-param = " + params[0]);

        JSONObject json;
        String imid;
        String groupId;
        String reason;
        try {
            json = new JSONObject(params[0]);
            imid = json.getString("imId");
            groupId = json.optString("groupName");
            reason = json.optString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        if ("".equals(groupId)) {
            BlackPersonDao personDao = new BlackPersonDao(mmContext);
            Set<String> list = personDao.getBlackPersonInfo();
            // Removing an id that is not on the local list reports errorCode 1, unlike adding,
            // which succeeds for duplicates.
            if (list != null && list.contains(imid)) {
                list.remove(imid);
                personDao.saveBlackPersonInfo(list);

                try {
                    json.put("errorCode", ERROR_CODE_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    json.put("errorCode", ERROR_CODE_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (ChatService.isOnLine() && chatService != null) {
                // Affiliation "none" undoes the outcast setting made by addToBlackListMsg.
                boolean call = chatService.changeGroupOccupantAffiliation(groupId, imid, "none", reason);
                int errorCode = call ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
                try {
                    json.put("errorCode", errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    json.put("errorCode", ERROR_CODE_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        jsCallbackJson("uexIM.cbRemoveFromBlackList", json.toString());
    }

    public void createChatGroup(final String[] params) {

        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "createChatGroup-param = " + params[0]);
        Message msg = new Message();
        msg.what = MSG_CREATE_GROUP;
        msg.obj = this;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        // arg1 0 keeps the page's groupName as the room id.
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    public void creatChatGroupWithReturnID(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "createChatGroup-param = " + params[0]);
        Message msg = new Message();
        msg.what = MSG_CREATE_GROUP;
        msg.obj = this;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        // arg1 1 makes createChatGroupMsg generate a random UUID as the room id. The page learns
        // the id from groupName in cbCreateChatGroup.
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    public void createChatGroupMsg(final String[] params,final int flag){

        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        JSONObject json = null;
        String groupId = "";
        String description = "";
        try {
            json = new JSONObject(params[0]);
            // flag 0 uses the given group name, otherwise a generated id
            if(flag==0) {
                groupId = json.getString("groupName");
            }else{
                groupId = UUID.randomUUID().toString();
            }
            // Without a description the room id doubles as the description, so a generated id also
            // appears in groupdes.
            if (json.has("description")) {
                description = json.getString("description");
            } else {
                description = groupId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        final String imGroupId = groupId;
        final String desc = description;
        if (ChatService.isOnLine() && chatService != null) {
            chatService.createChatGroup(imGroupId, desc,
                    new Jabber.DefaultJabberCallback() {
                        @Override
                        public void jabberRoomCreationCallback(String room,
                                                               boolean create) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", create ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                                // groupdes and groupName are the keys joinChatGroupMsg reads,
                                // which is why this object can be passed on to join.
                                json.put("groupdes", desc);
                                json.put("groupName", imGroupId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "createChatGroup() room:" + room + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbCreateChatGroup",
                                    json.toString());
                            if (create) {
                                // The new room is joined at once through the normal join entry
                                // point. That posts another message and ends with its own
                                // cbJoinChatGroup.
                                joinChatGroup(new String[]{json.toString()});
                            }
                        }
                    });
        } else {
            // The offline reply has only errorCode, without groupName or groupdes.
            JSONObject json2 = new JSONObject();
            try {
                json2.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsCallbackJson("uexIM.cbCreateChatGroup",
                    json2.toString());
        }

    }

    public void deleteChatGroup(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "deleteChatGroup-param = " + params[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_DELETECHATGROUP;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }





    /**
     * 删除当前用户群
     *
     * @param params
     */
    public void deleteChatGroupMsg(String[] params) {
        // Empty params return without any callback.
        if (params.length < 1) {
            return;
        }

        String roomID = "";
        try {
            JSONObject json = new JSONObject(params[0]);
            // roomIdentifier takes precedence over groupName. With neither key, the error callback
            // fires.
            if (json.has("roomIdentifier")) {
                roomID = json.getString("roomIdentifier");
            } else {
                roomID = json.getString("groupName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        final String imGroupId = roomID;
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("djf-EUExIM", "deleteChatGroup() room: ERROR :" + json.toString());
            jsCallbackJson("uexIM.cbDeleteChatGroup", json.toString());
        } else {
            // Destroying a room is a server operation. Local data is removed only after the server
            // confirms, inside the callback.
            chatService.destoryChatGroup(imGroupId,
                    new Jabber.DefaultJabberCallback() {

                        @Override
                        public void jabberDestoryRoomCallback(String room, boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "deleteChatGroup() room:" + room
                                    + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbDeleteChatGroup",
                                    json.toString());
                            if (result) {
                                // Same cleanup as a confirmed leave: join record, group row, then
                                // the room's messages.
                                GroupJoinDao joinDao = new GroupJoinDao(mmContext);
                                joinDao.deleteJoinInfo(imGroupId);
                                ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext);
                                chatGroupDao.deleteChatGroupByImGroupID(imGroupId);
                                GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext, imGroupId);
                                groupMsgDao.deleteAllGroupMsg();
                            }
                        }
                    });
        }
    }

    // ----------------------------------------------------------------------

    /**
     * 添加群聊
     *
     * @param params
     */
    public void joinChatGroup(String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_JOINCHATGROUP;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void joinChatGroupMsg(String[] params) {
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("EUExIM", "joinChatGroupMsg-param = " + params[0]);
        String groupId = null;
        String groupdes = "";
        try {
            JSONObject json = new JSONObject(params[0]);
            // groupdes is optional and is only echoed back in the callback.
            groupId = json.getString("groupName");
            if (json.has("groupdes")) {
                groupdes = json.getString("groupdes");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }

        final String imGroupId = groupId;
        final String desc = groupdes;
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("djf-EUExIM", "joinChatGroup() room:" + imGroupId + " ERROR js:" + json.toString());
            jsCallbackJson("uexIM.cbJoinChatGroup",
                    json.toString());
        } else {
            // The false flag is passed unchanged to ChatService.joinChatGroup.
            chatService.joinChatGroup(imGroupId, false,
                    new Jabber.DefaultJabberCallback() {

                        @Override
                        public void jabberJoinRoomCallback(String room, boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                                json.put("groupName", room);
                                json.put("groupdes", desc);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "joinChatGroup() room:" + room
                                    + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbJoinChatGroup",
                                    json.toString());
                            if (result) {
                                GroupJoinDao joinDao = new GroupJoinDao(mmContext);
                                // Records the requested id, not the room name the callback
                                // reports. Join records are what the removal paths delete later.
                                joinDao.addJoinInfo(imGroupId);
                            }
                        }
                    });
        }
    }

    // ---------------------------------------------------------------------

    /**
     * 添加多个群聊
     *
     * @param params [{groupList:["1"."2"]}]
     */
    public void joinChatGroups(String[] params) {
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            msg.obj = this;
            msg.what = MSG_WHAT_JOIN_CHATGROUPS;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void joinChatGroupMsgs(String[] params) {
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("EUExIM", "joinChatGroupMsgs-param = " + params[0]);
        JSONArray groupList;
        try {
            // Expects {groupList:[…]} with room ids as strings.
            groupList = new JSONObject(params[0]).getJSONArray("groupList");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        // Offline, a failure object is built and only logged, so the page gets no callback. No
        // per-room result is sent on success either.
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject object = new JSONObject();
            try {
                object.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.o("joinChatGroups fail(No callback)");
        } else {
            int length = groupList.length();
            for (int i = 0; i < length; i++) {
                try {
                    // Each room is joined independently. A failure on one element is caught, so
                    // the rest are still tried, and each success records the room the callback
                    // reports.
                    final String imGroupId = groupList.getString(i);
                    chatService.joinChatGroup(imGroupId, false,
                            new Jabber.DefaultJabberCallback() {

                                @Override
                                public void jabberJoinRoomCallback(String room, boolean result) {
                                    if (result) {
                                        GroupJoinDao joinDao = new GroupJoinDao(mmContext);
                                        joinDao.addJoinInfo(room);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 离开群聊
     *
     * @param params
     */
    public void leaveChatGroup(String[] params) {
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            msg.obj = this;
            msg.what = MSG_LEAVECHATGROUP;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    private void leaveChatGroupMsg(String params[]) {
        // Short params return without a callback.
        if (params.length < 1) {
            return;
        }
        String groupId = null;
        try {
            JSONObject json = new JSONObject(params[0]);
            groupId = json.getString("groupName");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        final String imGroupId = groupId;
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", ERROR_CODE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsCallbackJson("uexIM.cbLeaveChatGroup", json.toString());
        } else {
            chatService.leaveChatGroup(imGroupId,
                    new Jabber.DefaultJabberCallback() {

                        @Override
                        public void jabberLeaveRoomCallback(String room, boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "leaveChatGroup() room:" + room
                                    + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbLeaveChatGroup",
                                    json.toString());
                            // After a confirmed leave, the room's join record, group row and
                            // messages are removed, the same as after deletion.
                            if (result) {
                                GroupJoinDao joinDao = new GroupJoinDao(mmContext);
                                joinDao.deleteJoinInfo(imGroupId);
                                ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext);
                                chatGroupDao.deleteChatGroupByImGroupID(imGroupId);
                                GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext, imGroupId);
                                groupMsgDao.deleteAllGroupMsg();
                            }
                        }
                    });
        }

    }

    /**
     * 踢群成员
     *
     * @param params
     */
    public void kickFromChatGroup(String[] params) {
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            msg.obj = this;
            msg.what = MSG_KICKFROMGROUPCHAT;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void kickFromChatGroupMsg(String params[]) {
        if (params.length < 1) {
            return;
        }

        String groupId = null;
        String nickName = null;
        String des = "";
        try {
            JSONObject json = new JSONObject(params[0]);
            // groupName and imId are required; reason is optional and defaults to "".
            groupId = json.getString("groupName");
            nickName = json.getString("imId");
            if (json.has("reason")) {
                des = json.getString("reason");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        final String imGroupId = groupId;
        final String imNickName = nickName;
        final String reason = des;
        // actor in the result is the current user, so USER_ID is filled from storage first when it
        // is empty.
        if (TextUtils.isEmpty(USER_ID)) {
            ChaterInfoDao dao = new ChaterInfoDao(mmContext);
            ChaterInfo ci = dao.getChaterInfo();
            if (null != ci) {
                USER_ID = ci.getImid();
            }
        }
        if (chatService == null || !ChatService.isOnLine()) {
            JSONObject json = new JSONObject();
            try {
                // The offline reply has result 0. In this callback result is 1 for success and 0
                // for failure, the reverse of errorCode.
                json.put("result", 0);
                json.put("groupName", imGroupId);
                json.put("actor", USER_ID);
                json.put("reason", reason);
                json.put("kickName", imNickName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("EUExIM", "kickFromChatGroup() room:" + imGroupId + "  js:"
                    + json.toString());
            jsCallbackJson("uexIM.cbKickFromChatGroup", json.toString());
        } else {
            // The server answer comes back asynchronously with the room name the service reports.
            chatService.kickFromChatGroup(imGroupId, imNickName, reason, new Jabber.DefaultJabberCallback() {

                @Override
                public void jabberKickCallback(String room, boolean result) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("result", result ? 1 : 0);
                        json.put("groupName", room);
                        json.put("actor", USER_ID);
                        json.put("reason", reason);
                        json.put("kickName", imNickName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("EUExIM", "kickFromChatGroup() room:" + room
                            + "  js:" + json.toString());
                    jsCallbackJson("uexIM.cbKickFromChatGroup",
                            json.toString());
                }
            });
        }
    }

    // ---------------------------------------------------------------------
    /**
     * 插件实例销毁时会调用这个方法
     * IM版本信息：3.1.14.3
     */
    @Override
    protected boolean clean() {
        // Only logs and returns false. No service, connection or static state is released here;
        // onActivityDestroy does that.
        Log.i("EUExIM", "IM clean version : 3.1.14.3");
        return false;
    }

    /**
     * 发送文本消息(私聊）
     *
     * @param params
     */
    public void sendMsgText(String[] params) {
        String id, content, msgId, chatName;
        if (params != null && params.length >= 1) {
            // Text is sent on the calling thread without going through mHandler, unlike images,
            // voice, location and files.
            Log.i("djf-EUExIM", "sendMsgText-param = " + params[0]);
            try {
                JSONObject json = new JSONObject(params[0]);
                id = json.getString("imId");
                content = json.getString("content");
                chatName = json.optString("chatName");
                msgId = json.optString("msgId");
            } catch (JSONException e) {
                errorCallback(0, 0, "error params!");
                e.printStackTrace();
                return;
            }
            if (chatService != null) {
                // The send listener is set before every send, so progress reaches the instance
                // that sent last.
                chatService.setSendMsgCallback(sendCallback);
                // The third argument, the room member name, is empty for private messages.
                chatService.sendMsgText(id, chatName, "", content, msgId,
                        ChatService.TAG_CHAT_MSG);
            } else {
                // Without a service the page gets a failed status for msgId. An empty msgId is
                // replaced with a new id in cbOnSendStatus.
                cbOnSendStatus(3, msgId, 0, 2);
            }
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    /**
     * 发送文本消息（群聊）
     *
     * @param params
     */
    public void sendGroupMsgText(String[] params) {
        String id, content, msgId, roomName, chatName;
        if (params != null && params.length >= 1) {
            Log.i("djf-EUExIM", "sendGroupMsgText->params = " + params[0]);
            try {
                JSONObject json = new JSONObject(params[0]);
                // groupName is the room id. groupDes, chatName and msgId are optional and default
                // to "".
                id = json.getString("groupName");
                roomName = json.optString("groupDes");
                content = json.getString("content");
                msgId = json.optString("msgId");
                chatName = json.optString("chatName");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            if (chatService != null) {
                chatService.setSendMsgCallback(sendCallback);
                chatService.sendMsgText(id, roomName, chatName, content, msgId,
                        ChatService.TAG_GROUP_MSG);
            } else {
                cbOnSendStatus(3, msgId, 0, 2);
            }
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    // -----------------------------------------------------------------

    /**
     * 发生图片消息（私聊）
     *
     * @param params
     */
    @SuppressWarnings("unused")
    public void sendMsgImage(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("djf-EUExIM", "sendMsgImage-param = " + params[0]);
            Message msg = new Message();
            msg.what = MSG_WHAT_SEND_PICTURE;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void sendMsgImageMsg(String[] params) {
        String id, imgPath, chatName, msgId, compressRatio;
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        try {
            JSONObject json = new JSONObject(params[0]);
            id = json.getString("imId");
            imgPath = json.getString("imageUrl");
            chatName = json.optString("chatName");
            msgId = json.optString("msgId");
            // compressRatio stays a string, "1" when absent, and is passed to the service
            // unchanged.
            compressRatio = json.optString("compressRatio", "1");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        // The image path is resolved against the current page URL and widget directory before the
        // service gets it.
        String finalPath = BUtility.makeRealPath(
                BUtility.makeUrl(mBrwView.getCurrentUrl(), imgPath),
                mBrwView.getCurrentWidget().m_widgetPath,
                mBrwView.getCurrentWidget().m_wgtType);
        if (chatService != null) {
            // Widget data is given to the service before each media send, together with the send
            // listener.
            chatService.setWWidgetData(mWidgetData);
            chatService.setSendMsgCallback(sendCallback);
            chatService.sendMsgImage(id, chatName, "", finalPath, msgId, compressRatio, ChatService.TAG_CHAT_MSG);
        } else {
            cbOnSendStatus(3, msgId, 0, 2);
        }
    }

    /**
     * 发生图片消息（群聊）
     *
     * @param params
     */
    @SuppressWarnings("unused")
    public void sendGroupMsgImage(String[] params) {
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            msg.what = MSG_WHAT_SEND_GROUP_PICTURE;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void sendGroupMsgImageMsg(String[] params) {
        String id, imgPath, roomName, roomUser, msgId, compressRatio;
        if (params != null && params.length >= 1) {
            try {
                JSONObject json = new JSONObject(params[0]);
                id = json.getString("groupName");
                roomName = json.optString("groupDes");
                imgPath = json.getString("imageUrl");
                msgId = json.optString("msgId");
                compressRatio = json.optString("compressRatio", "1");
                roomUser = json.optString("chatName");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            String finalPath = BUtility.makeRealPath(
                    BUtility.makeUrl(mBrwView.getCurrentUrl(), imgPath),
                    mBrwView.getCurrentWidget().m_widgetPath,
                    mBrwView.getCurrentWidget().m_wgtType);
            if (chatService != null) {
                chatService.setWWidgetData(mWidgetData);
                chatService.setSendMsgCallback(sendCallback);
                chatService.sendMsgImage(id, roomName, roomUser, finalPath,
                        msgId,compressRatio, ChatService.TAG_GROUP_MSG);
            } else {
                cbOnSendStatus(3, msgId, 0, 2);
            }
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    // -------------------------------------------------------------------------

    /**
     * 发送语音消息（私聊）
     *
     * @param params
     */
    public void sendMsgVoice(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("djf-EUExIM", "sendMsgVoice-param = " + params[0]);
            Message msg = new Message();
            msg.what = MSG_WHAT_SEND_VOICE;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void sendMsgVoiceMsg(String[] params) {
        String id = "", voicePath = "", chatName = "", msgId = "";
        int voiceTime = 0, type = 0;
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        try {
            JSONObject json = new JSONObject(params[0]);
            id = json.getString("imId");
            voicePath = json.getString("voiceUrl");
            // getInt accepts a number or a numeric string for voiceTime. Anything else aborts with
            // the error callback.
            voiceTime = Integer.valueOf(json.getInt("voiceTime"));
            chatName = json.optString("chatName");
            msgId = json.optString("msgId");
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        voicePath = BUtility.makeRealPath(
                BUtility.makeUrl(mBrwView.getCurrentUrl(), voicePath),
                mBrwView.getCurrentWidget().m_widgetPath,
                mBrwView.getCurrentWidget().m_wgtType);

        // Voice sending also needs the voice privilege. Without it the page gets the same failed
        // status as with no service.
        if (chatService != null && PrivilegeManager.getIntance(mmContext).isEnableSendVoice()) {
            chatService.setWWidgetData(mWidgetData);
            chatService.setSendMsgCallback(sendCallback);
            chatService.sendMsgVoice(id, chatName, "", voicePath, msgId, type,
                    voiceTime);
        } else {
            cbOnSendStatus(3, msgId, 0, 2);
        }
    }

    /**
     * 发送语音消息（群聊）
     *
     * @param params
     */
    @SuppressWarnings("unused")
    public void sendGroupMsgVoice(String[] params) {
        // Missing params are ignored without an error callback.
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            msg.what = MSG_WHAT_SEND_GROUP_VOICE;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        }
    }

    public void sendGroupMsgVoiceMsg(String[] params) {
        String id, voicePath, roomName, msgId, chatName;
        int voiceTime;
        if (params == null || params.length < 1) {
            return;
        }
        try {
            JSONObject json = new JSONObject(params[0]);
            id = json.getString("groupName");
            voicePath = json.getString("voiceUrl");
            roomName = json.optString("groupDes");
            voiceTime = Integer.valueOf(json.getInt("voiceTime"));
            msgId = json.optString("msgId");
            chatName = json.optString("chatName");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        voicePath = BUtility.makeRealPath(
                BUtility.makeUrl(mBrwView.getCurrentUrl(), voicePath),
                mBrwView.getCurrentWidget().m_widgetPath,
                mBrwView.getCurrentWidget().m_wgtType);
        if (chatService != null && PrivilegeManager.getIntance(mmContext).isEnableSendVoice()) {
            chatService.setWWidgetData(mWidgetData);
            chatService.setSendMsgCallback(sendCallback);
            chatService.sendMsgVoice(id, roomName, chatName, voicePath, msgId,
                    ChatService.TAG_GROUP_MSG, voiceTime);
        } else {
            cbOnSendStatus(3, msgId, 0, 2);
        }
    }


    @SuppressWarnings("Convert2Diamond")
    private void cbOnSendStatus(int status, String msgId, int percent, int errorCode) {
        // An empty msgId is replaced by a fresh id. The page still gets a well-formed status but
        // cannot match it to a message.
        if (TextUtils.isEmpty(msgId)) {
            msgId = chatFileManager.getUUString();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("msgId", msgId);
            json.put("percent", percent);
            // errorCode appears only with status 3. For example, onSending("m1", 40) gives
            // {status:1, msgId:"m1", percent:40}.
            if (status == 3) {
                json.put("errorCode", errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("djf-EUExIM", "cbOnSendStatus->" + json.toString());
        jsCallbackJson("uexIM.onSendStatus", json.toString());
    }

    @SuppressWarnings("unused")
    private void cbOnDownLoadingStatus(int status, String msgId, int percent,
                                       String senderUserId, String fileSize, String fileLocalPath,
                                       String fileThumbnailPath, int type) {
        JSONObject json = new JSONObject();
        try {
            // id is the chat partner's imId for private files and the sender for group files, as
            // passed by the two download methods.
            json.put("dlstatus", status);
            json.put("msgId", msgId);
            json.put("percent", percent);
            json.put("id", senderUserId);
            json.put("fileSize", fileSize);
            json.put("resPath", fileLocalPath);
            json.put("thumbnailPath", fileThumbnailPath);
            json.put("msgType", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("dyj-EUExIM", "cbOnDownLoadingStatus->" + json.toString());
        // jsCallbackJson renames this to uexIM.cbDownloaderJson for the object variant.
        jsCallbackJson("uexIM.cbdownloader", json.toString());
    }


	
	
	/*
	 * 获取当前登入用户的imID	 
	 */
	private String getLoginImId() {
		// Reads the stored ChaterInfo row rather than USER_ID. Returns null when nobody has logged
		// in on this device.
		ChaterInfo chaterIfno = new ChaterInfoDao(mmContext.getApplicationContext()).getChaterInfo();
		if (chaterIfno != null) {
			return chaterIfno.getImid();
		}
		return null;
	}
	
	/*
	 * 根据查询条件获取聊天列表
	 */
	public void getChatList(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "getChatList-param = " + params[0]);
				String imId = "";
				// -1 marks startTime and msgCount as absent.
				long startTime = -1;
				int count = -1;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
					if (json.has("startTime")) {
						// Both values are parsed from strings. A NumberFormatException is
						// swallowed, leaving the failing value and any not yet parsed at -1, so
						// the query falls back to a wider selection.
						startTime = Long.valueOf(json.getString("startTime"));
					}
					if (json.has("msgCount")) {
						count = Integer.valueOf(json.getString("msgCount"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				} catch (NumberFormatException e) {
				}
				List<ChatMsg> list;
				ChatMsgDao chatMsgDao;
				try {
					chatMsgDao = new ChatMsgDao(mmContext, imId);
				} catch (Exception e) {
					e.printStackTrace();
					errorCallback(0, 0, "uexIM.getChatList error params!");
					return;
				}
				// Four selections: with startTime 5000 and msgCount 20 it calls
				// getRecentChatMsgList(5000, 20). With only one of them it uses that one-argument
				// form, and with neither it reads the whole table.
				if (startTime > 0 && count > 0) {
					list = chatMsgDao.getRecentChatMsgList(startTime, count);
				} else if (startTime > 0) {
					list = chatMsgDao.getRecentChatMsgList(startTime);
				} else if (count > 0) {
					list = chatMsgDao.getRecentChatMsgList(count);
				} else {
					list = chatMsgDao.getAllChatMsgList();
				}
				// When the local query returns nothing for a given startTime and the service is
				// online, server history is requested instead, and no cbGetChatList is sent from
				// here.
				if (chatService != null && ChatService.isOnLine()
						&& (list == null || list.size() < 1) && startTime > 0) {
					chatService.getChatHistoryMessage(imId, startTime);
				} else {
					String baseDirectory = chatFileManager.getChatPath();
					// Rows are combined into JSON with the partner id, the logged-in id and the
					// chat file directory.
					JSONArray array = JsonUtil.combineChatListJson(list, imId,
							getLoginImId(), baseDirectory);
					JSONObject json = new JSONObject();
					try {
						json.put("dataList", array);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i("djf-EUExIM", "getChatList-count = " + json.toString());
					jsCallbackJson("uexIM.cbGetChatList", json.toString());
				}
			}
		}).start();
	}
	
	/**
	 * 搜索消息
	 * 
	 * @param params
	 *            params[0]: JSON，含 imId、content（搜索内容）、startTime（截止时间）、
	 *            msgCount（截止时间之前总共多少条）、msgType;
	 */
	public void searchMessage(final String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("djf-EUExIM", "searchMessage-param = " + params[0]);
				// Default startTime is now plus 2 days (172,800,000 ms), so without one the search
				// covers everything stored up to now. Default count is 500 and default msgType is
				// 1.
				long startTime = System.currentTimeMillis() + 2
						* 24 * 60 * 60 * 1000;
				int count = 500;
				String imId ;
				String content;
				int type;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
					content = json.getString("content");
					if (json.has("startTime")) {
						startTime = Long.valueOf(json.getString("startTime"));
					}
					if (json.has("msgCount")) {
						count = Integer.valueOf(json.getString("msgCount"));
					}
					type = json.optInt("msgType", 1);
				} catch (Exception e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				ChatMsgDao chatMsgDao = new ChatMsgDao(mmContext, imId);
				List<ChatMsg> list = chatMsgDao.getChatMsgByContent(
						startTime, content, count, type);
				String baseDirectory = chatFileManager.getChatPath();
				ChatService service = chatService;
				JSONArray array = JsonUtil.combineChatListJson(list,
						imId, service != null ? service.getLoginImId() : getLoginImId(), baseDirectory);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("djf-EUExIM", "searchMessage-count = " + array.length());
				jsCallbackJson("uexIM.cbsearchMessage", json.toString());
			}

		}).start();
	}
	
	/*
	 * 根据查询条件获取群聊列表
	 */
	public void getGroupChatList(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "getGroupChatList-param = " + params[0]);
				String groupImId = "";
				long startTime = -1;
				int count = -1;
				try {
					JSONObject json = new JSONObject(params[0]);
					groupImId = json.getString("groupName");
					if (json.has("startTime")) {
						startTime = Long.valueOf(json.getString("startTime"));
					}
					if (json.has("msgCount")) {
						count = Integer.valueOf(json.getString("msgCount"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				} catch (NumberFormatException e) {
				} 
				GroupMsgDao groupChatDao = new GroupMsgDao(mmContext, groupImId);
				List<GroupMsg> list;
				if (startTime > 0 && count > 0) {
					list = groupChatDao.getRecentGroupMsgList(startTime, count);
				} else if (startTime > 0) {
					list = groupChatDao.getRecentGroupMsgList(startTime);
				} else if (count > 0) {
					list = groupChatDao.getRecentGroupMsgList(count);
				} else {
					list = groupChatDao.getAllGroupMsgList();
				}
				// Same server-history fallback as getChatList, here for the room's history.
				if (chatService != null && ChatService.isOnLine()
						&& (list == null || list.size() < 1) && startTime > 0) {
					chatService.getGroupHistoryMessage(groupImId, startTime);
				} else {
					String baseDirectory = chatFileManager.getChatPath();
					JSONArray array = JsonUtil.combineChatGroupListJson(list,
							baseDirectory, groupImId);
					JSONObject json = new JSONObject();
					try {
						json.put("dataList", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("djf-EUExIM", "getChatGroupList->count:" + array.length());
					jsCallbackJson("uexIM.cbGetGroupChatList", json.toString());
				}
			}
		}).start();
	}
	
	/**
	 * 搜索群聊消息
	 * 
	 * @param params
	 *            params[0]: JSON，含 groupName、content（搜索内容）、startTime（截止时间）、
	 *            msgCount（截止时间之前总共多少条）、msgType;
	 */
	public void searchGroupMessage(final String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("djf-EUExIM", "searchGroupMessage-param = " + params[0]);
				long startTime = System.currentTimeMillis() + 2 * 24 * 60 * 60
						* 1000;
				// Same defaults as searchMessage, except count, which is 100 here.
				int count = 100;
				String groupImId ;
				String content;
				int type;
				try {
					JSONObject json = new JSONObject(params[0]);
					groupImId = json.getString("groupName");
					content = json.getString("content");
					if (json.has("startTime")) {
						startTime = Long.valueOf(json.getString("startTime"));
					}
					if (json.has("msgCount")) {
						count = Integer.valueOf(json.getString("msgCount"));
					}
					type = json.optInt("msgType", 1);
				} catch (Exception e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				GroupMsgDao groupChatDao = new GroupMsgDao(mmContext, groupImId);
				List<GroupMsg> list = groupChatDao.getGroupMsgByContent(
						startTime, content, count, type);
				String baseDirectory = chatFileManager.getChatPath();
				JSONArray array = JsonUtil.combineChatGroupListJson(list,
						baseDirectory, groupImId);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("djf-EUExIM", "searchGroupMessage->count:" + array.length());
				jsCallbackJson("uexIM.cbsearchGroupMessage", json.toString());
			}

		}).start();
	}
	
	// 注册离线消息接收结果回调函数

	public void setOffLineMsgCallback(String[] params) {
		if (params == null || params.length < 2) {
			// Takes two raw strings, window and function, not JSON. Fewer than two returns
			// silently.
			return;
		}
		String winName = params[0];
		String functionName = params[1];
		if (TextUtils.isEmpty(winName) || TextUtils.isEmpty(functionName)) {
			errorCallback(0, 0, "传入参数错误");
			return;
		}
		// Nothing in this class resets them, so the target stays in place for this instance.
		mOfflineMsgWinName = winName;
		mOfflineMsgFunName = functionName;
	}

	/*
	 * 获取所有消息未读数
	 */
	public void getAllMsgUnreadCount(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "getAllMsgUnreadCount-param = " + params[0]);
				String imId;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				ChatMsgDao chatMsgDao = new ChatMsgDao(mmContext, imId);
				int unreadCount = chatMsgDao.getUnreadMsgCount();
				JSONObject json = new JSONObject();
				try {
					json.put("imId", imId);
					json.put("unreadCount", unreadCount);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsCallbackJson("uexIM.cbGetAllMsgUnreadCount", json.toString());
			}
		}).start();
	}
	
	/*
	 * 设置消息已读
	 */
	public void setMarkMsgRead(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "setMarkMsgRead-param = " + params[0]);
				String imId;
				String msgId = null;
				String type;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
					// type is required. msgId is used only when type is "only"; any other type
					// leaves msgId null, which marks the whole chat read.
					type = json.getString("type");
					if (json.has("msgId") && "only".equals(type) ) {
						msgId = json.getString("msgId");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				ChatMsgDao chatMsg = new ChatMsgDao(mmContext, imId);
				chatMsg.markMsgRead(msgId);
				ChatUserDao chatUserDao = new ChatUserDao(mmContext);
				// After marking all messages read, the cached unread count is set to 0 directly.
				// After marking one, it is recounted from the table.
				if (msgId == null) {
					chatUserDao.updateChatUserUnreadCount(imId, 0);
				} else {
					int count = chatMsg.getUnreadMsgCount();
					chatUserDao.updateChatUserUnreadCount(imId, count);
				}
				// Empty data gives uexIM.cbSetMarkMsgRead() with no argument.
				jsCallbackJsonObject("uexIM.cbSetMarkMsgRead", "");
			}
		}).start();
	}
	
	/*
	 * 设置语音消息已读
	 */
	public void setVoiceMsgRead(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "setVoiceMsgRead-param = " + params[0]);
				String imId;
				String msgId;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
					msgId = json.getString("msgId");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				// No callback is sent; only the stored voice-read flag changes.
				ChatMsgDao chatMsg = new ChatMsgDao(mmContext, imId);
				chatMsg.markVoiceRead(msgId);
			}
		}).start();
	}
	
	/*
	 * 删除单条一对一聊天记录
	 */
	public void deleteOnlyUserChatRecord(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		// Runs on the calling thread. Both imId and msgId are required.
		Log.i("djf-EUExIM", "deleteOnlyUserChatRecord-param = " + params[0]);
		String imId;
		String msgId;
		try {
			JSONObject json = new JSONObject(params[0]);
			imId = json.getString("imId");
			msgId = json.getString("msgId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		if (msgId == null) {
			errorCallback(0, 0, "error params!");
		} else {
			ChatService.deleteOnlyUserChatRecord(mmContext, imId, msgId, new ChatService.OnDeleteOnlyChatRecordCallback() {
				
				@Override
				public void onDeleteOnlyChatRecord(String imName, String msgId, boolean result) {
					JSONObject json = new JSONObject();
					try {
						json.put("imName", imName);
						json.put("msgId", msgId);
						json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsCallbackJson("uexIM.cbDeleteOnlyChatRecord", json.toString());
					jsCallbackString("uexIM.cbdeleteRecord", result ?"1":"0");
				}
			});
		}
	}
	
	/*
	 * 删除单条群聊记录
	 */
	public void deleteOnlyChatGroupRecord(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		Log.i("djf-EUExIM", "deleteOnlyChatGroupRecord-param = " + params[0]);
		String groupName;
		String msgId;
		try {
			JSONObject json = new JSONObject(params[0]);
			groupName= json.getString("groupName");
			msgId = json.getString("msgId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		if (msgId == null) {
			errorCallback(0, 0, "error params!");
		} else {
			// Single group deletions use the same callback names as private ones.
			ChatService.deleteOnlyChatGroupRecord(mmContext, groupName, msgId, new ChatService.OnDeleteOnlyChatRecordCallback() {
				@Override
				public void onDeleteOnlyChatRecord(String imName, String msgId, boolean result) {
					JSONObject json = new JSONObject();
					try {
						json.put("imName", imName);
						json.put("msgId", msgId);
						json.put("errorCode", result ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsCallbackJson("uexIM.cbDeleteOnlyChatRecord", json.toString());
					jsCallbackString("uexIM.cbdeleteRecord", result ?"1":"0");
				}
			});
		}
	}
	
	// 注册群聊离线消息结果回调函数

	public void setOffLineGroupMsgCallback(String[] params) {
		if (params == null || params.length < 2) {
			return;
		}
		String winName = params[0];
		String functionName = params[1];
		if (TextUtils.isEmpty(winName) || TextUtils.isEmpty(functionName)) {
			errorCallback(0, 0, "传入参数错误");
			return;
		}
		// Only offline group counts use this pair.
		mOfflineGroupMsgWinName = winName;
		mOfflineGroupMsgFunName = functionName;
	}
	
	/*
	 * 获取某个群聊的所有未读消息数
	 */
	
	public void getAllGroupMsgUnreadCount(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.i("djf-EUExIM", "getAllGroupMsgUnreadCount->" + params[0]);
				String groupName;
				try {
					JSONObject json = new JSONObject(params[0]);
					groupName = json.getString("groupName");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				GroupMsgDao groupDao = new GroupMsgDao(mmContext, groupName);
				int unreadCount = groupDao.getUnreadMsgCount();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("groupName", groupName);
					json.put("unreadCount", unreadCount);
					// Only the string form is sent; there is no Json variant for this count.
					jsCallbackString("uexIM.cbGetAllGroupMsgUnreadCount", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/*
	 * 设置群聊消息已读
	 */
	public void setMarkGroupMsgRead(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "setMarkGroupMsgRead->" + params[0]);
				String groupName;
				String msgId = null;
				String type;
				try {
					JSONObject json = new JSONObject(params[0]);
					groupName = json.getString("groupName");
					type = json.getString("type");
					if (json.has("msgId") && "only".equals(type)) {
						msgId = json.getString("msgId");						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				GroupMsgDao groupMsg = new GroupMsgDao(mmContext, groupName);
				groupMsg.markMsgRead(msgId);
				ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext);
				// Same rule as setMarkMsgRead: all read sets the count to 0, one read recounts.
				if (msgId == null) {
					chatGroupDao.updateChatGroupUnreadCount(groupName, 0);
				} else {
					int count = groupMsg.getUnreadMsgCount();
					chatGroupDao.updateChatGroupUnreadCount(groupName, count);
				}
				jsCallbackJsonObject("uexIM.cbSetMarkGroupMsgRead", "");
			}
		}).start();
	}
	
	/*
	 * 设置群聊语音消息已读
	 */
	public void setVoiceGroupMsgRead(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "setVoiceGroupMsgRead->" + params[0]);
				String groupName;
				String msgId;
				try {
					JSONObject json = new JSONObject(params[0]);
					groupName = json.getString("groupName");
					msgId = json.getString("msgId");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0, 0, "error params!");
					return;
				}
				GroupMsgDao groupMsg = new GroupMsgDao(mmContext, groupName);
				groupMsg.markVoiceRead(msgId);
			}
		}).start();
	}
	
	/*
	 * 添加群成员
	 */
	public void inviteToChatGroup(final String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		Log.i("djf-EUExIM", "inviteToChatGroup-param = " + params[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_INVITE_CHATGROUP;
		Bundle bd = new Bundle();
		bd.putStringArray("data", params);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
		
	/*
	 * 群邀请消息
	 */
	public void inviteToChatGroupMsg(final String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String groupName ;
		List<String> imId ;
		String reason;
		try {
			JSONObject json = new JSONObject(params[0]);
			groupName = json.getString("groupName");
			JSONArray imIds = json.getJSONArray("dataList");
			imId = new ArrayList<String>();
			// Each id becomes a full jid. With SERVER_NAME "srv" and SERVER_RESOURCE "res", "u1"
			// becomes "u1@srv/res".
			for (int i = 0; i < imIds.length(); i++) {
				imId.add(imIds.getString(i) + "@" + IMConfig.SERVER_NAME + "/"
						+ IMConfig.SERVER_RESOURCE);
			}
			// reason is required; a missing key aborts with the error callback.
			reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		// An empty group name or empty id list is an error.
		if (TextUtils.isEmpty(groupName) || imId == null || imId.size() < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		if (ChatService.isOnLine() && chatService != null) {
			// No result callback is sent. A refusal comes back later through
			// groupCallback.refused, and offline the call is dropped silently.
			chatService.invite(groupName, imId, reason);
		}
	}
	
	/*
	 * 拒绝群邀请
	 */
	public void refuseInvitation(final String[] params){
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		Log.i("djf-EUExIM", "refuseInvitation-param = " + params[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_REFUSE_INVITATION;
		Bundle bd = new Bundle();
		bd.putStringArray("data", params);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	



	/**
	 * 拒绝接收群的组队邀请
	 * 
	 * @param inArguments
	 */
	public void refuseInvitationMsg(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String groupName;
		String inviter;
        String reason;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			groupName = json.getString("groupName");
			inviter = json.getString("inviter");
            // All three keys are required, and groupName and inviter must also be non-empty.
            reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		if(TextUtils.isEmpty(groupName) || TextUtils.isEmpty(inviter)){
			errorCallback(0,0,"error params!");
			return ;
		}
		if(ChatService.isOnLine()&&(chatService!=null)){
			// Offline, nothing is sent and the page is not told.
			chatService.refuse(groupName, inviter, reason);
		}
	}
	
	/**
	 * 获取所有的用户和组的消息未读数
	 * @param params
	 */
	public void getUserAndGroupAllMsgUnreadCount(String[] params){
		new Thread(new Runnable() {
			public void run() {
				ChatUserDao userDao = new ChatUserDao(mmContext);
				int unreadcout = userDao.getUserAndGroupAllMsgUnreadCount();
				JSONObject json = new JSONObject();
				try {
					// The count goes out as a string. imId is added too, filled from storage when
					// USER_ID is still empty.
					json.put("unreadCount", unreadcout + "");
					if(TextUtils.isEmpty(USER_ID)){
						ChaterInfoDao dao = new ChaterInfoDao(mmContext);
						ChaterInfo info = dao.getChaterInfo();
						if (info != null) {
							USER_ID = info.getImid();
						}
					}
					json.put("imId", USER_ID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("dev-EUExIM", "cbgetUserAndGroupAllMsgUnreadCount : ==> "+json.toString());
				jsCallbackJson("uexIM.cbgetUserAndGroupAllMsgUnreadCount",json.toString());
			}
		}).start();
	}

	/**
	 * 发送地理位置信息
	 *
	 * @param inArguments
	 */
	public void sendMsgLocation(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "sendMsgLocation-param = "+inArguments[0]);
		Message msg = new Message();
		msg.what = MSG_WHAT_SEND_LOCATION;
		msg.obj = this;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	public void sendMsgLocationMsg(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String imId;
		String latitude;
		String longitude;
		String imageUrl;
		String chatName;
        String msgId;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("imId");
			latitude = json.getString("latitude");
			longitude = json.getString("longitude");
			// Latitude and longitude stay strings. imageUrl is optional; an absent one is still
			// resolved, starting from "".
			imageUrl = json.optString("imageUrl");
			chatName = json.optString("chatName");
            msgId = json.optString("msgId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		String imagePath = BUtility.makeUrl(mBrwView.getCurrentUrl(), imageUrl);
		String imagePathnew = BUtility.makeRealPath(imagePath, mBrwView
				.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
		if (chatService != null) {
			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);
			chatService.sendMsgLocation(imId, chatName, "", imagePathnew, msgId, ChatService.TAG_CHAT_MSG, latitude, longitude);
			
		} else {
			// 发生错误
            cbOnSendStatus(3, msgId, 0, 2);
			return;
		}
	}

	/**
	 * 发送群的地理位置信息
	 *
	 * @param inArguments
	 */
	public void sendGroupMsgLocation(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "sendMsgLocation-param = "+inArguments[0]);
		Message msg = new Message();
		msg.what = MSG_WHAT_SEND_GROUP_LOCATION;
		msg.obj = this;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	public void sendGroupMsgLocationMsg(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String imId;
		String latitude;
		String longitude;
		String imageUrl;
		String chatName;
		String chatdescription;
        String msgId;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("groupName");
			// groupDes is the room name and chatName the sender name; both default to "".
			chatdescription = json.optString("groupDes");
			latitude = json.getString("latitude");
			longitude = json.getString("longitude");
			imageUrl = json.optString("imageUrl");
            msgId = json.optString("msgId");
			chatName = json.optString("chatName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		String imagePath = BUtility.makeUrl(mBrwView.getCurrentUrl(), imageUrl);
		String imagePathnew = BUtility.makeRealPath(imagePath, mBrwView
				.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
		if (chatService != null) {
			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);
			chatService.sendMsgLocation(imId, chatdescription, chatName, imagePathnew, msgId, ChatService.TAG_GROUP_MSG, latitude, longitude);
		} else {
			// 发生错误
            cbOnSendStatus(3, msgId, 0, 2);
			return;
		}
	}

	/**
	 * 文件消息发送
	 *
	 * @param inArguments
	 */
	public void sendFileMsg(String[] inArguments) {
		// Alias of sendMsgFile.
		sendMsgFile(inArguments);
	}

	public void sendMsgFile(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "sendFileMsg-param = "+inArguments[0]);
		Message msg = new Message();
		msg.what = MSG_WHAT_SEND_FILE;
		msg.obj = this;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	public void sendMsgFileMsg(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String imId;
		String fileUrl;
		String chatName;
        String msgId;
		String extraInfo;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("imId");
			// fileUrl is optional here but required for group files. extraInfo is passed through
			// as given.
			fileUrl = json.optString("fileUrl");
			chatName = json.optString("chatName");
            msgId = json.optString("msgId");
			extraInfo = json.optString("extraInfo");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		String fileUrlPath = BUtility.makeUrl(mBrwView.getCurrentUrl(),
				fileUrl);
		String filePathnew = BUtility.makeRealPath(fileUrlPath, mBrwView
				.getCurrentWidget().m_widgetPath, mBrwView
				.getCurrentWidget().m_wgtType);
		// File sending is gated on the file privilege as well as on the service.
		if (chatService != null
				&& PrivilegeManager.getIntance(mmContext).isEnableSendFile()) {

			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);

			chatService.sendMsgFile(imId, chatName, "", filePathnew, msgId,extraInfo, ChatService.TAG_CHAT_MSG);
		} else {
			// 发生错误
            cbOnSendStatus(3, msgId, 0, 2);
			return;
		}
	}

	/**
	 * 群文件消息发送
	 *
	 * @param inArguments
	 */
	public void sendGroupMsgFile(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "sendFileMsg-param = "+inArguments[0]);
		Message msg = new Message();
		msg.what = MSG_WHAT_SEND_GROUP_FILE;
		msg.obj = this;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	public void sendGroupFileMsg(String[] inArguments) {
		// Alias of sendGroupMsgFile.
		sendGroupMsgFile(inArguments);
	}
	

	public void sendGroupMsgFileMsg(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			// Short params return silently.
			return;
		}
		String imId;
		String chatdescription;
		String fileUrl;
        String msgId;
		String chatName;
		String extraInfo;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("groupName");
			// 群聊房间名
			chatdescription = json.optString("groupDes");
			fileUrl = json.getString("fileUrl");
            msgId = json.optString("msgId");
			chatName = json.optString("chatName");
			extraInfo = json.optString("extraInfo");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		String fileUrlPath = BUtility.makeUrl(mBrwView.getCurrentUrl(),
				fileUrl);
		String filePathnew = BUtility.makeRealPath(fileUrlPath, mBrwView
				.getCurrentWidget().m_widgetPath, mBrwView
				.getCurrentWidget().m_wgtType);
		if (chatService != null
				&& PrivilegeManager.getIntance(mmContext).isEnableSendFile()) {

			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);
			
			chatService.sendMsgFile(imId, chatdescription, chatName, filePathnew, msgId,extraInfo,ChatService.TAG_GROUP_MSG);
		} else {
			// 发生错误
            cbOnSendStatus(3, msgId, 0, 2);
			return;
		}
	}

	/**
	 * 修改群名
	 *
	 * @param inArguments
	 */
	public void changeGroupName(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "changeGroupName-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_CHANGE_GROUPNAME;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	public void changeGroupNameMsg(String[] inArguments) {
		if (inArguments.length < 1) {
			errorCallback(0,0,"error params!");
			return;
		}
		String imGroupId;
		String groupName;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			// groupName is the room id, and description holds the new display name.
			imGroupId = json.getString("groupName");
			groupName = json.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		JSONObject json = new JSONObject();
		int errorCode = ERROR_CODE_FAIL;
		boolean isSuccess = false;
		if (ChatService.isOnLine() && chatService != null) {
			// The local name changes only after the server accepts. The group row is updated on
			// this thread and the room's messages on a new thread; failures there are swallowed.
			isSuccess = chatService.changeGroupRoomName(imGroupId, groupName);
			
			if(isSuccess){
				//更新群room表
				try {
					final String changeRoomName = groupName;
					final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext.getApplicationContext(), imGroupId);
					ChatGroupDao dao = new ChatGroupDao(mmContext.getApplicationContext());
					dao.updateMessageRoomName(imGroupId, groupName);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							groupMsgDao.updateRoomName(changeRoomName);
						}
					}).start();
					
					
				} catch (Exception e) {
				}
				
			}
			
			try {
				json.put("errorCode", isSuccess ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", ERROR_CODE_FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The page gets errorCode as a string, "0" on success and "1" otherwise, through the plain
		// string callback only.
		errorCode = isSuccess ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
		Log.i("dev-EUExIM", "changeGroupNameMsg->"+isSuccess);
		jsCallbackString("uexIM.cbchangeGroupName", ""+errorCode);
	}

	/**
	 * 设置群组成员权限
	 *
	 * @param inArguments
	 */
	public void changeGroupOccupantRole(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "changeGroupOccupantRole-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_CHANGE_GROUP_OCCUPANT_ROLES;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	public void changeGroupOccupantRoleMsg(String[] inArguments) {
		if (inArguments.length < 1) {
			errorCallback(0,0,"error params!");
			return;
		}
		String imGroupId;
		String imId;
		String role;
		String reason;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imGroupId = json.getString("groupName");
			imId = json.getString("imId");
			role = json.getString("role");
			// All four keys are required, reason included.
			reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		JSONObject json = new JSONObject();
		int errorCode = ERROR_CODE_SUCCESS;
		if (ChatService.isOnLine() && chatService != null) {
			boolean isSuccess = chatService.changeGroupOccupantRole(imGroupId,
					imId, role, reason);
			errorCode = isSuccess ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
			try {
				json.put("errorCode", errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", ERROR_CODE_FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		jsCallbackJson("uexIM.cbChangeGroupOccupantRole", json.toString());
	}

	/**
	 * 设置群组成员角色
	 *
	 * @param inArguments
	 */
	public void changeGroupMemberRoles(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "changeGroupMemberRoles-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		// Posts the affiliation code, so "roles" from the page is used as the affiliation value.
		msg.what = MSG_WHAT_CHANGE_GROUP_OCCUPANT_AFFILIATION;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	public void changeGroupOccupantAffiliationMsg(String[] inArguments) {
		if (inArguments.length < 1) {
			errorCallback(0,0,"error params!");
			return;
		}
		String imGroupId;
		String imId;
		String roles;
		String reason;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imGroupId = json.getString("groupName");
			imId = json.getString("imId");
			roles = json.getString("roles");
			reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		JSONObject json = new JSONObject();
		int errorCode = ERROR_CODE_SUCCESS;
		if (ChatService.isOnLine() && chatService != null) {
			// Offline gives errorCode 1; online the server's answer decides.
			boolean isSuccess = chatService.changeGroupOccupantAffiliation(imGroupId,
					imId, roles, reason);
			errorCode = isSuccess ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
			try {
				json.put("errorCode", errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", ERROR_CODE_FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		jsCallbackJson("uexIM.cbChangeGroupMemberRoles", json.toString());
	}

	/**
	 * 顶部置顶人
	 *
	 * @param inArguments
	 */
	public void messageTop(final String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		new Thread



		(new Runnable() {
			// Runs on a new thread and sends no callback. Only the local pin flag on the chat user
			// row changes.
			public void run() {
				Log.i("dev-EUExIM", "messageTop-param = "+inArguments[0]);
				String imId;
				try {
					JSONObject json = new JSONObject(inArguments[0]);
					imId = json.getString("imId");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0,0,"error params!");
					return ;
				}
				ChatUserDao chatUserDao = new ChatUserDao(mmContext);
				chatUserDao.updateMessageTop(imId, true);
			}
		}
		
		).start();
	}

	/**
	 * 取消顶部置顶人
	 *
	 * @param inArguments
	 */
	public void cannelMessageTop(final String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Log.i("dev-EUExIM", "cannelMessageTop-param = "+inArguments[0]);
				String imId;
				try {
					JSONObject json = new JSONObject(inArguments[0]);
					imId = json.getString("imId");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0,0,"error params!");
					return ;
				}
				ChatUserDao chatUserDao = new ChatUserDao(mmContext);
				// Clears the same local pin flag, again without a callback.
				chatUserDao.updateMessageTop(imId, false);
			}
		}).start();
	}

	/**
	 * 顶部置顶群
	 *
	 * @param inArguments
	 */
	public void groupMessageTop(final String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Log.i("dev-EUExIM", "groupMessageTop-param = "+inArguments[0]);
				String imGroupId;
				try {
					JSONObject json = new JSONObject(inArguments[0]);
					imGroupId = json.getString("groupName");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0,0,"error params!");
					return;
				}
				ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext);
				// Group pins are kept on the group row, not the chat user row.
				chatGroupDao.updateMessageTop(imGroupId, true);

			}
		}).start();
	}

	/**
	 * 取消顶部置顶群
	 *
	 * @param inArguments
	 */
	public void cannelGroupMessageTop(final String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Log.i("dev-EUExIM", "cannelGroupMessageTop-param = "+inArguments[0]);
				String imGroupId;
				try {
					JSONObject json = new JSONObject(inArguments[0]);
					imGroupId = json.getString("groupName");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback(0,0,"error params!");
					return;
				}
				ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext);
				// Clears the group pin flag without a callback.
				chatGroupDao.updateMessageTop(imGroupId, false);
			}
		}).start();
	}

	/**
	 * 屏蔽人消息
	 *
	 * @param inArguments
	 */
	public void messageMask(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "messageMask-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_SET;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	/**
	 * 取消屏蔽人消息
	 *
	 * @param inArguments
	 */
	public void cannelMessageMask(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "cannelMessageMask-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_CENCEL;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	private void messageMaskMgr(String[] inArguments, boolean isSetOrCannel) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String imId;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("imId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		boolean isSuccess = false;
		// User masking uses the XMPP privacy list. Offline it is not tried, and "0" is reported.
		if (chatService != null && ChatService.isOnLine()) {
			if (isSetOrCannel) {
				isSuccess = chatService.addToPrivacyList(imId);
			} else {
				isSuccess = chatService.deleteFromPrivacyList(imId);
			}
		}
		Log.i("dev-EUExIM", "messageMaskMgr-->: " + isSuccess);
		// Here "1" means success, the reverse of errorCode.
		jsCallbackString("uexIM.cbMessageMask", isSuccess ? "1" : "0");
	}

	/**
	 * 屏蔽群消息
	 *
	 * @param inArguments
	 */
	public void groupMessageMask(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "groupMessageMask-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_SET_GROUP;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	/**
	 * 取消屏蔽群消息
	 *
	 * @param inArguments
	 */
	public void cannelGroupMessageMask(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "cannelGroupMessageMask-param = "+inArguments[0]);
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_CENCLE_GROUP;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	private void groupMessageMaskMgr(String[] inArguments, boolean isSetOrCannel) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		String imGroupId;
		try {
			JSONObject json = new JSONObject(inArguments[0]);
			imGroupId = json.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		// Group masking goes to the HTTP server. Its result comes back later under the same
		// cbMessageMask name.
		setGroupMessageMask(imGroupId, isSetOrCannel);
	}

	/**
	 * 查询屏蔽人列表
	 * 
	 * @param inArguments
	 */
	public void queryMessageMaskList(String[] inArguments) {
		Log.i("dev-EUExIM", "queryMessageMaskList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_QUARY;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	public void queryGroupMessageMaskList(String[] inArguments) {
		Log.i("dev-EUExIM", "queryGroupMessageMaskList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_PRIVACY_QUARY_GROUP;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	
	private void queryMessageMaskListMgr(boolean isUserOrGroup) {
		List<String> maskList = new ArrayList<String>();
		if (isUserOrGroup) {
			if (chatService != null && ChatService.isOnLine()) {
				// Offline, the empty list yields {} with no maskList key, which the page sees the
				// same as having no masked users.
				maskList = chatService.getPrivacyList();
			}
			JSONObject json = new JSONObject();
			if (maskList.size() > 0) {
				JSONArray maskListJsonArray = JsonUtil
						.combineMasKListJson(maskList);
				try {
					json.put("maskList", maskListJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String callbackStr = json.toString();
			Log.i("EUExIM", "queryMessageMaskListMgr-->:  isUserOrGroup " + isUserOrGroup + "  callback :==>" + callbackStr);
			if (isUserOrGroup) {
				jsCallbackJson("uexIM.cbQueryMaskList", callbackStr);
			}else{
				jsCallbackJson("uexIM.cbQueryGroupMaskList", callbackStr);
			}
		}else{
			// The group list is fetched over HTTP and reported from the request thread. The list
			// it returns is not used here.
			queryGroupMessageMaskListMgr();
		}
	}



	
	
	
	
	


	public void groupTrouble(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("dyj-EUExIM", "groupTrouble-param = "+parm[0]);
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_WHAT_NOT_DISTURB_SET_GROUP;
        Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	public void cannelGroupTrouble(String[] parm) {
		 if (parm==null||parm.length<1) {
	            errorCallback(0, 0, "error params!");
	            return;
	        }
	        Log.i("dyj-EUExIM", "cannelGroupTrouble-param = "+parm[0]);
	        Message msg = new Message();
	        msg.obj = this;
	        msg.what = MSG_WHAT_NOT_DISTURB_CENCEL_GROUP;
	        Bundle bd = new Bundle();
	        bd.putStringArray("data", parm);
	        msg.setData(bd);
	        mHandler.sendMessage(msg);
	}
	

	private void setGroupMessageNotDistrubMgr(String[] parm,boolean isSetOrCancel) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String groupName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			groupName = obj.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			 return;
		}
        setGroupMessageNotDisturb(groupName,isSetOrCancel);
	}

	
	/**
	 * 查询免打扰列表
	 */
	public void queryGroupTroubleList(String[] parm) {
		Log.i("EUExIM", "queryGroupTroubleList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_NOT_DISTURB_QUARY_GROUP;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	private void queryGroupMessageNotDisturbListMgr(boolean isUserOrGroup) {
		if (!isUserOrGroup) {
			// true makes the HTTP callback report to the page.
			queryGroupMessageNotDisturbList(true);//查询群组消息免打扰列表
		}
	}
	

	/**
	 * 获取IM的XMPP和HTTP服务地址
	 * @param parm
	 */
	public void getIMHostUrl(String[] parm) {
		Log.i("EUExIM", "getIMHostUrl");
		// Built from the current config without contacting any server. The HTTP value prefers
		// IM_URL and falls back to IMConfig.HTTP_IP.
		String im_tcp_host = IMConfig.SERVER_IP +":"+ IMConfig.SERVER_PORT;
		String im_http_host = IMConfig.IM_URL;
		if (TextUtils.isEmpty(im_http_host)) {
			im_http_host = IMConfig.HTTP_IP;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("XMPPServer", im_tcp_host);
			json.put("HTTPServer", im_http_host);
		} catch (Exception e) {
			e.printStackTrace();
		}
		jsCallbackJsonObject("uexIM.cbGetIMHostUrl", json.toString());
	}
	
	public void getConnectionStatus(String[] parm) {
		Log.i("dyj-EUExIM", "getConnectionState");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_GET_CONNECTION_STATE;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	public void getConnectionStatusMsg(String[] parm) {
		JSONObject json = new JSONObject();
		try {
			// status is 1 only when the connection is both connected and authenticated. An
			// exception leaves the object empty.
			boolean isContected = IMTool.isContected();
			boolean authenticated = false;
			if (isContected) {
				authenticated = IMTool.getConnection().isAuthenticated();
			}
			json.put("status", authenticated ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("EUExIM", "getConnectionState callback :" + json.toString());
		jsCallbackJsonObject("uexIM.cbGetConnectionStatus", json.toString());
	}
	
	

	public void deleteAllIMCache(String[] parm) {
		Log.i("dyj-EUExIM", "deleteAllIMCatch");
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_DELETE_ALL_IM_CACHE;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void deleteAllIMCacheMsg(String[] parm) {
		// Static call, so no login is needed. It is given the chat file directory.
		ChatService.deleteAllIMCatch(mmContext, chatFileManager.getChatPath(), new ChatService.OnDeleteAllIMCatchCallback() {
			@Override
			public void onDeleteAllIMCatch(boolean status) {
				JSONObject json = new JSONObject();
				try {
					// status is "success" or "fail", sent through the Json variant only.
					json.put("status", status ? "success" : "fail");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("EUExIM", "deleteAllIMCatchMsg callback :" + json.toString());
				jsCallbackJsonObject("uexIM.cbDeleteAllIMCacheJson", json.toString());
			}
		});
	}
	
	public void addRoster(String[] parm) {
		// params are checked later in addRosterMsg, not here.
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_ROSTER_ADD;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	private void addRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null,nickname="",show="";
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
			nickname = obj.optString("nickName");
			show = obj.optString("show");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        // An absent or empty nickName falls back to the imId.
        if (TextUtils.isEmpty(nickname)) {
        	nickname = userName;
        }
        final String imId = userName;
        if (chatService!=null) {
        	chatService.addUser(userName, nickname, show, new ChatService.CbUserCallback() {
				
				@Override
				public void result(boolean status) {
					JSONObject json = new JSONObject();
					try {
						// "0" means added and "1" means failed. With no service, the reply lacks
						// imId.
						json.put("status",status ? "0" : "1");
						json.put("imId", imId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsCallbackJsonObject("uexIM.cbAddRosterJson", json.toString());
				}
			});
		}else {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsCallbackJsonObject("uexIM.cbAddRosterJson", json.toString());
		}
	}
	

	
	public void removeRoster(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_ROSTER_REMOVE;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void removeRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        final String imId = userName;
        if (chatService!=null) {
        	chatService.removeUser(userName, new ChatService.CbUserCallback() {
				@Override
				public void result(boolean status) {
					JSONObject json = new JSONObject();
					try {
						// subscription "remove" is set in the reply whatever the status is.
						json.put("status", status ? "0" : "1");
						json.put("imId", imId);
						json.put("subscription", "remove");
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsCallbackJsonObject("uexIM.cbDeleteRosterJson", json.toString());
				}
			});
		}else {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsCallbackJsonObject("uexIM.cbDeleteRosterJson", json.toString());
		}
	}
	
	public void getRosters(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_ROSTER_GET;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void getRostersMsg(String[] parm) {
		if (chatService!=null) {
			chatService.getUser(new ChatService.CbGetUserCallback() {
				
				@Override
				public void result(Collection object) {
					JSONArray array = new JSONArray();
					if (object!=null) {
						try {
							// The raw Collection is read as RosterEntry values. Each entry gives
							// imId (the jid before "@"), nickName, presence type and subscription
							// type.
							Iterator<RosterEntry> ite = object.iterator();
							while (ite.hasNext()) {
								JSONObject json = new JSONObject();
								RosterEntry rosterEntry = ite.next();
								json.put("imId", StringUtils.parseName(rosterEntry.getUser()));
								json.put("nickName", rosterEntry.getName());
								String str = IMTool.getConnection().getRoster().getPresence(rosterEntry.getUser()).getType().name();
								if (str==null) {
									str = "";
								}
								json.put("show", str);
								json.put("subscription", rosterEntry.getType());
								array.put(json);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					jsCallbackJsonObject("uexIM.cbGetRostersJson", array.toString());
				}
			});
		}else {
			// Without a service an empty array is sent.
			jsCallbackJsonObject("uexIM.cbGetRostersJson", (new JSONArray()).toString());
		}
	}
	


	public void isExistsBothRoster(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_WHAT_ROSTER_IS_BOTH;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void isExistsBothRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        final JSONObject callback = new JSONObject();
        try {
			// The reply starts with status "0" and becomes "1" only when the service answers true,
			// so having no service also means "0".
			callback.put("imId", userName); 
			callback.put("status", "0");
		} catch (Exception e) {
		}
        if (chatService!=null) {
        	chatService.containsRoster(userName, new ChatService.CbUserCallback() {
				@Override
				public void result(boolean status) {
					if (status) {
						try {
							callback.put("status", "1");
						} catch (Exception e) {
						}
					}
					jsCallbackJsonObject("uexIM.cbIsExistsBothRosterJson", callback.toString());
				}
			});
		}else {
			jsCallbackJsonObject("uexIM.cbIsExistsBothRosterJson", callback.toString());
		}
	}

	public void initImParam(String[] parm) {
		// Alias of initimParam.
		initimParam(parm);
	}
	
	public void initimParam(String[] parm) {
		if (parm==null||parm.length<1) {
			errorCallback(0, 0, "error params!");
            return;
        }
		String jsonStr = parm[0];
        String imIP ="";
        String imPort ="";
        String imURL ="";
        String tenantID = "";
        try {
			// imURL takes priority. Without it, imIP and imPort are both required and IM_URL is
			// cleared, so getUrl and httpRequest use the HTTP_IP form.
			JSONObject json = new JSONObject(jsonStr);
			//优先保存imURL地址
			if (json.has("imURL")) {
				imURL = json.getString("imURL");
			}else {
				imIP = json.getString("imIP");
				imPort = json.getString("imPort");
			    IMConfig.IM_URL = "";
			}
			if (json.has("tenantID")) {
				tenantID = json.getString("tenantID");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
        if (HTTP_IP.endsWith("http://") && !TextUtils.isEmpty(imIP)) {//避免多次初始化
        	HTTP_IP+=(imIP + ":" + imPort);
        	IMConfig.HTTP_IP = HTTP_IP;
		}
        if (!TextUtils.isEmpty(imURL)) {
        	IMConfig.IM_URL = imURL;
		}
        // tenantID is optional; an empty value keeps the previous IM_TENANT_ID.
        if (!TextUtils.isEmpty(tenantID)) {
        	IMConfig.IM_TENANT_ID = tenantID;
		}
        
        Log.i("dyj-EUExIM", "initimParam-> ip:"+HTTP_IP + "  \n imURL :"+IMConfig.IM_URL +" tenantId:"+tenantID);
	}
	

	public void getGroupList(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        String _page="";
        String _count="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			_page = obj.getString("page");
			_count = obj.getString("count");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        
        // Parameters go into both the URL and the form list, because httpRequest uses the URL for
        // GET when IM_URL is empty and the form for POST otherwise.
        String pb = "&page="+_page+"&count="+_count;
		String url = getUrl("GetGroupList",pb,true,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		// node identifies the user whose groups are listed.
		nvps.add(new BasicNameValuePair("node", USER_ID));
		
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				if (resultCallback!=null) {
					
					try {
						JSONObject obj = new JSONObject(resultCallback);
						// Only a "success" status is rewritten; any other status is passed to the
						// page unchanged.
						if ("success".equals(obj.getString("status"))) {
							JSONObject msg = obj.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray gl1 = msg.getJSONArray("grouplist");
								//拼装群组信息，加入最近消息记录
								//1.获取最近消息记录
								ChatGroupDao d = new ChatGroupDao(mmContext);
								// Local groups come with their last message from the same JSON
								// builder as the chat list. The loop reads dbGroupData.get(i)
								// beside gl2's i-th entry, so it relies on one entry per row in
								// the same order.
								List<ChatUser> dbGroupData = d.getChatGroupList();
								JSONArray gl2 = JsonUtil.combineChatListWithLastMsgJson(dbGroupData, mmContext);
								//2.组装后的Json
								JSONArray jsonArray = new JSONArray();
								SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								
								int l1 = gl1.length();
								int l2 = gl2.length();
								final GroupJoinDao joinDao = new GroupJoinDao(mmContext);
								// A local entry is copied only when a remote entry has the same
								// groupname as the local imId. Unmatched local groups are left out
								// of the result.
								for (int i = 0; i < l2; i++) {
									JSONObject tempJson = gl2.getJSONObject(i);
									ChatUser chatUser = dbGroupData.get(i);
									tempJson.put("groupname", chatUser.getImID());
									tempJson.put("groupid", "");//本地群组id为""
									tempJson.put("name", chatUser.getRoomName());
									//组组最后一条消息的时间
									Date date = new Date(chatUser.getLastMsgTime());
									// Times are formatted as "yyyy/MM/dd HH:mm:ss" in the device's
									// default time zone.
									tempJson.put("timestamp", format.format(date));
									tempJson.put("message", tempJson.optString("content"));
									
									//本地数据和服务端数据合并
									for (int j = 0; j < l1; j++) {
										if (gl1.isNull(j)) {
											continue;
										}
										JSONObject remoteJson = gl1.optJSONObject(j);
										String remoteGroupName = remoteJson.optString("groupname");
										String localImId = tempJson.optString("imId");
										if (remoteGroupName.equals(localImId)) {
											tempJson.put("groupname", remoteJson.optString("groupname"));
											tempJson.put("groupid", remoteJson.optString("groupid"));
											tempJson.put("name", remoteJson.optString("name"));
											// A matched remote slot is set to null so the second
											// pass skips it. Putting at an existing index keeps
											// the array length unchanged.
											gl1.put(j, null);
									        l1 = gl1.length();
											jsonArray.put(tempJson);
											try {
												// Each merged group is also joined on the server
												// when online, and the join is recorded on success.
												if (ChatService.isOnLine()&&chatService!=null) {
													final String imGroupId = remoteJson.getString("groupname");
													if (!TextUtils.isEmpty(imGroupId)) {
														//申请加入群组
														chatService.joinChatGroup(imGroupId, false, new Jabber.DefaultJabberCallback() {
															
															@Override
															public void jabberJoinRoomCallback(String room, boolean success) {
																if (success) {
																	joinDao.addJoinInfo(room);
																}
															}
														});
													}
												}
											} catch (Exception e) {
											}
											break;
										}
									}
									//更新后的Json
									gl2.put(i, tempJson);
								}
								
								// Second pass: remote groups with no local history are added with
								// zero unread, no pin and msgType 0.
								l1 = gl1.length();
								for (int i = 0; i < l1; i++) {
									if (!gl1.isNull(i)) {
										JSONObject remoteJson = gl1.getJSONObject(i);
										remoteJson.put("unreadCount", 0);
										remoteJson.put("msgStatus", 2);
										remoteJson.put("msgTop", 0);
										// content takes the remote message, then message is set
										// from content, so given message "hi" both end up "hi".
										remoteJson.put("content", remoteJson.optString("message"));
										remoteJson.put("msgType", 0);
										remoteJson.put("message", remoteJson.optString("content"));
										jsonArray.put(remoteJson);
										try {
											if (ChatService.isOnLine()&&chatService!=null) {
												final String imGroupId = remoteJson.getString("groupname");
												if (!TextUtils.isEmpty(imGroupId)) {
													//申请加入群组
													chatService.joinChatGroup(imGroupId, false, new Jabber.DefaultJabberCallback() {
														
														@Override
														public void jabberJoinRoomCallback(String room, boolean success) {
															if (success) {
																joinDao.addJoinInfo(room);
															}
														}
													});
												}
											}
										} catch (Exception e) {
										}
									}
								}
								
								// The merged list replaces grouplist, so the page sees merged
								// entries first, then remote-only ones.
								msg.put("grouplist", jsonArray);
							}
							obj.put("msg", msg);
							resultCallback = obj.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					// A failed request becomes a fail object, so the page always receives JSON
					// here.
					JSONObject json = new JSONObject();
					try {
						json.put("message", "失败");
						json.put("status", "fail");
						json.put("msg", "");
					} catch (JSONException e) {
					}
					resultCallback = json.toString();
				}
				Log.i("EUExIM", "uexIM.cbgetGroupList  "+resultCallback);
				jsCallbackJson("uexIM.cbgetGroupList", resultCallback);
			}
		});		
	}
	
	public void getGroupidByName(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        // Fetches up to 500 groups on page 1, filtered by the name.
        final String _page="1";
        final String _count="500";
        String _group="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			_group = obj.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        String pb = "&page="+_page+"&count="+_count+"&group="+_group;
		String url = getUrl("GetGroupList",pb,false,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("group", _group));
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		
		final String imGroupId = _group;
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				if (resultCallback!=null) {
					
					try {
						JSONObject obj = new JSONObject(resultCallback);
						if ("success".equals(obj.getString("status"))) {
							JSONObject msg = obj.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray jsonArray = msg.getJSONArray("grouplist");
								
								int length = jsonArray.length();
								// A single result is taken as the answer without checking its
								// name. With several results, the one whose groupname equals the
								// request wins; otherwise the answer is "-1".
								if (length==1) {
									//只有一条数据
									resultCallback = jsonArray.getJSONObject(0).getString("groupid");
								}else if(length==0){
									//无数据
									resultCallback="-1";
								}else {//多条数据时遍历组，按群名匹配
									for (int i = 0; i < length; i++) {
										JSONObject object = jsonArray.getJSONObject(i);
										String imId = object.getString("groupname");
										if (imGroupId.equals(imId)) {
											resultCallback = object.getString("groupid");
											break;
										}
										if (i==length-1) {
											resultCallback="-1";
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					// A failed request gives "-1". A non-success status passes the raw response
					// text on instead.
					resultCallback="-1";
				}
				Log.i("EUExIM", "uexIM.cbgetGroupIdByName "+resultCallback);
				jsCallbackString("uexIM.cbgetGroupIdByName", resultCallback);
			}
		});		
	}
	
	public void getGroupMembers(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        String groupid="";
        String _page="";
        String _count="";
        String roster="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			groupid = obj.getString("groupid");
			_page = obj.getString("page");
			_count = obj.getString("count");
			roster = obj.optString("roster");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        // The server field is groupnid and carries the page's groupid.
        String pb = "&groupnid="+groupid+"&page="+_page+"&count="+_count;
		String url = getUrl("GetGroupMembers",pb,false,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupnid", groupid));
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		// roster is appended to the GET URL or added to the POST form, matching how httpRequest
		// sends in each mode.
		if (!"".equals(roster)) {
			if (TextUtils.isEmpty(IMConfig.IM_URL)) {
				url+=("&roster="+roster);
			}else {
				nvps.add(new BasicNameValuePair("roster", roster));
			}
		}
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				// Failure here uses status "failure", while getGroupList uses "fail".
				if (resultCallback==null) {
					JSONObject json = new JSONObject();
					try {
						json.put("message", "失败");
						json.put("status", "failure");
						json.put("msg", "");
					} catch (JSONException e) {
					}
					resultCallback = json.toString();
				}
				Log.i("dyj-EUExIM", "uexIM.cbgetGroupMembers  "+resultCallback);
				jsCallbackJson("uexIM.cbgetGroupMembers", resultCallback);
			}
		});		
	}
	




	public void getGroupMemberRose(String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String groupId = null;
		// Fixed to page 1 with 500 entries and filtered by the optional imId, sent as userid.
		String page = "1";
		String count = "500";
		String userid = "";
		try {
			json = new JSONObject(jsonData);
			groupId = json.getString("groupid");
			userid = json.optString("imId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&groupnid=" + groupId + "&page=" + page
				+ "&count=" + count + "&userid=" + userid;
		String url = getUrl("GetGroupMembers", parameters, false, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupnid", groupId));
		nvps.add(new BasicNameValuePair("page", page));
		nvps.add(new BasicNameValuePair("count", count));
		nvps.add(new BasicNameValuePair("userid", userid));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				if (callback == null) {
					JSONObject error =new JSONObject();
					try {
						error.put("message", "失败");
						error.put("status", "failure");
						error.put("msg", "");
					} catch (JSONException e) {
					}
					callback = error.toString();
				}
				Log.i("dyj-EUExIM", "uexIM.cbgetGroupMemberRose  "+callback);
				jsCallbackJson("uexIM.cbgetGroupMemberRose", callback);
			}
		});
	}

	private void setGroupMessageMask(String groupId, final boolean isSetOrCancel) {
		if (TextUtils.isEmpty(groupId)) {
			errorCallback(0, 0, "error params!");
			return;
		}
		// flag=shield marks masking, as opposed to flag=notify for not-disturb. cancel=cancel
		// turns the same request into a removal.
		String parameters = "&groupname=" + groupId + "&flag=shield";
		String url = getUrl("ShieldGroupInfo", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("groupname", groupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		if (!isSetOrCancel) {
			if (TextUtils.isEmpty(IMConfig.IM_URL)) {
				url += "&cancel=cancel";
			} else {
				nvps.add(new BasicNameValuePair("cancel", "cancel"));
			}
		}
		httpRequest(url, nvps, new HttpCallBack() {
			@Override
			public void httpCallback(String callback) {
				boolean isSuccess = false;
				try {
					if (callback != null
							&& "success".equals(new JSONObject(callback)
									.optString("status"))) {
						isSuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("dyj-EUExIM", "messageMaskMgr-->: " + isSuccess);
				jsCallbackString("uexIM.cbMessageMask", isSuccess ? "1" : "0");
			}
		});
	}

	private List<String> queryGroupMessageMaskListMgr() {
		// The list is filled on the HTTP thread after this method returns, so the returned list is
		// normally still empty.
		final List<String> list = new ArrayList<String>();
		String parameters = "&flag=shield";
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				if (callback != null) {
					try {
						JSONObject resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								int length = grouplist.length();
								for (int i = 0; i < length; i++) {
									JSONObject groupObject = grouplist
											.getJSONObject(i);
									String groupId = groupObject
											.getString("group");
									// Server groups are full jids; only the part before "@" is
									// kept, so "g1@x" becomes "g1".
									list.add(groupId.split("@")[0]);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String callbackStr;
				if (list.size() > 0) {
					JSONArray array = JsonUtil.combineMasKListJson(list);
					JSONObject json = new JSONObject();
					try {
						json.put("maskList", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackStr = json.toString();
				} else {
					// An empty or failed query gives a fixed text. It goes out as a plain string
					// and, JSON-quoted, to the Json variant, because jsCallbackJson would splice
					// the text in raw.
					callbackStr = "没有屏蔽信息或查询失败";
				}
				Log.i("EUExIM", "queryMessageMaskListMgr-->:" + callbackStr);
				if (list.size() > 0) {
					jsCallbackJson("uexIM.cbQueryGroupMaskList", callbackStr);
				} else {
					jsCallbackString("uexIM.cbQueryGroupMaskList", callbackStr);
					jsCallbackJsonObject("uexIM.cbQueryGroupMaskListJson", JSONObject.quote(callbackStr));
				}
			}
		});

		return list;
	}

	private boolean setGroupMessageNotDisturb(String groupId,
			final boolean isSetOrCancel) {
		if (TextUtils.isEmpty(groupId)) {
			errorCallback(0, 0, "error params!");
		} else {
			// Same request shape as setGroupMessageMask, but with flag=notify.
			String parameters = "&groupname=" + groupId + "&flag=notify";
			String url = getUrl("ShieldGroupInfo", parameters, true, mmContext);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("flag", "notify"));
			nvps.add(new BasicNameValuePair("node", USER_ID));
			nvps.add(new BasicNameValuePair("groupname", groupId));
			if (!isSetOrCancel) {
				if (TextUtils.isEmpty(IMConfig.IM_URL)) {
					url += "&cancel=cancel";
				} else {
					nvps.add(new BasicNameValuePair("cancel", "cancel"));
				}
			}
			httpRequest(url, nvps, new HttpCallBack() {
				@Override
				public void httpCallback(String callback) {
					boolean isSuccess = false;
					try {
						if (callback != null
								&& "success".equals(new JSONObject(callback)
										.optString("status"))) {
							isSuccess = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("dyj-EUExIM", "setGroupMessageNotDistrubMgr-->: "
							+ callback);
					jsCallbackString("uexIM.cbgroupTrouble",
							isSuccess ? "1" : "0");
					// A successful change refreshes the service's not-disturb list without a page
					// callback.
					if (isSuccess) {
						queryGroupMessageNotDisturbList(false);
					}
				}
			});
		}
		// The return value is always false and says nothing about the request, which finishes
		// later.
		return false;
	}

	private void queryGroupMessageNotDisturbList(final boolean needCallback) {
		String parameters = "&flag=notify";
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "notify"));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				List<String> list = new ArrayList<String>();
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								int length = grouplist.length();
								for (int i = 0; i < length; i++) {
									JSONObject groupObject = grouplist
											.getJSONObject(i);
									String groupId = groupObject
											.getString("group");
									list.add(groupId.split("@")[0]);

								}
							}
						}
						// The parsed list replaces the service's not-disturb rooms. This call is
						// inside the try, so an exception here only prints a trace.
						chatService.setNotDisturbRoomList(list);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String callbackStr;
				if (list.size() > 0) {
					JSONArray array = JsonUtil.combineMasKListJson(list);
					JSONObject json = new JSONObject();
					try {
						json.put("troubleList", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackStr = json.toString();
				} else {
					callbackStr = "没有屏蔽信息或查询失败";
				}
				Log.i("dyj-EUExIM", "queryGroupMessageNotDisturbList--> "
						+ needCallback + " :" + callbackStr);
				// needCallback is false for the silent refreshes after connect, login and a
				// change.
				if (needCallback) {
					if (list.size() > 0) {
						jsCallbackJson("uexIM.cbQueryGroupTroubleList", callbackStr);
					} else {
						jsCallbackString("uexIM.cbQueryGroupTroubleList", callbackStr);
						jsCallbackJsonObject("uexIM.cbQueryGroupTroubleListJson", JSONObject.quote(callbackStr));
					}
				}
			}
		});
	}

	public void isGroupTrouble(String[] params) {
		Log.i("EUExIM", "isGroupTrouble");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String imGroupId = null;
		try {
			json = new JSONObject(jsonData);
			imGroupId = json.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&flag=notify&group=" + imGroupId;
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "notify"));
		nvps.add(new BasicNameValuePair("group", imGroupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {
			@Override
			public void httpCallback(String callback) {
				Log.i("dyj-EUExIM", "cbisGroupTrouble ==> "+callback);
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								// Only the first grouplist entry is read. flag "exist" maps to
								// "1", anything else to "0".
								JSONObject firstGroup = grouplist
										.getJSONObject(0);
								String flag = firstGroup.getString("flag");
								if ("exist".equals(flag)) {
									callback = "1";
								} else {
									callback = "0";
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A failed request leaves callback null, so the page gets the text 'null'. A
				// non-success status sends the raw response.
				jsCallbackString("uexIM.cbisGroupTrouble", callback);
			}
		});
	}

	public void isGroupMask(String[] params) {
		Log.i("dyj-EUExIM", "isGroupMask " + callback);
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String imGroupId = null;
		try {
			json = new JSONObject(jsonData);
			imGroupId = json.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&flag=shield&group=" + imGroupId;
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("group", imGroupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				Log.i("dyj-EUExIM", "cbisGroupMessageMask " + callback);
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								JSONObject firstGroup = grouplist
										.getJSONObject(0);

								// Same first-entry rule as isGroupTrouble, applied to the shield
								// flag.
								String flag = firstGroup.getString("flag");
								if ("exist".equals(flag)) {
									callback = "1";
								} else {
									callback = "0";
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Answers under uexIM.cbisGroupMessageMask, not under cbisGroupMask.
				jsCallbackString("uexIM.cbisGroupMessageMask", callback);
			}
		});
	}

	public void changeGroupNameByall(String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String groupId = null;
		String newGroupName = null;
		String roomId = null;
		try {
			json = new JSONObject(jsonData);
			groupId = json.getString("groupid");
			// roomName wins over groupName for the new name. roomIdentifier is optional and only
			// used for the local update and the room notice.
			if (json.has("roomName")) {
				newGroupName = json.optString("roomName");
			} else {
				newGroupName = json.optString("groupName");
			}
			roomId = json.optString("roomIdentifier");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&groupid=" + groupId + "&groupname="
				+ newGroupName;
		// groupid is the server's group id, and roomIdentifier is the chat room id.
		String url = getUrl("ModifyGroupName", parameters, false, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupid", groupId));
		nvps.add(new BasicNameValuePair("groupname", newGroupName));
		final String roomIdF = roomId;
		final String roomNameFinal = newGroupName;
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				try {
					if (callback != null
							&& "success".equals(new JSONObject(callback)
									.optString("status"))) {
						// callback is reused as a flag: set to "1" on success and compared at the
						// end.
						callback = "1";
                        try{
                            final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext.getApplicationContext(), roomIdF);
                            ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext.getApplicationContext());
                            chatGroupDao.updateMessageRoomName(roomIdF, roomNameFinal);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    groupMsgDao.updateRoomName(roomNameFinal);
                                }
                            }).start();
                        }catch (Exception ex){}
                        // Other room members are notified only when roomIdentifier was given and
                        // the service is online.
                        if(!TextUtils.isEmpty(roomIdF) && chatService != null && ChatService.isOnLine()){
				           chatService.changeGroupRoomNameByAllNotifySend(roomIdF, roomNameFinal);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("dyj-EUExIM", "changeGroupNameallMsg->"+"1".equals(callback));
				// "0" on success and "1" otherwise, the errorCode convention, under the same name
				// changeGroupNameMsg uses.
				jsCallbackString("uexIM.cbchangeGroupName", (("1".equals(callback)) ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL) + "");
			}
		});

	}

	public void publishNotice(String[] params) {
		Log.i("EUExIM", "publishNotice");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "publishNotice error params!");
			return;
		}
		String jsonData = params[0];
		String subject = null;
		String body = null;
		String roomIdentifier = null;
		String user = null;
		String status = null;
		try {
			JSONObject json = new JSONObject(jsonData);
			// All five keys are required.
			subject = json.getString("subject");
			body = json.getString("body");
			roomIdentifier = json.getString("roomIdentifier");
			user = json.getString("user");
			status = json.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters =  "&subject=" + subject + "&body=" + body
				+ "&chatGroupId=" + roomIdentifier + "&user=" + user
				+ "&status=" + status;
		String url = getUrl("baas/4.0/notice", parameters, false, mmContext);
		// The request target is IMConfig.HTTP_IP plus "/baas/4.0/notice". The five values travel
		// as a JSON body, not as query parameters.
		url =  IMConfig.HTTP_IP + "/baas/4.0/notice";
		final String urlRequest = url;
		final JSONObject jsonParams= new JSONObject();
		try {
			jsonParams.put("subject", subject);	
			jsonParams.put("body", body);	
			jsonParams.put("chatGroupId", roomIdentifier);	
			jsonParams.put("user", user);	
			jsonParams.put("status", status);	
		} catch (Exception e) {
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code =0;
				String callback = null;
				try {
					// Uses its own thread and a POST rather than httpRequest, which would send a
					// URL containing "notice" as a GET.
					initHttpCertificateStatus(mmContext, mWidgetData.m_appId);
					HttpClient getClient = HttpClientUtility.getNewHttpClient(mmContext, urlRequest);
					HttpPost post = new HttpPost(urlRequest);
					// appverify is computed per request from the widget data and the current time,
					// and x-mas-app-id carries the app id.
					post.setHeader("appverify",DownloaderMgr.getAppVerifyValue(mWidgetData, System.currentTimeMillis()));
					post.setHeader("x-mas-app-id", mWidgetData.m_appId);
					StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
					post.setEntity(entity);
					HttpResponse response = getClient.execute(post);
					int responseCode = response.getStatusLine().getStatusCode();
					// On 200 the result is logged and passed to JS before the method returns.
					if (responseCode == 200) {
						Log.i("EUExIM", "请求服务器端成功 " + responseCode);
						InputStream inStream = response.getEntity()
								.getContent();
						String httpResult = InputStreamUtils
								.InputStreamTOString(inStream, "UTF-8");
						inStream.close();
						Log.i("uexIM", "url: " + urlRequest + "\nHttp result: "
								+ httpResult);
						jsCallbackJsonObject("uexIM.cbPublishNoticeJson", httpResult);
						return;
					}
					Log.i("EUExIM", "请求服务器端失败 " + responseCode);
					String errorContent = EntityUtils.toString(response.getEntity());
					Log.i("EUExIM", "url: " + urlRequest + "\nRequest fail: "
							+ errorContent);
				} catch (Exception e) {
				}
				// code is never changed from 0, so every non-200 response or exception ends with
				// the error object.
				if (code == 0) {
					JSONObject json = new JSONObject();
					try {
						json.put("status", "error");
						json.put("msg", "请求失败");
						callback = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("dyj-EUExIM", "publishNotice->"+callback);
				jsCallbackJsonObject("uexIM.cbPublishNoticeJson", callback);
			}
		}).start();

	}

	/**
	 * Requires rows, page and roomIdentifier. The room's notices are asked for under its identifier.
	 */
	public void getNotice(String[] params) {
		Log.i("EUExIM", "getNotice");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "getNotice error params!");
			return;
		}
		String jsonData = params[0];
		String rows = null;
		String page = null;
		String roomIdentifier = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			rows = jsonObject.getString("rows");
			page = jsonObject.getString("page");
			roomIdentifier = jsonObject.getString("roomIdentifier");
		} catch (Exception e) {
			e.printStackTrace();
			errorCallback(0, 0, "getNotice error params!");
			return;
		}
		String parameters = "&rows=" + rows + "&page=" + page ;
		String url = getUrl("baas/4.0/notice/" + roomIdentifier, parameters,
				false, mmContext);
		url = url.replace("http://192.168.1.142:8001/wowImAgent/im", "https://192.168.4.59:18443");
		// The URL actually used is IMConfig.HTTP_IP plus the room path, with rows and page as a
		// query. It contains "notice", so httpRequest sends it as a GET.
		url = IMConfig.HTTP_IP + "/baas/4.0/notice/" + roomIdentifier + "?rows=" + rows + "&page=" + page;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("rows", rows));
		nvps.add(new BasicNameValuePair("page", page));

		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				if (callback == null) {
					JSONObject json = new JSONObject();
					try {
						json.put("status", "error");
						json.put("msg", "请求失败");
						callback = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("dyj-EUExIM", "getNotice->"+callback);
				jsCallbackJsonObject("uexIM.cbGetNoticeJson", callback);
			}
		});

	}

	// 获取用户角色
	public void getUserPrivilege(String[] params) {
		Log.i("EUExIM", "getUserPrivilege");
		getUserPrivilegeMsg(true);
	}


    /**
     * 获取用户权限，并缓存当前权限
     *
     * @param needCallback 是否要执行UI回调
     */
    private void getUserPrivilegeMsg(final boolean needCallback) {
        if (TextUtils.isEmpty(USER_ID)) {
            ChaterInfoDao chaterInfoDao = new ChaterInfoDao(mmContext);
            ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
            if (chaterInfo != null) {
                USER_ID = chaterInfo.getImid();
            }
        }
        String domain = "baas/4.0/privilege/" + USER_ID;
        // 结果未被使用，但 getUrl 会初始化 HTTP_IP 与 APPIDANDKEY
        getUrl(domain, "", false, mmContext).replace("http://192.168.1.142:8001/wowImAgent/im", "https://192.168.4.59:18443");
        // The URL contains "privilege", so httpRequest sends it as a GET without the form
        // parameters.
        String testUrl = IMConfig.HTTP_IP + "/" + "baas/4.0/privilege/" + USER_ID;

        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

        httpRequest(testUrl, paramsList, new HttpCallBack() {
            @Override
            public void httpCallback(String result) {
                if (result != null) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // 服务器基本状态的判断
                        if ("success".equals(resultJson.optString("status"))) {
                            String msgResult = resultJson.getString("msg");
                            // A msg of two characters or fewer, such as "{}", is ignored, and the
                            // cached privileges stay as they were.
                            if (msgResult.length() > 2) {
                                PrivilegeManager privilegeManager = PrivilegeManager.getIntance(mmContext);
                                privilegeManager.savePrivilegeMessage(msgResult);
                                privilegeManager.combineMessageJson(msgResult);
                                // Losing the login privilege while online logs out. This call runs
                                // on the HTTP thread.
                                if (!privilegeManager.isEnableLogin() && chatService != null
                                        && ChatService.isOnLine()) {
                                    // 执行登出操作
                                    logoutMsg();
                                }
                                if (!privilegeManager.isEnableSaveMessage()) {
                                    ChatUserDao chatUserDao = new ChatUserDao(mmContext);
                                    List<ChatUser> chatUserList = chatUserDao.getChatUserList();
                                    int chatUserListSize = chatUserList.size();
                                    // When saving messages is not allowed, each chat's marked
                                    // messages are deleted. Chats with no unread messages are
                                    // removed from the list, and pinned ones are marked pinned
                                    // again.
                                    for (int i = 0; i < chatUserListSize; i++) {
                                        ChatUser chatUser = chatUserList.get(i);
                                        String chatUserImId = chatUser.getImID();
                                        boolean isDeleteGroupChatMsg = false;
                                        // messageType 1 selects the group message table; any other
                                        // value selects the private one.
                                        if (chatUser.getMessageType() == 1) {
                                            isDeleteGroupChatMsg = true;
                                        }
                                        // 如果是群消息
                                        if (isDeleteGroupChatMsg) {
                                            GroupMsgDao groupMsgDao = new GroupMsgDao(
                                                    mmContext, chatUserImId);
                                            groupMsgDao
                                                    .deleteAllMarkMessage();
                                        } else {
                                            // 点对点消息
                                            ChatMsgDao chatMsgDao = new ChatMsgDao(
                                                    mmContext, chatUserImId);
                                            chatMsgDao.deleteAllMarkMessage();
                                        }
                                        // 没有未读消息直接把Chatuser删除
                                        if (chatUser.getUnReadCount() == 0) {
                                            chatUserDao.deleteChatUserByImID(chatUserImId);
                                        }
                                        if (chatUser.getMsgTop() == 1) {
                                            chatUserDao.updateMessageTop(chatUserImId, true);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("msg", "请求失败");
                        result = json.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Log.i("dyj-EUExIM", "getUserJurisdiction->" + result);
                if (needCallback) {
                    jsCallbackJsonObject("uexIM.cbGetUserPrivilegeJson", result);
                }
            }
        });
    }

    /**
     * 得到服务器地址
     *
     * @param domain 域名接口名称
     * @return url
     */
    public static String getUrl(String domain, String param, boolean isNeedUserId, Context context) {
        // USER_ID is filled from storage only for requests that carry a node.
        if (isNeedUserId && TextUtils.isEmpty(USER_ID)) {
            ChaterInfoDao chaterInfoDao = new ChaterInfoDao(context);
            ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
            if (chaterInfo != null) {
                USER_ID = chaterInfo.getImid();
            }
        }
        if (HTTP_IP.endsWith("http://")) {
            HTTP_IP = IMConfig.HTTP_IP;
        }
        if (APPIDANDKEY.endsWith("=")) {
            APPIDANDKEY = APPIDANDKEY + IMConfig.SERVER_NAME;
        }
        // tenantID is always appended to param, even when IM_TENANT_ID is empty.
        param = param + "&" + "tenantID" + "=" + IMConfig.IM_TENANT_ID;
        String url;
        // With IM_URL set, param is dropped and the URL is IM_URL + "/im/" + domain, because
        // httpRequest sends the parameters as a form. Without it, a group-list call gives HTTP_IP
        // + "/wowImAgent/im/GetGroupList?appidandkey=srv&page=1&count=20&tenantID=t&node=u1".
        if (!TextUtils.isEmpty(IMConfig.IM_URL)) {
            url = IMConfig.IM_URL + "/im/" + domain;
        } else {
            url = HTTP_IP + "/wowImAgent/im/" + domain + "?" + APPIDANDKEY + param;
            if (isNeedUserId) {
                url = url + "&node=" + USER_ID;
            }
        }


        return url;
    }

    /**
     * Receives the response body, or null when the request failed.
     * The code here treats a null argument as a failed request, and anything else as the response
     * body.
     */
    public interface HttpCallBack {
        void httpCallback(String result);
    }

    /**
     * 申请httpclient
     *
     * @param url   要访问的地址
     * @param value 参数
     */
    public void httpRequest(final String url, final List<NameValuePair> value, final HttpCallBack call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("uexIM", "url: " + url);
                    // Sends a form POST when IM_URL is set and the URL is not a privilege or
                    // notice URL; otherwise a plain GET on the URL.
                    if ((!TextUtils.isEmpty(IMConfig.IM_URL)) && !url.contains("privilege") && !url.contains
                            ("notice")) {
                        initHttpCertificateStatus(mContext,mWidgetData.m_appId);
                        HttpClient httpClient = HttpClientUtility.getNewHttpClient(
                                mContext, url);
                        HttpPost get = new HttpPost(url);
                        get.setHeader("appverify", DownloaderMgr.getAppVerifyValue(mWidgetData, System.currentTimeMillis()));
                        get.setHeader("x-mas-app-id", mWidgetData.m_appId);
                        BasicNameValuePair bnv1 = new BasicNameValuePair("appidandkey", IMConfig.SERVER_NAME);
                        // The caller's list is extended in place with appidandkey, appId,
                        // softToken and tenantID.
                        value.add(bnv1);
                        BasicNameValuePair bnv2 = new BasicNameValuePair("appId", mWidgetData.m_appId);
                        value.add(bnv2);
                        String softToken = IMUtility.getSoftToken(mContext);
                        BasicNameValuePair bnv3 = new BasicNameValuePair("softToken", softToken);
                        value.add(bnv3);
                        BasicNameValuePair tenantId = new BasicNameValuePair("tenantID", IMConfig.IM_TENANT_ID);
                        value.add(tenantId);
                        get.setEntity(new UrlEncodedFormEntity(value, "UTF-8"));
                        HttpResponse response = httpClient.execute(get);
                        int code = response.getStatusLine().getStatusCode();
                        // On 200 the body is passed to the callback on this thread. Any other
                        // status or an exception ends with httpCallback(null).
                        if (code == 200) {
                            // 服务器端响应成功
                            Log.i("EUExIM", "请求服务器端成功 " + code);
                            HttpEntity entity = response.getEntity();
                            InputStream inputStream = entity.getContent();
                            String result = InputStreamUtils.InputStreamTOString(inputStream, "UTF-8");
                            inputStream.close();
                            Log.i("uexIM", "url: " + url + "\n" + "http result: "
                                    + result);
                            call.httpCallback(result);
                            return;
                        } else {
                            // 服务器端请求失败,进行相应的处理
                            Log.i("EUExIM", "请求服务器端失败 " + code);
                            HttpEntity entity = response.getEntity();
                            String result = EntityUtils.toString(entity);
                            Log.i("EUExIM", "url: " + url + "\n" + "request fail: "
                                    + result);
                        }
                    } else {
                        // 解决转码问题
                        String urls = URLDecoder.decode(url, "UTF-8").replaceAll("\"", "%22").replaceAll("\\{", "%7B").
                                replaceAll("\\}", "%7D").replaceAll("\\[", "%5B").replaceAll("\\]", "%5D").replaceAll(" ", "%20");
                        HttpGet httpGet = new HttpGet(urls);
                        httpGet.setHeader("appverify", DownloaderMgr.getAppVerifyValue(mWidgetData, System
                                .currentTimeMillis()));
                        httpGet.setHeader("x-mas-app-id", mWidgetData.m_appId);
                        // The GET path uses a plain DefaultHttpClient, without the certificate
                        // setup.
                        HttpClient client = new DefaultHttpClient();
                        HttpResponse response = client.execute(httpGet);
                        int code = response.getStatusLine().getStatusCode();
                        if (code == 200) {
                            String result = EntityUtils.toString(response.getEntity());
                            Log.i("uexIM", "url: " + url + "\n" + "http result: "
                                    + result);
                            call.httpCallback(result);
                            return;
                        }
                    }
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every path that does not return after a successful callback ends here with null.
                call.httpCallback(null);
            }
        }, "uexIM_HTTP").start();
    }

    /**
     * 多媒体文件Downloader
     *
     * @param params 参数
     */
    public void downloaderChatMgr(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("djf-EUExIM", "downloaderChatMgr-param = " + params[0]);
            Message msg = new Message();
            msg.what = MSG_WHAT_CHAT_DOWNLOADER;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void downloaderGroupMgr(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("djf-EUExIM", "downloaderGroupMgr-param = " + params[0]);
            Message msg = new Message();
            msg.what = MSG_WHAT_GROUP_DOWNLOADER;
            msg.obj = this;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    /**
     * chat message download
     *
     * @param params params[0] imId msgId
     */
    public void downloaderChatMgrMsg(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("dyj-EUExIM", "downloaderChatMgr-param = " + params[0]);
            String imId = null;
            String msgId = null;
            try {
                JSONObject jsto = new JSONObject(params[0]);
                // imId and msgId are both required.
                imId = jsto.getString("imId");
                msgId = jsto.getString("msgId");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            final ChatMsgDao chatMsgDao = new ChatMsgDao(mmContext, imId);
            final ChatMsg chatMsg = chatMsgDao.getChatMsgById(msgId);
            if (chatMsg == null) {
                errorCallback(0, 0, "downloaderChatMgrMsg : message not find!");
                return;
            }

            final int msgType = chatMsg.getType();
            final String localPath = chatMsg.getFileLocalPath(chatFileManager.getChatPath());
            final String thumbnailPath = chatFileManager.createThumbnailPicFile(chatMsg.getContent()).getAbsolutePath();
            final String senderId = imId;
            // File status 2 with the file present counts as downloaded and is reported at once
            // with percent 100.
            if (2 == chatMsg.getFileStatus() && new File(localPath).exists()) { // 下载成功
                // Types 2 and 4 have a thumbnail. When it is missing, it is created on a new
                // thread before the report.
                if (msgType == 2 || (msgType == 4)) {
                    if (new File(thumbnailPath).exists()) {
                        cbOnDownLoadingStatus(
                                2,
                                chatMsg.getMsgId(), 100, senderId,
                                "100", localPath, thumbnailPath, chatMsg.getType());
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 创建图片缩略图
                                IMUtility.savePictureThumbnail(100, localPath, thumbnailPath);
                                cbOnDownLoadingStatus(
                                        2,
                                        chatMsg.getMsgId(), 100, senderId,
                                        "100", localPath, thumbnailPath, chatMsg.getType());
                            }
                        }).start();
                    }

                } else {
                    cbOnDownLoadingStatus(2,
                            chatMsg.getMsgId(), 100, senderId, "100", localPath, "",
                            chatMsg.getType());
                }
            } else {
                // Marked as state 1 before the download starts. Every later status from
                // DownloaderMgr is also stored.
                chatMsgDao
                        .updateChatMsgFileStateById(msgId, 1);
                DownloaderMgr downloaderMgr = new DownloaderMgr(mContext, mBrwView,
                        new DownLoadStatusCallback() {
                            @Override
                            public void onDownLoadStatus(int status, String msgId,
                                                         int progress, String senderId,
                                                         String fileSize) {
                                String filePath = "";
                                if (chatMsg.getType() == 2 || (chatMsg.getType() == 4)) {
                                    filePath = thumbnailPath;
                                }
                                cbOnDownLoadingStatus(status, msgId, progress,
                                        senderId, fileSize, localPath, filePath, chatMsg.getType());
                                chatMsgDao.updateChatMsgFileStateById(msgId, status);
                            }
                        });
                String url = chatMsg.getServerUrl();
                if (url.contains("imweb/FileDownloadWeb")) {
                    // For a URL containing "imweb/FileDownloadWeb", only the text after
                    // "filename=" is kept and then treated as a bare name.
                    url = url.substring(url.indexOf("filename=") + 9);
                }
                // A bare name gets the download endpoint: "abc.jpg" becomes HTTP_IP +
                // "/wowImAgent/im/FileDownload?filename=abc.jpg", or IM_URL +
                // "/im/FileDownload?filename=abc.jpg" when IM_URL is set.
                if (!url.startsWith("http")) {
                    if (HTTP_IP.endsWith("http://")) {
                        HTTP_IP = IMConfig.HTTP_IP;
                    }
                    if (TextUtils.isEmpty(IMConfig.IM_URL)) {
                        url = HTTP_IP + "/wowImAgent"
                                + "/im/FileDownload?filename=" + url;
                    } else {
                        url = IMConfig.IM_URL + "/im/FileDownload?filename=" + url;
                    }
                }
                downloaderMgr.download(msgId, url, localPath, "0", imId, msgType);
            }


        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    /**
     * group message download
     *
     * @param params params[0] groupname msgId
     */
    public void downloaderGroupMgrMsg(String[] params) {
        if (params != null && params.length >= 1) {
            Log.i("dyj-EUExIM", "downloaderGroupMgr-param = " + params[0]);
            String imGroupId = null;
            String msgId = null;
            try {
                JSONObject jsto = new JSONObject(params[0]);
                imGroupId = jsto.getString("groupName");
                msgId = jsto.getString("msgId");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext, imGroupId);
            final GroupMsg chatMsg = groupMsgDao.getGroupMsgById(msgId);

            if (chatMsg == null) {
                errorCallback(0, 0, "downloaderGroupMgrMsg : message not find!");
                return;
            }


            final int msgType = chatMsg.getType();
            final String localPath = chatMsg.getFileLocalPath(chatFileManager.getChatPath());
            final String thumbnailPath = chatFileManager.createThumbnailPicFile(chatMsg.getContent()).getAbsolutePath();
            // Same downloaded check as the private path, but the sender stored on the message is
            // reported as id.
            if (2 == chatMsg.getFileStatus() && new File(localPath).exists()) { // 下载成功
                if (msgType == 2 || (msgType == 4)) {
                    if (new File(thumbnailPath).exists()) {
                        cbOnDownLoadingStatus(
                                2,
                                chatMsg.getMsgId(), 100, chatMsg.getSender(),
                                "100", localPath, thumbnailPath, chatMsg.getType());
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 创建图片缩略图
                                IMUtility.savePictureThumbnail(100, localPath,
                                        thumbnailPath);
                                cbOnDownLoadingStatus(
                                        2,
                                        chatMsg.getMsgId(), 100,
                                        chatMsg.getSender(), "100", localPath,
                                        thumbnailPath, chatMsg.getType());
                            }
                        }).start();
                    }

                } else {
                    cbOnDownLoadingStatus(2,
                            chatMsg.getMsgId(), 100, chatMsg.getSender(), "100", localPath, "",
                            chatMsg.getType());
                }
            } else {
                // The group message's file state is marked 1 before downloading, and each status
                // is persisted.
                groupMsgDao
                        .updateGroupMsgFileStateById(msgId, 1);
                DownloaderMgr downloaderMgr = new DownloaderMgr(mContext, mBrwView,
                        new DownLoadStatusCallback() {
                            @Override
                            public void onDownLoadStatus(int status, String msgId,
                                                         int progress, String senderId,
                                                         String fileSize) {
                                String filePath = "";
                                if (chatMsg.getType() == 2 || (chatMsg.getType() == 4)) {
                                    filePath = thumbnailPath;
                                }
                                cbOnDownLoadingStatus(status, msgId, progress,
                                        senderId, fileSize, localPath, filePath, chatMsg.getType());
                                groupMsgDao.updateGroupMsgFileStateById(msgId, status);
                            }
                        });
                // Same URL rewriting as the private download path.
                String url = chatMsg.getServerUrl();
                if (url.contains("imweb/FileDownloadWeb")) {
                    url = url.substring(url.indexOf("filename=") + 9);
                }
                if (!url.startsWith("http")) {
                    if (HTTP_IP.endsWith("http://")) {
                        HTTP_IP = IMConfig.HTTP_IP;
                    }
                    if (TextUtils.isEmpty(IMConfig.IM_URL)) {
                        url = HTTP_IP + "/wowImAgent"
                                + "/im/FileDownload?filename=" + url;
                    } else {
                        url = IMConfig.IM_URL + "/im/FileDownload?filename=" + url;
                    }
                }

                // The room id is passed where the private path passes the partner's imId.
                downloaderMgr.download(msgId, url, localPath, "0", imGroupId, msgType);
            }

        } else {
            errorCallback(0, 0, "error params!");
        }
    }


    public interface DownLoadStatusCallback {
        void onDownLoadStatus(int status, String msgId, int progress,
                              String senderId, String fileSize);
    }



    private void initHttpCertificateStatus(Context context, String appid) {
        // Runs the status check and certificate setup only on this instance's first call.
        if (!isInitialedHttpClient) {
            checkAppStatus(context, appid);
            if (isCertificate) {
                String cPath = "";
                if (isUpdateWidget) {
                    // An updated widget reads clientCertificate.p12 from the app's files
                    // directory; otherwise it is read from the packaged assets.
                    cPath = context.getFilesDir().getPath() + "/" + "widget" + "/" + "wgtRes" + "/" + "clientCertificate.p12";
                } else {
                    cPath = "file" + ":///" + "android_asset" + "/" + "widget" + "/" + "wgtRes" + "/" + "clientCertificate.p12";
                }
                // The password comes from EUtil, keyed by the app id.
                String cPsw = EUtil.getCertificatePsw(context, appid);
                HttpClientUtility.setCertificate(isCertificate, cPsw, cPath);
            } else {
                HttpClientUtility.setCertificate(isCertificate, null, null);
            }
            isInitialedHttpClient = true;
        }
    }

    private void checkAppStatus(Context inActivity, String appid) {
        try {
            // The hex resource string is turned into bytes, decrypted with RC4 using the app id as
            // key, and split on commas.
            String appstatus = ResoureFinder.getInstance().getString(inActivity, "appstatus");
            byte[] AppstatusToByte = HexStringToBinary(appstatus);
            String decryptAppStatus = new String(RC4Encryption.os_decrypt(AppstatusToByte, AppstatusToByte.length, appid));
            String[] appstatuss = decryptAppStatus.split(",");
            if (appstatuss != null && appstatuss.length != 0) {
                // A "1" in the ninth field turns on the certificate, and a "1" in the tenth turns
                // on the updated-widget flag. Any exception, such as a missing resource or too few
                // fields, leaves both flags as they were.
                if ("1".equals(appstatuss[8])) {
                    isCertificate = true;
                }
                if ("1".equals(appstatuss[9])) {
                    isUpdateWidget = true;
                }
                "1".equals(appstatuss[10]);
            }
        } catch (Exception e) {
        }
    }

    public static byte[] HexStringToBinary(String hexstring) {
        // Two characters make one byte, high nibble first: "1A" gives 1<<4 | 10 = 26. An odd final
        // character is dropped by the length division.
        byte[] bts = new byte[hexstring.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = (byte) (((byte) hexStr.indexOf(hexstring.charAt(2 * i))) << 4 | (byte) hexStr.indexOf(hexstring
                    .charAt(2 * i + 1)));
        }
        return bts;
    }

}
