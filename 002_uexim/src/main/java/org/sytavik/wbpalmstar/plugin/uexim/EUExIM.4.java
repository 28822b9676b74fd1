package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Script-facing IM plugin. Each entry point reads one JSON string from params[0]. Results go back
 * as JSON through jsCallbackJson. For group operations, errorCode 0 means success and 1 means
 * failure.
 */
@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {

    private WWidgetData mWidgetData;
    private Context mmContext;
    private ChatFileManager chatFileManager;
    /**
     * Static cache of the current user's IM id, shared across instances and filled lazily.
     */
    private static String USER_ID = "";

    /**
     * This field is static, so one service is shared by every instance of the plugin. Each entry
     * point checks it for null before use.
     */
    private static ChatService chatService;

    /**
     * 删除当前用户群
     *
     * @param params
     */
    public void deleteChatGroupMsg(String[] params) {
        if (params.length < 1) {
            return;
        }

        String roomID = "";
        try {
            JSONObject json = new JSONObject(params[0]);
            // roomIdentifier takes precedence. groupName is read only when roomIdentifier is
            // absent.
            if (json.has("roomIdentifier")) {
                roomID = json.getString("roomIdentifier");
            } else {
                roomID = json.getString("groupName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
        }
        // Copied into a final local so the anonymous callback can read it after this method has
        // returned.
        final String imGroupId = roomID;
        // Both the global online flag and the service instance are required. If either is missing,
        // errorCode 1 is reported and the server is never contacted.
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("djf-EUExIM", "deleteChatGroup() room: ERROR :" + json.toString());
            jsCallbackJson("uexIM.cbDeleteChatGroup", json.toString());
        } else {
            chatService.destoryChatGroup(imGroupId,
                    new Jabber.DefaultJabberCallback() {

                        @Override
                        public void jabberDestoryRoomCallback(String room, boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", result ? 0 : 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "deleteChatGroup() room:" + room
                                    + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbDeleteChatGroup",
                                    json.toString());
                            // Local data is removed only after the server confirms. The script is
                            // notified first, so its callback can run before the join info, group
                            // record and stored messages are gone.
                            if (result) {
                                // Cleanup is keyed by the id this request was made with, not the
                                // room name the server callback returns.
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
        // The request is posted to mHandler with this plugin as obj and the raw params in the
        // Bundle under "data". Code 14 tags this request for the handler.
        Message msg = new Message();
        msg.obj = this;
        msg.what = 14;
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
            groupId = json.getString("groupName");
            // groupdes is optional and defaults to empty. It is not passed to the service, only
            // echoed back in the join callback.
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
                json.put("errorCode", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("djf-EUExIM", "joinChatGroup() room:" + imGroupId + " ERROR js:" + json.toString());
            jsCallbackJson("uexIM.cbJoinChatGroup",
                    json.toString());
        } else {
            chatService.joinChatGroup(imGroupId, false,
                    new Jabber.DefaultJabberCallback() {

                        @Override
                        public void jabberJoinRoomCallback(String room, boolean result) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("errorCode", result ? 0 : 1);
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
            // Code 38 tags the multi-join request. params travel in the Bundle under "data", as in
            // the single join.
            msg.what = 38;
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
            // Expects an object holding a groupList array, for example {"groupList":["1","2"]}. A
            // missing or non-array groupList is reported as error params.
            groupList = new JSONObject(params[0]).getJSONArray("groupList");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        if (!ChatService.isOnLine() || chatService == null) {
            JSONObject object = new JSONObject();
            try {
                object.put("errorCode", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When offline, the multi-join sends the script no callback at all. Only a log line is
            // written.
            LogUtils.o("joinChatGroups fail(No callback)");
        } else {
            int length = groupList.length();
            for (int i = 0; i < length; i++) {
                // Each group is joined on its own. A bad entry is logged and skipped, and the loop
                // continues with the remaining groups.
                try {
                    final String imGroupId = groupList.getString(i);
                    chatService.joinChatGroup(imGroupId, false,
                            new Jabber.DefaultJabberCallback() {

                                @Override
                                public void jabberJoinRoomCallback(String room, boolean result) {
                                    // No per-group script callback is sent. A successful join is
                                    // recorded locally, keyed by the room name the callback
                                    // returns.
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
            // Code 15 tags the leave request. params travel under "data".
            msg.what = 15;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    private void leaveChatGroupMsg(String params[]) {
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
                json.put("errorCode", 1);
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
                                json.put("errorCode", result ? 0 : 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "leaveChatGroup() room:" + room
                                    + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbLeaveChatGroup",
                                    json.toString());
                            if (result) {
                                // Same cleanup as a deleted group: join info, group record, then
                                // all stored messages for this group id.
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
            // Code 16 tags the kick request. params travel under "data".
            msg.what = 16;
            Bundle bd = new Bundle();
            bd.putStringArray("data", params);
            msg.setData(bd);
            mHandler.sendMessage(msg);
        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public void kickFromChatGroupMsg(String params[]) {
        // The kick needs both groupName and imId; reason is optional and defaults to empty.
        if (params.length < 1) {
            return;
        }

        String groupId = null;
        String nickName = null;
        String des = "";
        try {
            JSONObject json = new JSONObject(params[0]);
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
        // The actor id is loaded from the stored ChaterInfo only while the cache is empty. If
        // nothing is stored, it stays empty and the kick payload carries an empty actor.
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
            chatService.kickFromChatGroup(imGroupId, imNickName, reason, new Jabber.DefaultJabberCallback() {

                @Override
                public void jabberKickCallback(String room, boolean result) {
                    JSONObject json = new JSONObject();
                    try {
                        // Unlike errorCode elsewhere, result is 1 on success and 0 on failure. The
                        // offline branch reports 0 with the same fields, so the script gets one
                        // payload shape either way.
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
            Log.i("djf-EUExIM", "sendMsgText-param = " + params[0]);
            try {
                JSONObject json = new JSONObject(params[0]);
                id = json.getString("imId");
                content = json.getString("content");
                // optString yields an empty string for an absent key, so chatName and msgId may be
                // empty here.
                chatName = json.optString("chatName");
                msgId = json.optString("msgId");
            } catch (JSONException e) {
                errorCallback(0, 0, "error params!");
                e.printStackTrace();
                return;
            }
            if (chatService != null) {
                // The send callback is set again before every send because chatService is static
                // and shared by all instances of this plugin.
                chatService.setSendMsgCallback(sendCallback);
                // The last argument selects the chat kind: 0 here for one-to-one, with an empty
                // third slot. The group variants pass 1, put the group description in the second
                // slot and chatName in the third.
                chatService.sendMsgText(id, chatName, "", content, msgId,
                        0);
            } else {
                // With no chat service, the failure is reported through onSendStatus as status 3,
                // errorCode 2, not through errorCallback. The caller's msgId is echoed back so the
                // script can match the report to its request.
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
                id = json.getString("groupName");
                // groupDes, msgId and chatName are optional and default to empty. Only groupName
                // and content are required.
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
                        1);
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
            // Code 0 tags the one-to-one image send. Parsing happens later, not here.
            msg.what = 0;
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
            // compressRatio is passed on as a string and defaults to "1" when absent.
            compressRatio = json.optString("compressRatio", "1");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        // imageUrl is first resolved against the current page URL, then mapped to a real file path
        // using the current widget's path and type.
        String finalPath = BUtility.makeRealPath(
                BUtility.makeUrl(mBrwView.getCurrentUrl(), imgPath),
                mBrwView.getCurrentWidget().m_widgetPath,
                mBrwView.getCurrentWidget().m_wgtType);
        if (chatService != null) {
            chatService.setWWidgetData(mWidgetData);
            chatService.setSendMsgCallback(sendCallback);
            chatService.sendMsgImage(id, chatName, "", finalPath, msgId, compressRatio, 0);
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
            // Code 2 tags the group image send. params travel under "data".
            msg.what = 2;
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
            // Same path resolution as the one-to-one image send: page-relative URL first, then the
            // widget's path and type.
            String finalPath = BUtility.makeRealPath(
                    BUtility.makeUrl(mBrwView.getCurrentUrl(), imgPath),
                    mBrwView.getCurrentWidget().m_widgetPath,
                    mBrwView.getCurrentWidget().m_wgtType);
            if (chatService != null) {
                chatService.setWWidgetData(mWidgetData);
                chatService.setSendMsgCallback(sendCallback);
                chatService.sendMsgImage(id, roomName, roomUser, finalPath,
                        msgId,compressRatio, 1);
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
            // Code 1 tags the one-to-one voice send. params travel under "data".
            msg.what = 1;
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
        // type stays 0 and marks the voice send as one-to-one. The group variant passes 1 in the
        // same position.
        int voiceTime = 0, type = 0;
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        try {
            JSONObject json = new JSONObject(params[0]);
            id = json.getString("imId");
            voicePath = json.getString("voiceUrl");
            // voiceTime must be present and numeric. getInt truncates fractions, so 12.8 arrives
            // as 12; a missing or non-numeric value ends in error params.
            voiceTime = Integer.valueOf(json.getInt("voiceTime"));
            chatName = json.optString("chatName");
            msgId = json.optString("msgId");
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        // The voice path is resolved the same way as image paths: against the current page URL,
        // then against the widget's path and type.
        voicePath = BUtility.makeRealPath(
                BUtility.makeUrl(mBrwView.getCurrentUrl(), voicePath),
                mBrwView.getCurrentWidget().m_widgetPath,
                mBrwView.getCurrentWidget().m_wgtType);

        // Voice sends need both a chat service and the voice privilege. If either is missing, the
        // script gets the same status 3, errorCode 2 report, so the two cases cannot be told
        // apart.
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
        if (params != null && params.length >= 1) {
            Message msg = new Message();
            // Code 3 tags the group voice send. params travel under "data".
            msg.what = 3;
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
            // Same voiceTime rule as the one-to-one voice send: required, numeric, and truncated
            // to an int.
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
                    1, voiceTime);
        } else {
            cbOnSendStatus(3, msgId, 0, 2);
        }
    }


    @SuppressWarnings("Convert2Diamond")
    private void cbOnSendStatus(int status, String msgId, int percent, int errorCode) {
        // An empty or absent msgId is replaced with a newly generated one from chatFileManager.
        // The script therefore always receives a msgId, even one it never sent, when the caller
        // left it out.
        if (TextUtils.isEmpty(msgId)) {
            msgId = chatFileManager.getUUString();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("msgId", msgId);
            json.put("percent", percent);
            // errorCode appears only when status is 3. Every failure path in this class passes
            // status 3 with percent 0 and errorCode 2.
            if (status == 3) {
                json.put("errorCode", errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("djf-EUExIM", "cbOnSendStatus->" + json.toString());
        jsCallbackJson("uexIM.onSendStatus", json.toString());
    }

    /**
     * Builds the download-status payload. The script sees status as dlstatus, senderUserId as id,
     * fileLocalPath as resPath and fileThumbnailPath as thumbnailPath.
     */
    @SuppressWarnings("unused")
    private void cbOnDownLoadingStatus(int status, String msgId, int percent,
                                       String senderUserId, String fileSize, String fileLocalPath,
                                       String fileThumbnailPath, int type) {
        JSONObject json = new JSONObject();
        try {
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
        jsCallbackJson("uexIM.cbdownloader", json.toString());
    }

}
