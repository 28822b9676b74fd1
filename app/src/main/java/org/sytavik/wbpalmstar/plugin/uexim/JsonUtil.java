/*
 * Converts between the plugin's chat message beans, Smack roster and room data, and the JSON
 * strings and arrays exchanged with the JavaScript side and with other clients. Outgoing rich
 * messages are written as a fixed prefix followed by a JSON object, and the parse methods strip
 * that prefix and map the numeric type back into bean fields. The list builders turn each bean
 * into a key map using the shared key constants. They read unread counts from the DAOs and check
 * the local file system and UploaderMgr.UpLoadList to correct download and send status. All
 * methods are static, and the class's own fields are constants only.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.muc.Affiliate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;

/**
 * Json方法
 *
 */
public class JsonUtil {

	private static final String TAG = "JsonUtil";

	/**
	 * Key names used in JSON maps and objects; several constants hold the same string (for example
	 * "msgId", "content", "name", "timestamp"), so values written under different constants land
	 * on the same key.
	 */
	public static final String JK_RESULT = "result";
	public static final String JK_XMPP_SERVER_HOST = "XMPPServer";
	public static final String JK_HTTP_SERVER_HOST = "HTTPServer";
	public static final String JK_TENANT_ID = "tenantID";
	protected static final String JK_MEMBER = "member";
	public static final String JK_DESCRIPTION = "description";

	public static final String JK_KICKNAME = "kickName";

	// 登录
	public static final String JK_IM_NAME = "imName";
	public static final String JK_PORT = "port";
	public static final String JK_IP = "ip";
	public static final String JK_IMPWD = "imPassword";

	// 错误信息返回参数
	public static final String ERRORCODE = "errorCode";

	// cb_onMsgReceive字段
	public static final String JK_CHAT_LIST_ISSEND = "isSend";
	public static final String JK_CHAT_LIST_TIMESTAMP = "timestamp";
	public static final String JK_CHAT_LIST_MSGID = "msgId";
	public static final String JK_CHAT_LIST_FILELOCALPATH = "resPath";
	public static final String JK_CHAT_LIST_CONTENT = "content";
	public static final String JK_CHAT_LIST_SENDSTATUS = "sendStatus";
	public static final String JK_CHAT_LIST_LONGITUDE = "longitude";
	public static final String JK_CHAT_LIST_LATITUDE = "latitude";
	public static final String JK_CHAT_LIST_VOICETIME = "voiceTime";
	public static final String JK_CHAT_LIST_MSGRECVER = "msgRecver";
	public static final String JK_CHAT_LIST_VOICESTATUS = "voiceStatus";
	public static final String JK_CHAT_LIST_MSGTYPE = "msgType";
	public static final String JK_CHAT_LIST_FILEURL = "fileUrl";
	public static final String JK_CHAT_LIST_FILESTATUS = "dlstatus";
	public static final String JK_CHAT_LIST_GROUPID = "groupID";

	public static final String JK_CHAT_LIST_MSGSTATUS = "msgStatus";
	public static final String JK_CHAT_LIST_MSGSENDER = "msgSender";
	public static final String JK_CHAT_LIST_MSGFROM = "msgFrom";
	public static final String JK_CHAT_LIST_MSGTO = "msgTo";

	// sendMsg -> 发送消息时参数
	public static final String JK_MSGID = "msgId";
	public static final String JK_MSGTYPE = "msgType";
	public static final String JK_MSGSENDER = "msgSender";
	public static final String JK_CONTENT = "content";
	public static final String JK_IMID = "imId";
	public static final String JK_IMNICKNAME = "imId";
	public static final String JK_FILENAME = "fileName";
	public static final String JK_FILEURL = "fileUrl";
	public static final String JK_FILEDATA = "fileData";
	public static final String JK_VOICETIME = "voiceTime";
	public static final String JK_LONGITUDE = "longitude";
	public static final String JK_LATITUDE = "latitude";
	public static final String JK_FILE_EXTRAINFO = "extraInfo";

	public static final String JK_STARTTIME = "startTime";
	public static final String JK_DURATION = "duration";
	public static final String JK_IMAGEURL = "imageUrl";
	public static final String JK_VOICEURL = "voiceUrl";
	public static final String JK_FILELOCALPATH = "resPath";
	public static final String JK_THUMBNAILPATH = "thumbnailPath";

