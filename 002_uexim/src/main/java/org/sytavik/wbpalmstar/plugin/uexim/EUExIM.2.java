package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {

    private ChatFileManager chatFileManager;
    private WWidgetData mWidgetData;
    private Context mmContext;
    /**
     * Static, so callbacks and lifecycle hooks reach the instance across the process. It is reset
     * to null on activity create and destroy.
     */
    public static EUExIM mInstance = null;

    private static ChatService chatService;
    private static boolean boundService = false;
    public static boolean isNeedNotify = false;// 判断是否要在程序回到前台的时候，重新进行登录
    private static String APPIDANDKEY = "appidandkey=";

    private String mOfflineMsgWinName = "";
    private String mOfflineMsgFunName = "";

    private String mOfflineGroupMsgWinName = "";
    private String mOfflineGroupMsgFunName = "";

    ChatService.ChatServiceInfoCallback callback = new ChatService.ChatServiceInfoCallback() {


        @Override
        public void onOffLineMsgChanged(String imName, int userCount, int totalCount) {
            Log.e("EUExIM", "onOffLineMsgChanged()  imName:" + imName + "  userCount:" + userCount + " totalCount:" + totalCount);

            JSONObject json = new JSONObject();
            try {
                json.put("imName", imName);
                json.put("userCount", userCount);
                json.put("totalCount", totalCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = json.toString();

            String js = "javascript:" + "if(uexIM.onOffLineMsg){"
                    + "uexIM.onOffLineMsg(" + 0 + "," + 1 + "," + data + ");}";
            // The named window and function are used only when both are non-empty. Otherwise the
            // default uexIM.onOffLineMsg on the root window is tried.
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
            // boundService follows the login result, and the activity lifecycle hooks below use it
            // to decide whether to log out or unbind.
            if (isOnLine) {
                boundService = true;
            } else {
                boundService = false;
            }
            // The value is inverted relative to isOnLine: "0" is sent when the login succeeded and
            // "1" when it did not.
            String data = (!isOnLine ? 1 : 0) + "";
            jsCallbackString("uexIM.cbLogin", data);
            if (isOnLine) {

                Log.i("djf-EUExIM", "onServiceConnected->onLineCallback->js1 = " + "uexIM.onLine");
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

                json.put("msgId", msgId);
                json.put("chatName", chatName);
                json.put("msgType", type);
                // In the payload, type 1 carries only content and type 4 is a location. Every
                // other type is treated as a file with URL, local path, thumbnail, duration and
                // extra info.
                if (type == 1) {
                    json.put("content", content);
                } else if (type == 4) {
                    // For a location, the incoming content moves to fileName, and content becomes
                    // "lat,lng". For example, 31.2 and 121.5 give "31.2,121.5".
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
                json.put("msgSender", sender);
                json.put("timestamp", time);
                // imId repeats the sender, and dlstatus is always 0 for a freshly received
                // message.
                json.put("imId", sender);
                json.put("dlstatus", 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("djf-EUExIM", "onReceiveMsg-" + json.toString());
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
                    // Same layout as for single chats. groupName is filled from the group id, not
                    // from a display name.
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
                json.put("groupName", groupId);
                json.put("msgSender", sender);
                json.put("timestamp", time);
                json.put("imId", sender);
                json.put("dlstatus", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("djf-EUExIM", "onReceiveGroupMsg-" + json.toString());
            // Group messages are sent to the one-to-one offline target when that target is set,
            // not to the group offline target.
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
                    // parseName keeps only the part of the JID before "@". For example,
                    // "user@server/res" gives "user".
                    json.put("imId", StringUtils.parseName(rosterEntry.getUser()));
                    String show = rosterEntry.getShow();
                    // A null presence is sent as an empty string so JS always receives the key.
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


    /**
     * The static fields outlive an activity, so they are reset for each new one.
     */
    public static void onActivityCreate(Context context) {
        Log.i("EUExIM", "onActivityCreate");
        mInstance = null;
        isNeedNotify = false;
    }

    public static void onActivityResume(Context context) {
        Log.i("EUExIM", "onActivityResume");
        // Re-login on resume needs a live service, an instance, an offline state, stored
        // credentials and isNeedNotify all at once. The stored id and password are replayed
        // through loginMsg.
        if (chatService != null && mInstance != null && !ChatService.isOnLine()) {
            ChaterInfoDao chaterInfoDao = new ChaterInfoDao(context);
            ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
            if (chaterInfo != null && isNeedNotify) {
                JSONObject loginParams = new JSONObject();
                try {
                    loginParams.put("imId", chaterInfo.getImid());
                    loginParams.put("imPassword", chaterInfo.getPwd());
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

    /**
     * Logout happens only when the whole application has gone to the background, not when a single
     * activity stops.
     */
    public static void onActivityStop(Context context) {
        Log.i("EUExIM", "onActivityStop");
        if (boundService) {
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

    /**
     * Order matters here: close the connection, record the logout time, then unbind. The logout
     * time is saved under an empty id when no user is stored.
     */
    public static void onActivityDestroy(Context context) {
        Log.i("uexIM", "onActivityDestroy :  chatService ==> " + chatService + " boundService==>" + boundService);
        if (boundService) {
            if (chatService != null) {
                IMTool.closeConnection();
                ChaterInfoDao chaterInfoDao = new ChaterInfoDao(context);
                String imId = "";
                ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
                if(chaterInfo != null){
                	imId = chaterInfo.getImid();
                }
                chaterInfoDao.saveLogoutTime(imId);

                // unbindService throws IllegalArgumentException if the connection was not bound.
                // That is logged, and boundService is cleared in either case.
                try {
                    if (mInstance != null) {
                        context.getApplicationContext().unbindService(mInstance.mConnection);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    boundService = false;
                }

            }
        }
        // The static references are cleared even if nothing was bound, so the next activity starts
        // clean.
        chatService = null;
        mInstance = null;
        isNeedNotify = false;
    }

    /**
     * 发送消息回调
     */
    public interface SendMsgCallback {
        public void onError(String mid, int errorCode);

        public void onComplete(String mid);

        public void onSending(String mid, int percent);
    }

    SendMsgCallback sendCallback = new SendMsgCallback() {

        @Override
        public void onError(String mid, int errorCode) {
            // Status codes sent: 1 while sending with the current percent, 2 on completion with
            // 100, 3 on error with 0. Only the error case passes 2 as the last argument.
            cbOnSendStatus(3, mid, 0, 2);

        }

        @Override
        public void onComplete(String mid) {
            cbOnSendStatus(2, mid, 100, 0);
        }

        @Override
        public void onSending(String mid, int percent) {
            cbOnSendStatus(1, mid, percent, 0);
        }

    };
    private boolean isInitialedHttpClient = false;


    public EUExIM(Context context, EBrowserView inParent) {
        super(context, inParent);
        chatFileManager = ChatFileManager.getInstance(context);
        mWidgetData = IMUtility.getWidgetData(mBrwView);
        mmContext = mContext.getApplicationContext();
        Log.i("EUExIM", "EUExIM " + this);
        Log.i("EUExIM", "EUExIM TLS : " + IMConfig.START_TLS);
    }

    /**
     * params stays null when the message has no data bundle. Codes not listed, such as 24, 25 and
     * 46, are ignored.
     */
    public void onHandleMessage(Message msg) {

        String[] params = null;

        if (msg == null) {
            return;
        }

        if (msg.getData() != null) {
            params = msg.getData().getStringArray("data");
        }
        switch (msg.what) {
            case 0: {
                sendMsgImageMsg(params);
            }
            break;
            case 1: {
                sendMsgVoiceMsg(params);
            }
            break;
            case 2: {
                sendGroupMsgImageMsg(params);
            }
            break;
            case 3: {
                sendGroupMsgVoiceMsg(params);
            }
            break;
            case 4: {
                // Only group creation uses arg1 in addition to the string parameters.
                createChatGroupMsg(params, msg.arg1);
            }
            break;
            case 5: {
                loginMsg(params);
            }
            break;
            case 6: {
                logoutMsg();
            }
            break;
            case 7: {
                setChatGroupTitleMsg(params);
            }
            break;
            case 8: {
                deleteAllRecordMsg(params);
            }
            break;
            case 9: {
                deleteUserChatRecordMsg(params);
            }
            break;
            case 10: {
                deleteChatGroupRecordMsg(params);
            }
            break;
            case 11: {
                addToBlackListMsg(params);
            }
            break;
            case 12: {
                removeFromBlackListMsg(params);
            }
            break;
            case 13: {
                deleteChatGroupMsg(params);
            }
            break;
            case 14: {
                joinChatGroupMsg(params);
            }
            break;
            case 15: {
                leaveChatGroupMsg(params);
            }
            break;
            case 16: {
                kickFromChatGroupMsg(params);
            }
            break;
            case 17: {
                inviteToChatGroupMsg(params);
            }
            break;
            case 18: {
                refuseInvitationMsg(params);
            }
            break;
            case 19: {
                setNicknameInGroupMsg(params);
            }
            break;
            case 20: {
                getGroupInfoMsg(params);
            }
            break;
            case 21: {
                sendMsgLocationMsg(params);
            }
            break;
            case 22: {
                sendGroupMsgLocationMsg(params);
            }
            break;
            case 23: {
                changeGroupNameMsg(params);
            }
            break;
            case 26: {
                sendMsgFileMsg(params);
            }
            break;
            case 27: {
                sendGroupMsgFileMsg(params);
            }
            break;
            case 28: {
                messageMaskMgr(params, true);
            }
            break;
            case 29: {
                messageMaskMgr(params, false);
            }
            break;
            case 30: {
                groupMessageMaskMgr(params, true);
            }
            break;
            case 31: {
                groupMessageMaskMgr(params, false);
            }
            break;
            case 32: {
                queryMessageMaskListMgr(true);
            }
            break;
            case 33: {
                queryMessageMaskListMgr(false);
            }
            break;
            case 34: {
                setGroupMessageNotDistrubMgr(params, true);
            }
            break;
            case 35: {
                setGroupMessageNotDistrubMgr(params, false);
            }
            break;
            case 36: {
                queryGroupMessageNotDisturbListMgr(false);
            }
            break;
            case 37: {
                getGroupSubjectMsg(params);
            }
            break;
            case 38: {
                joinChatGroupMsgs(params);
            }
            break;
            case 39: {
                downloaderChatMgrMsg(params);
            }
            break;
            case 40: {
                downloaderGroupMgrMsg(params);
            }
            break;
            case 41: {
                getConnectionStatusMsg(params);
            }
            break;
            case 42: {
                deleteAllIMCacheMsg(params);
            }
            break;
            case 43: {
                addRosterMsg(params);
            }
            break;
            case 44: {
                removeRosterMsg(params);
            }
            break;
            case 45: {
                getRostersMsg(params);
            }
            break;
            case 47: {
                isExistsBothRosterMsg(params);
            }
            break;
        }
    }

    /**
     * Every callback fires twice: first as a quoted string under the name given, then as a raw
     * JSON object under a name with "Json" appended. For example, "uexIM.cbgetGroupList" calls
     * cbgetGroupList('...') and then cbGetGroupListJson({...}).
     */
    public void jsCallbackJson(String jsCallbackName, String jsonData) {

        jsCallbackString(jsCallbackName, jsonData);

        // Only these names get their first letter after "cb" raised for the Json variant. Any
        // other name keeps its spelling and just gets "Json" added.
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
        jsCallbackJsonObject(jsCallbackName + "Json", jsonData);

    }

    private void jsCallbackString(String jsCallbackName, String data) {
        // escape the data so it stays inside the single-quoted JS string literal
        String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String js = "javascript:" + "if(" + jsCallbackName + "){"
                + jsCallbackName + "('" + safeData + "');}";
        evaluateRootWindowScript(js);
    }

    /**
     * Data is inserted unquoted, so it must already be a valid JS expression, such as JSON text
     * produced by JSONObject.
     */
    private void jsCallbackJsonObject(String jsCallbackName, String data) {
        String js = "javascript:" + "if(" + jsCallbackName + "){"
                + jsCallbackName + "(" + data + ");}";
        evaluateRootWindowScript(js);
    }

    /**
     * When the static instance is set, every script runs on its view rather than on this object's
     * view.
     */
    private void evaluateRootWindowScript(String script) {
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
        // An empty array returns without any callback. A null array is not checked.
        if (params.length < 1) return;
        String headerUrl = params[0];
        SharedPreferences sp = mmContext.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("headerUrl", headerUrl);
        // commit writes synchronously, so the URL is stored before this method returns.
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
            json = new JSONObject(params[0]);
            IMConfig.SERVER_IP = json.getString("ip");
            // A non-numeric port throws and reports "error params!". SERVER_IP has already been
            // overwritten by then, so a failed call can leave the config partly updated.
            IMConfig.SERVER_PORT = Integer.valueOf(json.getString("port"));
            IMConfig.SERVER_NAME = json.getString("serName");
            if (json.has("startTLS")) {
                // The two lines together make startTLS "0" turn TLS off and any other value, such
                // as "1" or "true", turn it on. If the key is absent, the previous setting stays.
                IMConfig.START_TLS = "0".equals(json.getString("startTLS"));
                IMConfig.START_TLS = !IMConfig.START_TLS;
            }

            // The limit is switched on before the value is parsed. A bad number leaves it on with
            // the previous size, and a value of 0 or less keeps the previous size. Errors here are
            // logged only and do not fail the whole call.
            if (json.has("fileSizeLimit")) {
                try {
                    PrivilegeManager privilegeManager = PrivilegeManager.getIntance(mmContext);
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

            // APPIDANDKEY is static and only gains a suffix while it still ends with "=". So the
            // server name from the first successful call sticks for the whole process, and later
            // calls with another serName do not change it.
            if(APPIDANDKEY.endsWith("=")){
                APPIDANDKEY += IMConfig.SERVER_NAME;
            }

            JSONObject jsonCallback = new JSONObject();
            jsonCallback.put("result", 0);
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
        // Both a missing array and a JSON object without customIMCachePath end with an error
        // callback and leave the cache path unchanged.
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
                    // The path is resolved against the current page URL and widget. If that fails,
                    // the path given by JS is used as it is.
                    customIMCachePath = BUtility.makeRealPath(BUtility.makeUrl(mBrwView.getCurrentUrl(), customIMCachePath), mBrwView.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
                } catch (Exception e) {
                    // keep the given path if it cannot be resolved
                }
                Log.i("EUExIM", "setIMCachePath " + customIMCachePath);
                chatFileManager.setCacheDirPath(customIMCachePath);
            }
        }
    }
}
