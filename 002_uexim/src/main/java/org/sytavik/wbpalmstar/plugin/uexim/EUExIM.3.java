package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BlackPersonDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

/**
 * Plugin entry points for the IM features. Most public methods only check params and post a
 * message to mHandler with the params under "data"; the matching *Msg method does the work and
 * reports back through uexIM.* JS callbacks. Service state is static, so it is shared by every
 * plugin instance.
 */
@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {
    /**
     * Set only while bound to ChatService. Each *Msg method checks it together with
     * ChatService.isOnLine() and reports errorCode 1 when either fails.
     */
    private static ChatService chatService;
    public static EUExIM mInstance = null;
    /**
     * Guards against binding twice. logoutMsg clears it so the next login binds again.
     */
    private static boolean boundService = false;
    public static boolean isNeedNotify = false;
    private Context mmContext;
    /**
     * Holds the imId of the last successful loginMsg call, and "" before any login.
     */
    private static String USER_ID = "";

    public void setMsgNotifyType(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "setMsgNotifyType-param = " + params[0]);
        int type = 0;
        // If the JSON has no "customSound", the default sound is still resolved and handed to the
        // copy task below.
        String customSound = IMConfig.NOTIFY_DEFAULTSOUND;
        try {
            try {
                JSONObject json = new JSONObject(params[0]);
                // getString also turns a JSON number into a string, so both 2 and "2" work. A
                // non-numeric value throws NumberFormatException, which the outer catch swallows
                // without an errorCallback.
                type = Integer.valueOf(json.getString("type"));
                customSound = json.optString("customSound",IMConfig.NOTIFY_DEFAULTSOUND);

            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            try {
                // A relative sound path is resolved first against the current page URL and then to
                // a real path inside the widget.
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
            // notify_type is committed before the sound is handled, so it is saved even if the
            // copy task fails.
            edit.putInt("notify_type", type);
            edit.commit();

            // A non-empty path is handed to the copy task on a background thread.
            // notify_customSound is cleared only when the resolved path is empty.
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
        // Set before posting so that mInstance.mConnection, used for bind and unbind, belongs to
        // the instance that started the latest login.
        mInstance = this;
        Message msg = new Message();
        msg.obj = this;
        msg.what = 5;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }



    /**
     * Saves the credentials, then logs in through the running service, or starts and binds it. A
     * JSONException is only logged; a missing imId or imPassword is caught by the empty check that
     * follows.
     */
    public void loginMsg(String[] params) {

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
            imId = json.getString("imId");
            imPwd = json.getString("imPassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imId) || TextUtils.isEmpty(imPwd)) {
            errorCallback(0, 0, "error params!");
            return;
        }
        USER_ID = imId;
        // Set before the connection exists, and cleared again in logoutMsg.
        isNeedNotify = true;

        ChaterInfo chaterInfo = new ChaterInfo(imId, imPwd, "", "");
        ChaterInfoDao chaterInfoDao = new ChaterInfoDao(mmContext);
        // Credentials are stored before any connection attempt.
        chaterInfoDao.saveChaterInfo(chaterInfo);
        LogUtils.o(" Login ::: chatService ==>" + chatService);
        queryGroupMessageNotDisturbList(false);
        // When the service is already bound, the callbacks are attached again so that results
        // reach this instance before login runs.
        if (chatService != null) {
            chatService.setCallback(callback);
            chatService.setGroupCallback(groupCallback);
            chatService.performLoginAction();
        } else {
            Intent intent = new Intent(mContext, ChatService.class);
            // The service is started as well as bound, so it can keep running after unbind.
            mContext.getApplicationContext().startService(intent);
            if (!boundService) {
                // Binds through mInstance's connection. The same connection must be passed to
                // unbindService in logoutMsg.
                boundService = mContext.getApplicationContext().bindService(intent, mInstance.mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void logout(String[] params) {
        Message msg = new Message();
        msg.obj = this;
        msg.what = 6;
        mHandler.sendMessage(msg);
    }

    /**
     * Does nothing unless a bound service exists.
     */
    public void logoutMsg(){
        if (boundService && boundService) {
            if (chatService != null) {
                chatService.setCallback(callback);
                chatService.logout();
                isNeedNotify = false;
                try {
                    // Unbinds with the connection that was used to bind. IllegalArgumentException
                    // is thrown if that connection is not registered.
                    mContext.getApplicationContext().unbindService(mInstance == null ? mConnection : mInstance.mConnection);
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }finally {
                    // Runs even if unbind throws, so a later login always starts a fresh bind.
                    boundService = false;
                    chatService = null;
                }

            }
        }
    }


    /**
     * Alias of setChatGroupTitle. Its result arrives on both callbacks sent in
     * setChatGroupTitleMsg.
     */
    public void changeGroupSubject(final String[] params) {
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
        msg.what = 7;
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
            imGroupId = json.getString("groupName");
            // When both keys are present, "subject" wins over "title".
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
        if (ChatService.isOnLine() && chatService != null) {
            boolean change = chatService.changeSubject(imGroupId, subject);
            int errorCode = change ? 0 : 1;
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

        Log.i("EUExIM", "setChatGroupTitle->" + json.toString());
        // The same result goes to both the setChatGroupTitle and the changeGroupSubject callback
        // names, so listeners of either one are notified.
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
        msg.what = 19;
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
        msg.what = 7;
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
        // When offline, the callback receives "" instead of a subject. The value is a plain
        // string, not JSON.
        String subject_callback = "";
        if (ChatService.isOnLine() && chatService != null) {
            subject_callback = chatService.getSubject(imGroupId);
        }
        Log.i("EUExIM", "getGroupSubjectMsg->" + subject_callback);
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
            groupName = json.getString("groupName");
            nickname = json.getString("nickname");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        if (ChatService.isOnLine() && chatService != null) {
            boolean cb = chatService.changeNickName(groupName, nickname);
            int errorCode = cb ? 0 : 1;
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
        msg.what = 20;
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
        // No callback is sent from here. When offline, the call does nothing and gives no error.
        if (ChatService.isOnLine() && chatService != null) {
            chatService.getGroupInfo(imGroupId);
        }
    }

    public void deleteAllRecord(final String[] params) {

        Message msg = new Message();
        msg.obj = this;
        msg.what = 8;
        mHandler.sendMessage(msg);
    }

    /**
     * Deletion runs in ChatService, which reports the result through the callback below.
     */
    public void deleteAllRecordMsg(final String[] params) {
        ChatService.deleteAllRecord(
                mmContext,
                new ChatService.OnDeleteAllRecordCallback() {

                    @Override
                    public void onDeleteAllRecord(boolean result) {

                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", result ? 0 : 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsCallbackJson("uexIM.cbDeleteAllRecord", json.toString());
                        // Two callbacks with opposite conventions: on success errorCode is 0 while
                        // cbdeleteRecord gets "1"; on failure errorCode is 1 and the string is
                        // "0".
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
        msg.what = 9;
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
            imid = json.getString("imId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or unparsable imId returns without any callback.
        if (imid == null || imid.length() == 0) {
            return;
        }
        ChatService.deleteChatRecord(
                mmContext,
                imid,
                new ChatService.OnDeleteChatRecordCallback() {

                    @Override
                    public void onDeleteChatRecord(String imName, boolean result) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("imName", imName);
                            json.put("errorCode", result ? 0 : 1);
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
        msg.what = 10;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    public void deleteChatGroupRecordMsg(final String[] params){
        if (params.length >= 1) {
            String imGroupId = "";
            JSONObject json;
            try {
                json = new JSONObject(params[0]);
                imGroupId = json.getString("groupName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing or unparsable groupName returns without any callback.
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
                                json.put("errorCode", result ? 0 : 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsCallbackJson("uexIM.cbDeleteChatRecord", json.toString());
                            jsCallbackString("uexIM.cbdeleteRecord", result?"1":"0");
                        }
                    });
        }
    }

    /**
     * The database query runs on a new thread, so the callback is sent from that thread rather
     * than from the caller.
     */
    public void getChatListWithLastMsg(final String[] params) {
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

    /**
     * Reads the local blacklist on the caller's thread. Only the imIds stored through
     * addToBlackList with no groupName appear here.
     */
    public void getBlackList(final String[] params) {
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
        msg.what = 11;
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
            imid = json.getString("imId");
            // optString returns "" when the key is missing, so leaving out groupName selects the
            // local blacklist.
            groupId = json.optString("groupName");
            reason = json.optString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(0, 0, "error params!");
            return;
        }
        json = new JSONObject();
        // Local blacklist: the set is read, changed and written back as a whole. An imId already
        // present is not added twice, and the call still reports errorCode 0.
        if ("".equals(groupId)) {
            BlackPersonDao personDao = new BlackPersonDao(mmContext);
            Set<String> list = personDao.getBlackPersonInfo();
            if (list == null) {
                list = new HashSet<String>();
            }
            if (!list.contains(imid)) {
                list.add(imid);
                personDao.saveBlackPersonInfo(list);
            }
            try {
                json.put("errorCode", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (ChatService.isOnLine() && chatService != null) {
                // In a group, blacklisting means setting the member's affiliation to "outcast".
                // removeFromBlackListMsg sets it back to "none".
                boolean call = chatService.changeGroupOccupantAffiliation(groupId, imid,
                        "outcast", reason);
                int errorCode = call ? 0 : 1;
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
        jsCallbackJson("uexIM.cbAddToBlackList", json.toString());
    }

    public void removeFromBlackList(final String[] params) {
        if (params == null || params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = 12;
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
            // Unlike add, removing an imId that is not in the local blacklist reports errorCode 1.
            if (list != null && list.contains(imid)) {
                list.remove(imid);
                personDao.saveBlackPersonInfo(list);

                try {
                    json.put("errorCode", 0);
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
        } else {
            if (ChatService.isOnLine() && chatService != null) {
                boolean call = chatService.changeGroupOccupantAffiliation(groupId, imid, "none", reason);
                int errorCode = call ? 0 : 1;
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
        jsCallbackJson("uexIM.cbRemoveFromBlackList", json.toString());
    }

    public void createChatGroup(final String[] params) {

        // params is not null-checked here, unlike the other entry points.
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "createChatGroup-param = " + params[0]);
        Message msg = new Message();
        msg.what = 4;
        msg.obj = this;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        // arg1 0 marks this entry point; creatChatGroupWithReturnID posts the same message with
        // arg1 1.
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Same as createChatGroup, except arg1 is 1, so a generated UUID is used as the group name.
     */
    public void creatChatGroupWithReturnID(final String[] params){
        if (params.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("djf-EUExIM", "createChatGroup-param = " + params[0]);
        Message msg = new Message();
        msg.what = 4;
        msg.obj = this;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * flag 0 takes the group name from "groupName"; any other value generates a UUID, which the
     * caller learns only from the groupName field of the callback.
     */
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
            if (json.has("description")) {
                description = json.getString("description");
            } else {
                // Without "description", the group id is used as the description.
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
                                json.put("errorCode", create ? 0 : 1);
                                json.put("groupdes", desc);
                                json.put("groupName", imGroupId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("djf-EUExIM", "createChatGroup() room:" + room + "  js:" + json.toString());
                            jsCallbackJson("uexIM.cbCreateChatGroup",
                                    json.toString());
                            if (create) {
                                // After a successful creation, the callback JSON itself is passed
                                // to joinChatGroup, so its "groupName" key must stay.
                                joinChatGroup(new String[]{json.toString()});
                            }
                        }
                    });
        } else {
            // When offline, the callback carries only errorCode 1, with no groupName or groupdes.
            JSONObject json2 = new JSONObject();
            try {
                json2.put("errorCode", 1);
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
        msg.what = 13;
        Bundle bd = new Bundle();
        bd.putStringArray("data", params);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

}