	// ***** 创建／加入／离开 群组参数
	public static final String JK_GROUP_ID = "groupid";
	public static final String JK_GROUP_NAME = "name";
	public static final String JK_GROUP_LIST = "groupList";
	public static final String JK_DATALIST = "dataList";
	public static final String JK_DATALIST_MASK = "maskList";
	public static final String JK_DATALIST_NO_NOT_DISTURB = "troubleList";
	public static final String JK_GROUP_ROOMNAME_LOWER = "groupdes";
	public static final String JK_GROUP_ROOMNAME = "groupDes";
	public static final String JK_CUSTOM_SOUND = "customSound";
	public static final String JK_CUSTOM_IM_CACHEPATH = "customIMCachePath";
	public static final String JK_COMPRESSRATIO = "compressRatio";
	// 用于oncreateGroup中
	public static final String JK_GROUPNAME = "groupName";

	// 下载和上传
	public static final String JK_STATUS = "status";
	public static final String JK_STATUS_PERCENT = "percent";

	// 消息格式类型
	public static final int JV_MSG_TYPE_PHOTO = 1;
	/**
	 * Wire codes for the "type" field inside prefixed message JSON; these differ from the local
	 * GroupMsg type numbers, e.g. a photo is wire code 1 but local type 2, and the parse and
	 * create methods translate between the two.
	 */
	public static final int JV_MSG_TYPE_LOCATION = 2;
	public static final int JV_MSG_TYPE_VOICE = 3;
	public static final int JV_MSG_TYPE_BIZCARD = 4;
	public static final int JV_MSG_TYPE_FILE = 5;

	public static final String JK_CARD_NAME = "cardname";
	public static final String JK_NICKNAME = "nickname";
	public static final String JK_UID = "uid";
	public static final String JK_TYPE = "type";
	public static final String JK_VALUE = "value";
	public static final String JK_ACTOR = "actor";
	public static final String JK_TIMESTAMP = "timestamp";
	public static final String JK_NICK_NAME = "nickName";
	public static final String JK_REASON = "reason";
	public static final String JK_URL = "url";
	public static final String JK_ID = "id";
	public static final String JK_NAME = "name";
	public static final String JK_TEXT = "text";

	/**
	 * Both prefixes hold the same text, so a bizcard string also passes the group prefix test and
	 * parseReceiveGroupMsg routes it through its wire type 4 branch.
	 */
	public static final String BIZCARD_PREFIX = "(###WXXMPP###)";
	public static final String GROUP_MSG_PREFIX = "(###WXXMPP###)";

	public static final String TYPE_ONLY = "only";
	public static final String TYPE_ALL = "all";

	// 表示发送中
	public static final int SEND_STATUS_SENDING = 1;
	/**
	 * Send states compared against getSendState(); the list builders report 1 (sending) as 3
	 * (failed) when no upload is tracked for the message.
	 */
	public static final int SEND_STATUS_SEND_SUCCESS = 2;
	public static final int SEND_STATUS_SEND_FAIL = 3;
	
	// 查找Buddy
	public static final String JK_ROOM_DESCRIPTION = "roomDescription";
	public static final String JK_ROOM_IDENTIFIER = "roomIdentifier";
	public static final String JK_ROOM_NAME = "roomName";
	
	//群组
	public static final String JK_SERNAME = "serName";
	public static final String JK_INVITER = "inviter";
	public static final String JK_GROUP_TITLE = "title";
	public static final String JK_GROUP_SUBJECT = "subject";
	public static final String JK_GROUP_NOTICE_BODY = "body";
	
	// 群组列表
	public static final String JK_GROUP_CHAT_LIST_SENDER = "sender";
	public static final String JK_GROUP_CHAT_NAME = "roomName";
	public static final String JK_GROUP_CHAT_MEMBER_NAME = "name";
	
	//群组状态
	public static final String JK_GROUPSTATUS_AFFILIATION = "affiliation";
	public static final String JK_GROUPSTATUS_MEMBERID = "memberId";
	public static final String JK_GROUPSTATUS_MEMBERNICK = "memberNick";
	public static final String JK_GROUPSTATUS_MEMBERROLE = "memberRole";
	public static final String JK_GROUPSTATUS_MEMBERSTATUS = "memberStatus";
	
