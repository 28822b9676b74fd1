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
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * JS-facing IM plugin. Most entry points check their arguments and post them to mHandler under the
 * bundle key "data", with this instance as msg.obj. Database-only actions run on their own
 * threads. Results go back through "uexIM.cb..." callbacks.
 */
@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {

	private Context mmContext;
	private WWidgetData mWidgetData;
	private static ChatService chatService;
	/**
	 * Static, so every plugin instance shares the id. It is filled lazily from ChaterInfoDao and
	 * stays "" until a ChaterInfo row exists.
	 */
	private static String USER_ID = "";

	/**
	 * 拒绝接收群的组队邀请
	 * 
	 * @param inArguments
	 */
	public void refuseInvitationMsg(String[] inArguments) {
		// reason is read with getString, so a missing key is rejected even though an empty reason
		// is allowed.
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
		// When offline or without a service, the refusal is silently dropped and no callback is
		// sent.
		if(ChatService.isOnLine()&&(chatService!=null)){
			chatService.refuse(groupName, inviter, reason);
		}
	}
	
	/**
	 * 获取所有的用户和组的消息未读数
	 * @param params
	 */
	public void getUserAndGroupAllMsgUnreadCount(String[] params){
		// The database is read off the calling thread, and the result reaches JS only through the
		// callback.
		new Thread(new Runnable() {
			public void run() {
				ChatUserDao userDao = new ChatUserDao(mmContext);
				int unreadcout = userDao.getUserAndGroupAllMsgUnreadCount();
				JSONObject json = new JSONObject();
				try {
					// The count is sent as a string, not a number. The callback is still sent if a
					// put fails, with whatever keys were added.
					json.put("unreadCount", unreadcout + "");
					// The id is looked up only while it is still empty. If no ChaterInfo is
					// stored, "imId" is sent as "" and the lookup runs again on the next call.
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
		// The send is not done here. The arguments are handed to mHandler as message 21.
		Message msg = new Message();
		msg.what = 21;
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
			// latitude and longitude are required; a missing key ends in errorCallback. imageUrl,
			// chatName and msgId default to "" when absent.
			JSONObject json = new JSONObject(inArguments[0]);
			imId = json.getString("imId");
			latitude = json.getString("latitude");
			longitude = json.getString("longitude");
			imageUrl = json.optString("imageUrl");
			chatName = json.optString("chatName");
            msgId = json.optString("msgId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		// The image URL is resolved against the current page first, then mapped to a real path
		// inside the current widget.
		String imagePath = BUtility.makeUrl(mBrwView.getCurrentUrl(), imageUrl);
		String imagePathnew = BUtility.makeRealPath(imagePath, mBrwView
				.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
		if (chatService != null) {
			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);
			// The last two fixed arguments mark the chat type: 0 here for one-to-one chat, 1 in
			// the group senders. For one-to-one chat the second argument is chatName and the third
			// is "".
			chatService.sendMsgLocation(imId, chatName, "", imagePathnew, msgId, 0, latitude, longitude);
			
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
		msg.what = 22;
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
			// For groups the id comes from "groupName", and "groupDes" takes the argument slot
			// that one-to-one chat uses for chatName.
			imId = json.getString("groupName");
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
			chatService.sendMsgLocation(imId, chatdescription, chatName, imagePathnew, msgId, 1, latitude, longitude);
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
		sendMsgFile(inArguments);
	}

	public void sendMsgFile(String[] inArguments) {
		if(null==inArguments || inArguments.length<1){
			errorCallback(0,0,"error params!");
			return;
		}
		Log.i("dev-EUExIM", "sendFileMsg-param = "+inArguments[0]);
		Message msg = new Message();
		msg.what = 26;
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
			// Here fileUrl is optional and defaults to "", while the group variant requires it.
			imId = json.getString("imId");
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
		// If the file-sending privilege is switched off, this is reported the same way as a
		// missing service.
		if (chatService != null
				&& PrivilegeManager.getIntance(mmContext).isEnableSendFile()) {

			chatService.setWWidgetData(mWidgetData);
			chatService.setSendMsgCallback(sendCallback);

			chatService.sendMsgFile(imId, chatName, "", filePathnew, msgId,extraInfo, 0);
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
		msg.what = 27;
		msg.obj = this;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	public void sendGroupFileMsg(String[] inArguments) {
		sendGroupMsgFile(inArguments);
	}
	

	public void sendGroupMsgFileMsg(String[] inArguments) {
		// Unlike the other handlers, missing arguments return here without any callback.
		if(null==inArguments || inArguments.length<1){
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
			
			chatService.sendMsgFile(imId, chatdescription, chatName, filePathnew, msgId,extraInfo,1);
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
		msg.what = 23;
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
			imGroupId = json.getString("groupName");
			groupName = json.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		// The key "groupName" holds the group id and "description" holds the new name. JS receives
		// the plain string "0" on success and "1" on failure or when offline; this JSON object is
		// not what is sent.
		JSONObject json = new JSONObject();
		int errorCode = 1;
		boolean isSuccess = false;
		if (ChatService.isOnLine() && chatService != null) {
			isSuccess = chatService.changeGroupRoomName(imGroupId, groupName);
			
			if(isSuccess){
				//更新群room表
				try {
					// The local tables are only renamed after the server rename succeeds. The
					// group-message table is updated on a background thread, so the callback below
					// can reach JS before that update finishes.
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
				json.put("errorCode", isSuccess ? 0 : 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		errorCode = isSuccess ?0:1;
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
		msg.what = 24;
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
			// All four keys are required; a missing one ends in errorCallback.
			JSONObject json = new JSONObject(inArguments[0]);
			imGroupId = json.getString("groupName");
			imId = json.getString("imId");
			role = json.getString("role");
			reason = json.getString("reason");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0,0,"error params!");
			return ;
		}
		JSONObject json = new JSONObject();
		int errorCode = 0;
		if (ChatService.isOnLine() && chatService != null) {
			boolean isSuccess = chatService.changeGroupOccupantRole(imGroupId,
					imId, role, reason);
			errorCode = isSuccess ? 0 : 1;
			try {
				json.put("errorCode", errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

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
		msg.what = 25;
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
			// The value under "roles" is passed to changeGroupOccupantAffiliation. This is the
			// work posted by changeGroupMemberRoles as message 25.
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
		int errorCode = 0;
		if (ChatService.isOnLine() && chatService != null) {
			boolean isSuccess = chatService.changeGroupOccupantAffiliation(imGroupId,
					imId, roles, reason);
			errorCode = isSuccess ? 0 : 1;
			try {
				json.put("errorCode", errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				json.put("errorCode", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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
		// Parsing happens on the new thread, so a bad-JSON errorCallback is raised from that
		// thread. Success sends no callback.
		new Thread



		(new Runnable() {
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
				// true pins the contact to the top; cannelMessageTop passes false for the same
				// row.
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
				// Group pinning is keyed by the "groupName" value, stored in ChatGroupDao rather
				// than ChatUserDao.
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
		msg.what = 28;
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
		msg.what = 29;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	/**
	 * isSetOrCannel true adds the contact to the privacy list, and false removes it.
	 */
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
		// Offline or without a service, isSuccess stays false, so JS gets "0" just as for a failed
		// server call.
		if (chatService != null && ChatService.isOnLine()) {
			if (isSetOrCannel) {
				isSuccess = chatService.addToPrivacyList(imId);
			} else {
				isSuccess = chatService.deleteFromPrivacyList(imId);
			}
		}
		Log.i("dev-EUExIM", "messageMaskMgr-->: " + isSuccess);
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
		msg.what = 30;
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
		msg.what = 31;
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
		// Group masking takes only the group id parsed from "groupName"; the online check and
		// callback are left to setGroupMessageMask.
		setGroupMessageMask(imGroupId, isSetOrCannel);
	}

	/**
	 * 查询屏蔽人列表
	 * 
	 * @param inArguments
	 */
	public void queryMessageMaskList(String[] inArguments) {
		// There is no argument check here, because the query needs no arguments.
		Log.i("dev-EUExIM", "queryMessageMaskList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = 32;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	public void queryGroupMessageMaskList(String[] inArguments) {
		Log.i("dev-EUExIM", "queryGroupMessageMaskList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = 33;
		Bundle bd = new Bundle();
		bd.putStringArray("data", inArguments);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	
	/**
	 * true queries the user privacy list from the server; false hands over to
	 * queryGroupMessageMaskListMgr.
	 */
	private void queryMessageMaskListMgr(boolean isUserOrGroup) {
		List<String> maskList = new ArrayList<String>();
		if (isUserOrGroup) {
			if (chatService != null && ChatService.isOnLine()) {
				maskList = chatService.getPrivacyList();
			}
			JSONObject json = new JSONObject();
			// For an empty list the callback carries "{}", with no "maskList" key.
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
			// This branch is only reached with isUserOrGroup true, so the user-list callback name
			// is the one sent.
			if (isUserOrGroup) {
				jsCallbackJson("uexIM.cbQueryMaskList", callbackStr);
			}else{
				jsCallbackJson("uexIM.cbQueryGroupMaskList", callbackStr);
			}
		}else{
			queryGroupMessageMaskListMgr();
		}
	}

}
