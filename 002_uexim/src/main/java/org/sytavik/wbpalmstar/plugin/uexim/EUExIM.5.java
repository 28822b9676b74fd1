package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;

@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {
	
	private Context mmContext;
	private ChatFileManager chatFileManager;
	/**
	 * This is static, so it is shared by every plugin instance. It may be null, which is why the
	 * history and invite paths check it before use.
	 */
	private static ChatService chatService;	
	
	/*
	 * 获取当前登入用户的imID	 
	 */
	private String getLoginImId() {
		// This returns null when no user info is stored. The null is passed on to the list JSON as
		// the login id.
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
		// The database query and JSON building run on a new thread for each call. The result comes
		// back only through uexIM.cbGetChatList or errorCallback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("djf-EUExIM", "getChatList-param = " + params[0]);
				String imId = "";
				long startTime = -1;
				int count = -1;
				try {
					JSONObject json = new JSONObject(params[0]);
					imId = json.getString("imId");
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
				List<ChatMsg> list;
				ChatMsgDao chatMsgDao;
				// A failed DAO creation for this imId is reported as a parameter error.
				try {
					chatMsgDao = new ChatMsgDao(mmContext, imId);
				} catch (Exception e) {
					e.printStackTrace();
					errorCallback(0, 0, "uexIM.getChatList error params!");
					return;
				}
				// A value of zero or below counts as absent. The four branches cover both set,
				// only startTime, only count, or neither, which returns everything.
				if (startTime > 0 && count > 0) {
					list = chatMsgDao.getRecentChatMsgList(startTime, count);
				} else if (startTime > 0) {
					list = chatMsgDao.getRecentChatMsgList(startTime);
				} else if (count > 0) {
					list = chatMsgDao.getRecentChatMsgList(count);
				} else {
					list = chatMsgDao.getAllChatMsgList();
				}
				// This branch runs only when online, nothing local was found and a startTime was
				// given. The history request goes to the server instead, and cbGetChatList is not
				// sent from this method in that case.
				if (chatService != null && ChatService.isOnLine()
						&& (list == null || list.size() < 1) && startTime > 0) {
					chatService.getChatHistoryMessage(imId, startTime);
				} else {
					String baseDirectory = chatFileManager.getChatPath();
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
				// The default cut-off is two days past now. That is 2*24*60*60*1000 = 172,800,000
				// ms, computed in int before widening to long. It fits, but a span of 25 days or
				// more would overflow int.
				long startTime = System.currentTimeMillis() + 2
						* 24 * 60 * 60 * 1000;
				// Up to 500 matches are returned for one-to-one search when msgCount is absent.
				// Group search defaults to 100.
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
					// msgType defaults to 1 when the key is absent or not numeric.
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
				JSONArray array = JsonUtil.combineChatListJson(list,
						imId, chatService.getLoginImId(), baseDirectory);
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
					// The group is identified by its groupName key throughout these calls.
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
				// As with one-to-one chat, an empty local result with a startTime, while online,
				// asks the server for group history. No cbGetGroupChatList is sent from here in
				// that case.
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
				// Group search returns up to 100 matches by default, compared with 500 for
				// one-to-one search.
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
				} catch (JSONException e) {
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
	private String mOfflineMsgWinName = "";
	private String mOfflineMsgFunName = "";

	public void setOffLineMsgCallback(String[] params) {
		// Fewer than two params returns with no error callback. An empty name reports an error and
		// keeps the previously stored pair.
		if (params == null || params.length < 2) {
			return;
		}
		String winName = params[0];
		String functionName = params[1];
		if (TextUtils.isEmpty(winName) || TextUtils.isEmpty(functionName)) {
			errorCallback(0, 0, "传入参数错误");
			return;
		}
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
					type = json.getString("type");
					// msgId is read only when type is "only". Any other type leaves it null, which
					// marks every message of this chat read.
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
				// A null msgId means all messages were marked, so the stored unread count is set
				// to 0. For a single message, the remaining unread count is recounted from the
				// messages.
				if (msgId == null) {
					chatUserDao.updateChatUserUnreadCount(imId, 0);
				} else {
					int count = chatMsg.getUnreadMsgCount();
					chatUserDao.updateChatUserUnreadCount(imId, count);
				}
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
				ChatMsgDao chatMsg = new ChatMsgDao(mmContext, imId);
				// No callback is sent, whether the message was found or not.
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
			// This runs on the caller's thread, unlike the query methods. The result arrives only
			// through the callback.
			ChatService.deleteOnlyUserChatRecord(mmContext, imId, msgId, new ChatService.OnDeleteOnlyChatRecordCallback() {
				
				@Override
				public void onDeleteOnlyChatRecord(String imName, String msgId, boolean result) {
					JSONObject json = new JSONObject();
					try {
						json.put("imName", imName);
						json.put("msgId", msgId);
						json.put("errorCode", result ?0:1);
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
			ChatService.deleteOnlyChatGroupRecord(mmContext, groupName, msgId, new ChatService.OnDeleteOnlyChatRecordCallback() {
				@Override
				public void onDeleteOnlyChatRecord(String imName, String msgId, boolean result) {
					JSONObject json = new JSONObject();
					try {
						json.put("imName", imName);
						json.put("msgId", msgId);
						json.put("errorCode", result ?0:1);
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
	private String mOfflineGroupMsgWinName = "";
	private String mOfflineGroupMsgFunName = "";

	public void setOffLineGroupMsgCallback(String[] params) {
		// This uses the same rules as setOffLineMsgCallback: fewer than two params is silent, and
		// an empty name keeps the old pair.
		if (params == null || params.length < 2) {
			return;
		}
		String winName = params[0];
		String functionName = params[1];
		if (TextUtils.isEmpty(winName) || TextUtils.isEmpty(functionName)) {
			errorCallback(0, 0, "传入参数错误");
			return;
		}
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
					// The count is delivered through jsCallbackString, unlike the one-to-one
					// unread count, which uses jsCallbackJson.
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
				// This follows the same rule as the one-to-one case: zero after marking all, a
				// recount after marking one.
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
				// No callback is sent for group voice reads either.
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
		// The invitation is not handled here. The params travel through mHandler under the key
		// "data", with what = 17.
		Message msg = new Message();
		msg.obj = this;
		msg.what = 17;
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
			for (int i = 0; i < imIds.length(); i++) {
				// Each bare id gets the server name and resource appended. For example, "u1"
				// becomes "u1@" + SERVER_NAME + "/" + SERVER_RESOURCE.
				imId.add(imIds.getString(i) + "@" + IMConfig.SERVER_NAME + "/"
						+ IMConfig.SERVER_RESOURCE);
			}
			// reason is required here; a missing key goes to the error callback like any other
			// parse failure.
			reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		if (TextUtils.isEmpty(groupName) || imId == null || imId.size() < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		// When offline or without a service, the invitation is dropped and no callback is sent.
		if (ChatService.isOnLine() && chatService != null) {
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
		// The refusal is handled through mHandler as well, with the params under "data" and what =
		// 18.
		Message msg = new Message();
		msg.obj = this;
		msg.what = 18;
		Bundle bd = new Bundle();
		bd.putStringArray("data", params);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
}