	// 好友列表
	public static final String JK_ROSTER_NAME = "name";
	public static final String JK_ROSTER_USER = "user";
	public static final String JK_ROSTER_TYPE = "type";
	public static final String JK_ROSTER_STATUS = "status";
	public static final String JK_ROSTER_GROUP_SIZE = "group_size";
	public static final String JK_ROSTER_SHOW = "show";
	
	// 分组返回参数
	public static final String JK_FRIEND_GROUP = "friendGroup";
	public static final String JK_FRIEND_SUBSCRIPTION = "subscription";
	
	// 最后一条消息
	public static final String JK_LAST_MSG_CHATNAME = "chatName";
	public static final String JK_LAST_MSG_IMID = "imId";
	public static final String JK_LAST_MSG_USER_TYPE = "chatType";
	public static final String JK_LAST_MSG_CON = "content";
	public static final String JK_LAST_MSG_TIME = "timestamp";
	public static final String JK_LAST_MSG_CON_TYPE = "msgType";
	public static final String JK_LAST_MSG_UNREAD_COUNT = "unreadCount";
	public static final String JK_LAST_MSG_STATUS = "msgStatus";
	public static final String JK_LAST_MSG_ISTOP = "msgTop";
	public static final String JK_LAST_MSG_MESSAGE = "message";
	public static final String JK_LAST_MSG_ROOMNAME = "groupDes";
	
	protected static final String JK_OWNER = "owner";
    protected static final String JK_PARTICIPANT = "participant";
	public static final String JK_COUNT = "msgCount";
    // 群成员角色
    public static final String JK_GROUP_OCCUPANT_ROLE = "role";
    public static final String JK_GROUP_OCCUPANT_AFFILIATION = "roles";
    
    //下载文件大小
    public static final String JK_DOWNLOAD_FILESIZE = "fileSize";
	public static final String JK_UNREADCOUNT = "unreadCount";
    
	// 生成JSON格式的名片消息
	public static String createBizCardJsonString(String bizCardUid,
			String nickName) {
		// Starts from the prefix, so a JSON failure still returns the bare prefix rather than
		// null; on success the result is the prefix followed by an object holding type "4" as a
		// string, the uid under "imName" and the nick name under "value".
		String result = BIZCARD_PREFIX;
		JSONObject jObj = new JSONObject();
		try {
			jObj.put(JK_TYPE, Integer.toString(JV_MSG_TYPE_BIZCARD));
			jObj.put(JK_IM_NAME, bizCardUid);
			jObj.put(JK_VALUE, nickName);
			result = result + jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 把名片消息解析
	public static ChatMsg parseBizCardMsg(String bizCardMsg) {
		// Null or unprefixed input returns null, which tells the caller the text is not a bizcard.
		if (bizCardMsg == null) {
			return null;
		}
		if (bizCardMsg.startsWith(BIZCARD_PREFIX) == false) {
			return null;
		}
		ChatMsg chatMsg = null;
		try {
			// replace removes every copy of the prefix, not only the leading one; the remaining
			// text must parse as an object with "imName" and "value" fields, otherwise the
			// JSONException path returns null.
			JSONObject jObj = new JSONObject(bizCardMsg.replace(
					BIZCARD_PREFIX, ""));
			chatMsg = new ChatMsg();
			chatMsg.setBizCardUid(jObj.getString(JK_IM_NAME));
			chatMsg.setContent(jObj.getString(JK_VALUE));
		} catch (JSONException e) {
			chatMsg = null;
			e.printStackTrace();
		}
		return chatMsg;
	}
	
	/**
	 * 解析接收的群组消息
	 * 
	 * @param group
	 *            群組ID
	 * @param sender
	 *            發送者
	 * @param msgBody
	 *            消息體
	 * @param timeStamp
	 *            時間
	 * @return GroupMsg 返回 GroupMsg 物件
	 */
	public static GroupMsg parseReceiveGroupMsg(String group, String sender,
			String msgBody, long timeStamp) {
		// Prefixed bodies carry a JSON object whose wire type is mapped to a local type: 1 to 2
		// (photo), 2 to 4 (location), 3 to 3 (voice), 4 to 5 (bizcard), 5 to 7 (file); bodies
		// without the prefix become plain text of type 1. msgBody must not be null, since
		// startsWith is called on it first.
		GroupMsg msg = null;
		JSONObject jObj = null;
		if (msgBody.startsWith(GROUP_MSG_PREFIX)) {
			int type;
			try {
				jObj = new JSONObject(msgBody.replace(GROUP_MSG_PREFIX, ""));
				Log.i("parseReceiveGroupMsg","json = " + jObj.toString());
				// getInt also accepts a numeric string, so the "4" written by
				// createBizCardJsonString parses here as wire type 4.
				type = jObj.getInt(JK_TYPE);
				switch (type) {
				case 1:// 图片
					msg = new GroupMsg();
					msg.setType(2);
					msg.setContent(jObj.getString(JK_VALUE));
					break;
				case 2:// 位置
					msg = new GroupMsg();
					msg.setType(4);
					msg.setContent(jObj.getString(JK_VALUE));
					msg.setLongitude(jObj.getDouble(JK_LONGITUDE));
					msg.setLatitude(jObj.getDouble(JK_LATITUDE));
					break;
				case 3:// 语音
					msg = new GroupMsg();
					msg.setType(3);
					msg.setContent(jObj.getString(JK_VALUE));
					msg.setDuration(jObj.getInt(JK_DURATION));
					break;
				case 4:// 名片
					msg = new GroupMsg();
					msg.setType(5);
					msg.setContent(jObj.getString(JK_VALUE));
					msg.setBizCardUid(jObj.getString(JK_IM_NAME));
					break;
				case 5:// 文件
					msg = new GroupMsg();
					msg.setType(7);
					msg.setContent(jObj.getString(JK_VALUE));
					break;
				// An unknown wire type leaves msg null, so the method returns null and the shared
				// fields below are skipped.
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg = null;
			}
		} else {
			msg = new GroupMsg();
			msg.setType(1);
			msg.setContent(msgBody);
		}
		// Shared fields are filled once here for every branch; received messages are marked not
		// sent and take the group id as their receiver.
		if (msg != null) {
			msg.setSender(sender);
			msg.setCreateTime(timeStamp);
			msg.setSendMsg(false); // 表示接收到的消息
			msg.setReceiver(group);
		}
		return msg;
	}

	
	// 生成JSON格式的发送消息 (添加文件类型消息的 PREFIX)
	public static String createSendGroupMsgString(GroupMsg msg) {
		// Inverse of parseReceiveGroupMsg: local type 2 becomes wire 1, 3 stays 3, 4 becomes 2, 5
		// becomes 4 and 7 becomes 5, so a voice message with content "a.amr" and duration 6 yields
		// the prefix followed by an object with type 3, value "a.amr" and duration 6.
		String result = GROUP_MSG_PREFIX;
		JSONObject jObj;
		try {
			jObj = new JSONObject();
			switch (msg.getType()) {
			case 2:
				jObj.put(JK_TYPE, JV_MSG_TYPE_PHOTO);
				jObj.put(JK_VALUE, msg.getContent());
				break;
			case 3:
				jObj.put(JK_TYPE, JV_MSG_TYPE_VOICE);
				jObj.put(JK_VALUE, msg.getContent());
				jObj.put(JK_DURATION, msg.getDuration());
				break;
			case 4:
				jObj.put(JK_TYPE, JV_MSG_TYPE_LOCATION);
				jObj.put(JK_VALUE, msg.getContent());
				jObj.put(JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
				jObj.put(JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				break;
			case 5:
				jObj.put(JK_TYPE, JV_MSG_TYPE_BIZCARD);
				jObj.put(JK_IM_NAME, msg.getBizCardUid());
				jObj.put(JK_VALUE, msg.getContent());
				break;
			case 7:
				jObj.put(JK_TYPE, JV_MSG_TYPE_FILE);
				jObj.put(JK_VALUE, msg.getContent());
				break;
			// Any other local type, including plain text 1, produces the prefix followed by an
			// empty object.
			default:
				break;
			}
			result = result + jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	//解析服務器返回的群組icon url
	public static String parseGroupHeadPath(String data) {
		// Expects an object with a "message" object holding "avatar"; null or empty input returns
		// null without parsing, and any missing key ends in the caught JSONException, also
		// returning null.
		String imagePath = null;
		if (data != null && data.length() != 0) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				JSONObject msgObj = jsonObj.getJSONObject(JsonUtil.JK_LAST_MSG_MESSAGE);
				if (msgObj != null) {
					imagePath = msgObj.getString("avatar");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imagePath;
	}
	
	//解析服务器返回的url 
	public static String parseUploadPath(String data){
		// Same pattern as parseGroupHeadPath but reading "dataValue" and then "pathurl"; null,
		// empty or malformed input returns null.
		String imagePath = null;
		if (null != data && data.length() != 0) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				JSONObject msgObj= jsonObj.getJSONObject("dataValue");
				if (msgObj != null) {
					imagePath = msgObj.getString("pathurl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				imagePath = null;
			}
		}
		return imagePath;
	}
	
	/***
	 * 创建JSONArray格式的rosterMsg
	 * 
	 * @param rosterinfos
	 *            RosterEntry集合
	 * @return
	 */
	public static JSONArray createRosterMsgString(List<RosterEntry> rosterinfos) {
		// Builds one object per entry with user, name, type, status and the number of groups the
		// entry belongs to; a null list gives an empty array, and because the try wraps the loop a
		// JSONException stops it, returning the entries added so far.
		JSONArray jsArray = new JSONArray();
		try {
			if (rosterinfos != null) {
				for (RosterEntry entry : rosterinfos) {
					JSONObject jobj = new JSONObject();
					jobj.put(JK_ROSTER_USER, entry.getUser());
					jobj.put(JK_ROSTER_NAME, entry.getName());
					jobj.put(JK_ROSTER_TYPE, entry.getType());
					jobj.put(JK_ROSTER_STATUS, entry.getStatus());
					jobj.put(JK_ROSTER_GROUP_SIZE, entry.getGroups().size());
					jsArray.put(jobj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsArray;
	}

	/***
	 * 创建JSONArray格式的rosterGroup
	 * 
	 * @param rosterGroups
	 *            RosterGroup 集合
	 * @return
	 */
	public static JSONArray createRosterGroupMsgString(
			List<RosterGroup> rosterGroups) {
		// Emits one object per group holding only its name, with the same null and exception
		// handling as createRosterMsgString.
		JSONArray jsArray = new JSONArray();
		try {
			if (rosterGroups != null) {
				for (RosterGroup entry : rosterGroups) {
					JSONObject jobj = new JSONObject();
					jobj.put(JK_ROSTER_NAME, entry.getName());
					jsArray.put(jobj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsArray;
	}
	
	/***
	 * 创建JSONArray格式的chat group
	 * 
	 * @param grouplist
	 *            群组名称集合
	 * @return
	 */
	public static JSONArray createChatGroupRooms(List<String> grouplist) {
		// Each room name is wrapped under "roomName", keeping list order.
		JSONArray jsArray = new JSONArray();
		try {
			if (grouplist != null) {
				for (int i = 0; i < grouplist.size(); i++) {
					JSONObject jobj = new JSONObject();
					jobj.put(JK_GROUP_CHAT_NAME, grouplist.get(i));
					jsArray.put(jobj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsArray;
	}
	
	/***
	 * 创建GroupRoomMember
	 * 
	 * @param grouplist
	 *            Affiliate 集合
	 * @return
	 */
	public static JSONArray createChatGroupRoomMemebers(List<Affiliate> grouplist) {
		// Each member is flattened into one comma-joined string under "name", e.g. jid "a@host",
		// nick "Bob" and role "member" give "a@host,Bob,member"; a null part appears as the text
		// "null".
		JSONArray jsArray = new JSONArray();
		try {
			if (grouplist != null) {
				for (int i = 0; i < grouplist.size(); i++) {
					JSONObject jobj = new JSONObject();
					Affiliate affi  = grouplist.get(i);
					String jid = affi.getJid();
					String nick = affi.getNick();
					String role = affi.getRole();
					String member = jid+","+nick+","+role;
					jobj.put(JK_GROUP_CHAT_MEMBER_NAME, member);
					jsArray.put(jobj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsArray;
	}
    
    // 创建searchUser
	public static JSONArray createSearchUserJson(List<HashMap<String,String>> userInfos) {
		// Reads only the "username" value of each map; when it is absent, put with a null value
		// drops the key, leaving an empty object in the array.
		JSONArray jsArray = new JSONArray();
		try {
			if (userInfos != null) {
				for (int i = 0;i < userInfos.size();i++) {
					JSONObject jobj = new JSONObject();
					jobj.put(JK_ROSTER_USER, userInfos.get(i).get("username"));
					jsArray.put(jobj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsArray;
	}
	
	/**
	 * 通过最新消息中心获取最近聊天列表
	 * @param chatList
	 * @param ctx
	 * @return
	 */
	public static JSONArray combineChatListWithLastMsgJson(List<ChatUser> chatList,Context ctx){
		// Builds one recent-chat entry per ChatUser; the two DAOs are created once per call and
		// reused across the loop, and a null list gives an empty array.
		JSONArray jsArray = new JSONArray();
		if(chatList != null){
			ChatGroupDao groupDao = new ChatGroupDao(ctx);
			ChatUserDao userDao = new ChatUserDao(ctx);
			for(ChatUser chatUser : chatList){
				// Unread count comes from the user DAO when the message type is 1 and from the
				// group DAO for any other value, both looked up by the chat's imID.
				int unreadCount = 0;
				// 1 代表个人聊天
				if(chatUser.getMessageType() ==  1){ 
					unreadCount = userDao.getUserUnreadCount(chatUser
							.getImID());
				} else {
					unreadCount = groupDao.getGroupUnreadCount(chatUser.getImID());
				}
				Map<String,Object> modelMap = new HashMap<String,Object>();
				modelMap.put(JK_LAST_MSG_CHATNAME, chatUser.getUsername());
				modelMap.put(JK_IMID, chatUser.getImID());
				modelMap.put(JK_LAST_MSG_USER_TYPE, chatUser.getMessageType());
				// The stored last message is turned into display text by type through
				// MessageFactory, while the raw type still goes out under "msgType".
				String content = MessageFactory.getLastestMsgDescByType(
						chatUser.getLastMsgType(), chatUser.getLastMsgContent());
				modelMap.put(JK_LAST_MSG_CON, content);
				modelMap.put(JK_TIMESTAMP, chatUser.getLastMsgTime());
				modelMap.put(JK_LAST_MSG_CON_TYPE, chatUser.getLastMsgType());
				modelMap.put(JK_LAST_MSG_UNREAD_COUNT, unreadCount);
				modelMap.put(JK_LAST_MSG_STATUS,chatUser.getMsgStatus());
				modelMap.put(JK_LAST_MSG_ISTOP, chatUser.getMsgTop());
				modelMap.put(JK_LAST_MSG_ROOMNAME, chatUser.getRoomName());
				// Map keys become the object's field names, so the key constants decide what the
				// caller reads.
				JSONObject jsObj = new JSONObject(modelMap);
				jsArray.put(jsObj);
			}
			return jsArray;
		}
		return jsArray;
	}

	/**
	 * 合并聊天列表json
	 * @param lst
	 * @return
	 */
	public static JSONArray combineChatListJson(List<ChatMsg> lst, String fromUser,
			String selfimID, String resFloder) {
		// Each ChatMsg becomes one object; fromUser and selfimID fill sender and receiver
		// depending on direction, and resFloder is the base folder for local file paths.
		JSONArray jsArray = new JSONArray();
		if (lst != null) {
			for (ChatMsg msg : lst) {
				Map<String, Object> modelMap = new HashMap<String, Object>();
				modelMap.put(JK_MSGID, msg.getMsgId());
				modelMap.put(JK_MSGTYPE, msg.getType());
				// For type 4 the content is replaced by "latitude,longitude", e.g. 39.9 and 116.4
				// give "39.9,116.4"; the raw content still goes out under "fileName" just below.
				if (4 == msg.getType()) {
					String latitlongitude = msg.getLatitude() + "," + msg.getLongitude();
					modelMap.put(JK_CONTENT, latitlongitude);
				} else {
					modelMap.put(JK_CONTENT, msg.getContent());
				}
				modelMap.put(JK_FILENAME, msg.getContent());
				modelMap.put(JK_FILEURL, msg.getServerUrl());
				modelMap.put(JK_FILELOCALPATH,msg.getFileLocalPath(resFloder));
				modelMap.put(JK_CHAT_LIST_FILESTATUS, msg.getFileStatus());
				// The stored download status is overridden to 0 when the local file is missing;
				// when it exists and the type is 2 or 4, a thumbnail path under
				// resFloder/ThumbnailPic is added and a missing thumbnail also forces 0.
				File file = new File((String)modelMap.get(JK_FILELOCALPATH));
				if (!file.exists()) 
					modelMap.put(JK_CHAT_LIST_FILESTATUS, 0);
				else if(msg.getType() == JV_MSG_TYPE_LOCATION || msg.getType() == JV_MSG_TYPE_BIZCARD){
					String thumPath = msg.getFileLocalPath(resFloder+File.separator+"ThumbnailPic");
					modelMap.put(JK_THUMBNAILPATH, thumPath);
					file = new File(thumPath);
					if (!file.exists())  //缩略图不存在
						modelMap.put(JK_CHAT_LIST_FILESTATUS, 0);
				}
				modelMap.put(JK_TIMESTAMP, msg.getCreateTime());
				modelMap.put(JK_CHAT_LIST_ISSEND, msg.isSendMsg() ? 1 : 0);
				modelMap.put(JK_CHAT_LIST_SENDSTATUS,msg.getSendState());
				// A sent message of type 2, 3, 4 or 7 still marked sending (1) is reported as
				// failed (3) when UploaderMgr.UpLoadList holds no entry for its msgId.
				if (msg.isSendMsg() && 
						msg.getSendState() == SEND_STATUS_SENDING && 
						(msg.getType() == JV_MSG_TYPE_VOICE || msg.getType() == JV_MSG_TYPE_LOCATION || msg.getType() == 7 || msg.getType() == JV_MSG_TYPE_BIZCARD)) { // 发送中
					if (!UploaderMgr.UpLoadList.containsKey(msg.getMsgId()))
						modelMap.put(JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL); // 上传数据丢失，需重新上传
				}
				modelMap.put(JK_CHAT_LIST_LONGITUDE, msg.getLongitude());
				modelMap.put(JK_CHAT_LIST_LATITUDE, msg.getLatitude());
				// An outgoing message has selfimID as sender and fromUser as receiver, an incoming
				// one the reverse; the same pair is repeated under the msgFrom and msgTo keys.
				String msgSender = msg.isSendMsg() ? selfimID : fromUser;
				String msgRecver = msg.isSendMsg() ? fromUser : selfimID;
				modelMap.put(JK_CHAT_LIST_VOICETIME, msg.getDuration());
				modelMap.put(JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
				modelMap.put(JK_CHAT_LIST_MSGSENDER, msgSender);
				modelMap.put(JK_CHAT_LIST_MSGRECVER, msgRecver);
				modelMap.put(JK_CHAT_LIST_MSGFROM, msgSender);
				modelMap.put(JK_CHAT_LIST_MSGTO, msgRecver);
				modelMap.put(JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
				modelMap.put(JK_LAST_MSG_CHATNAME,msg.getChatName());
				JSONObject jsObj = new JSONObject(modelMap);
				jsArray.put(jsObj);
			}
			return jsArray;
		}
		return jsArray;
	}
	
	/**
	 * 合并组聊天列表json
	 * @param lst
	 * @return
	 */
	public static JSONArray combineChatGroupListJson(List<GroupMsg> lst,
			String resFloder, String groupid) {
		// Same mapping as combineChatListJson but for GroupMsg: the sender comes from the message
		// itself, no receiver fields are set, and groupid is attached to every entry.
		JSONArray jsArray = new JSONArray();
		if (lst != null) {
			for (GroupMsg msg : lst) {
				Map<String, Object> modelMap = new HashMap<String, Object>();
				modelMap.put(JK_MSGID, msg.getMsgId());
				modelMap.put(JK_MSGTYPE, msg.getType());
				// Location content becomes "latitude,longitude" as in combineChatListJson, while
				// the separate coordinates also go out under "longitude" and "latitude".
				if (4 == msg.getType()) {
					String latitlongitude = msg.getLatitude() + "," + msg.getLongitude();
					modelMap.put(JK_CONTENT, latitlongitude);
				} else {
					modelMap.put(JK_CONTENT, msg.getContent());
				}
				modelMap.put(JK_FILENAME, msg.getContent());
				modelMap.put(JK_LONGITUDE, msg.getLongitude());
				modelMap.put(JK_LATITUDE, msg.getLatitude());
				modelMap.put(JK_FILELOCALPATH,msg.getFileLocalPath(resFloder));
				modelMap.put(JK_CHAT_LIST_FILESTATUS, msg.getFileStatus());
				// Download status follows the same rules as combineChatListJson: 0 when the file
				// or, for types 2 and 4, the thumbnail is missing.
				File file = new File((String)modelMap.get(JK_FILELOCALPATH));
				if (!file.exists()) 
					modelMap.put(JK_CHAT_LIST_FILESTATUS, 0);
				else if(msg.getType() == JV_MSG_TYPE_LOCATION || msg.getType() == JV_MSG_TYPE_BIZCARD){
					String thumPath = msg.getFileLocalPath(resFloder+File.separator+"ThumbnailPic");
					modelMap.put(JK_THUMBNAILPATH, thumPath);
					file = new File(thumPath);
					if (!file.exists()){
						modelMap.put(JK_CHAT_LIST_FILESTATUS, 0);
					}
				}
				modelMap.put(JK_FILEURL, msg.getServerUrl());
				modelMap.put(JK_TIMESTAMP, msg.getCreateTime());
				modelMap.put(JK_CHAT_LIST_ISSEND, msg.isSendMsg() ? 1 : 0);
				modelMap.put(JK_CHAT_LIST_SENDSTATUS,msg.getSendState());
				// Same tracked-upload rule: a sending message of type 2, 3, 4 or 7 with no entry
				// in UploaderMgr.UpLoadList reports status 3.
				if (msg.isSendMsg() && 
						msg.getSendState() == SEND_STATUS_SENDING && 
						(msg.getType() == JV_MSG_TYPE_VOICE || msg.getType() == JV_MSG_TYPE_LOCATION || msg.getType() == 7 || msg.getType() == JV_MSG_TYPE_BIZCARD)) { // 发送中
					if (!UploaderMgr.UpLoadList.containsKey(msg.getMsgId()))
						modelMap.put(JK_CHAT_LIST_SENDSTATUS, SEND_STATUS_SEND_FAIL); // 上传数据丢失，需重新上传
				}
				modelMap.put(JK_CHAT_LIST_VOICETIME, msg.getDuration());
				modelMap.put(JK_CHAT_LIST_MSGSTATUS, msg.getMsgStatus());
				modelMap.put(JK_CHAT_LIST_MSGSENDER, msg.getSender());
				modelMap.put(JK_CHAT_LIST_MSGFROM, msg.getSender());
				modelMap.put(JK_CHAT_LIST_VOICESTATUS, msg.getVoiceStatus());
				// The room name is sent under "groupDes", the same key the recent-chat list uses.
				modelMap.put(JK_LAST_MSG_ROOMNAME,msg.getRoomName());
				modelMap.put(JK_CHAT_LIST_GROUPID, groupid);
				JSONObject jsObj = new JSONObject(modelMap);
				jsArray.put(jsObj);
			}
			return jsArray;
		}
		return jsArray;
	}
	
	/**生成免打扰群组列表
	 * @param maskGroupList
	 * @return
	 */
	public static JSONArray combineMasKListJson(List<String> maskGroupList ) {
		// Each group id is wrapped as an object under "user"; the try sits inside the loop, so a
		// failure on one id skips only that id and a null list gives an empty array.
		JSONArray jsArray = new JSONArray();
		if (maskGroupList != null) {
			for (String groupId : maskGroupList) {
				JSONObject jGroupId = null;
				try {
					jGroupId = new JSONObject();
					jGroupId.put(JK_ROSTER_USER, groupId);
					jsArray.put(jGroupId);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
		return jsArray;
	}
}
