package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpClientUtility;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.PEncryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * This is the IM plugin entry point for the web view. The server base, user id and certificate
 * flags are static and shared by all instances.
 */
@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {
    public static String HTTP_IP = "http://";
    private static String APPIDANDKEY = "appidandkey=";
    private static String USER_ID = "";
    private static String hexStr = "0123456789ABCDEF";
    private static boolean isCertificate = false;
    private static boolean isUpdateWidget = false;
    private static ChatService chatService;
    private ChatFileManager chatFileManager;
    private Context mmContext;
    private boolean isInitialedHttpClient = false;
    private WWidgetData mWidgetData;

    /**
     * 获取用户权限，并缓存当前权限
     *
     * @param needCallback 是否要执行UI回调
     */
    private void getUserPrivilegeMsg(final boolean needCallback) {
        // USER_ID is static and shared by all instances. It is read from the stored chatter only
        // while empty. If no chatter is stored, it stays empty and the path ends with
        // "privilege/".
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
        String testUrl = "http://192.168.1.198:8080/" + "baas/4.0/privilege/" + USER_ID;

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
                            // Only a msg longer than two characters is processed. A short value
                            // such as "{}" or "[]" leaves the cached privileges untouched.
                            if (msgResult.length() > 2) {
                                PrivilegeManager privilegeManager = PrivilegeManager.getIntance(mmContext);
                                privilegeManager.savePrivilegeMessage(msgResult);
                                privilegeManager.combineMessageJson(msgResult);
                                // A logout happens only when login is no longer allowed, the
                                // service exists and it reports being online.
                                if (!privilegeManager.isEnableLogin() && chatService != null
                                        && ChatService.isOnLine()) {
                                    // 执行登出操作
                                    logoutMsg();
                                }
                                // When storing messages is not allowed, marked messages are
                                // cleared for every conversation. Message type 1 is routed to the
                                // group store and every other type to the point-to-point store.
                                if (!privilegeManager.isEnableSaveMessage()) {
                                    ChatUserDao chatUserDao = new ChatUserDao(mmContext);
                                    List<ChatUser> chatUserList = chatUserDao.getChatUserList();
                                    int chatUserListSize = chatUserList.size();
                                    for (int i = 0; i < chatUserListSize; i++) {
                                        ChatUser chatUser = chatUserList.get(i);
                                        String chatUserImId = chatUser.getImID();
                                        boolean isDeleteGroupChatMsg = false;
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
                    // A null result is turned into an error JSON, so the JS callback always
                    // receives a JSON string.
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
                // This runs on the HTTP worker thread. Without needCallback, only the privilege
                // cache is updated.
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
        // The server name is appended only while the prefix still ends with "=", so a non-empty
        // name is added once.
        if (APPIDANDKEY.endsWith("=")) {
            APPIDANDKEY = APPIDANDKEY + IMConfig.SERVER_NAME;
        }
        // The tenant is appended to every query. With HTTP_IP "h", domain "roster", an empty param
        // and isNeedUserId true, the result is
        // h/wowImAgent/im/roster?appidandkey=S&tenantID=T&node=U.
        param = param + "&" + "tenantID" + "=" + IMConfig.IM_TENANT_ID;
        String url;
        // When IM_URL is set, param, tenant and user id are left out of the URL. httpRequest then
        // posts appidandkey, appId, softToken and tenantID as form fields instead.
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
        // Each request runs on its own thread named "uexIM_HTTP". The callback is invoked on that
        // thread, not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("uexIM", "url: " + url);
                    // The POST branch with a certificate-aware client is used only when IM_URL is
                    // set and the URL mentions neither "privilege" nor "notice". Every other
                    // request is a plain GET sent with a new DefaultHttpClient.
                    if ((!TextUtils.isEmpty(IMConfig.IM_URL)) && !url.contains("privilege") && !url.contains
                            ("notice")) {
                        initHttpCertificateStatus(mContext,mWidgetData.m_appId);
                        HttpClient httpClient = HttpClientUtility.getNewHttpClient(
                                mContext, url);
                        HttpPost get = new HttpPost(url);
                        // The verification header is computed from the current time for each
                        // request.
                        get.setHeader("appverify", DownloaderMgr.getAppVerifyValue(mWidgetData, System.currentTimeMillis()));
                        get.setHeader("x-mas-app-id", mWidgetData.m_appId);
                        BasicNameValuePair bnv1 = new BasicNameValuePair("appidandkey", IMConfig.SERVER_NAME);
                        // These fields are added to the caller's list itself. Pass a fresh list
                        // for every request, or the same fields are sent more than once.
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
                        // Only status 200 delivers a body to the callback. Other codes are logged
                        // and then fall through to the null callback.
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
                // This line is reached on any status other than 200 and on any exception. The
                // success paths return early, so each request produces exactly one callback, with
                // null meaning failure.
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
            // The work is handed to mHandler. The whole params array travels in the bundle under
            // "data".
            msg.what = 39;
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
            // The work is handed to mHandler. The whole params array travels in the bundle under
            // "data".
            msg.what = 40;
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
                // params[0] must be a JSON object with "imId" and "msgId". A missing key or
                // invalid JSON ends in the error callback.
                JSONObject jsto = new JSONObject(params[0]);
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
            // The thumbnail path is derived from the content for every message type, but it is
            // passed on only for types 2 and 4.
            final String thumbnailPath = chatFileManager.createThumbnailPicFile(chatMsg.getContent()).getAbsolutePath();
            final String senderId = imId;
            // A file status of 2 combined with an existing local file counts as already
            // downloaded. Completion is then reported at once with progress 100 and no network
            // access.
            if (2 == chatMsg.getFileStatus() && new File(localPath).exists()) { // 下载成功
                // Types 2 and 4 carry a thumbnail. It is generated from the local file on a
                // background thread when it is missing.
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
                    // The 9 is the length of "filename=". "x/imweb/FileDownloadWeb?filename=a.jpg"
                    // becomes "a.jpg" and is then rebuilt against the current server base. If
                    // "filename=" is absent, indexOf gives -1, so the substring starts at index 8.
                    url = url.substring(url.indexOf("filename=") + 9);
                }
                // Bare file names get the same base as getUrl: IM_URL when it is set, otherwise
                // HTTP_IP plus "/wowImAgent".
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
                // params[0] must be a JSON object with "groupName" and "msgId". The group name
                // selects the message store.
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
                String url = chatMsg.getServerUrl();
                if (url.contains("imweb/FileDownloadWeb")) {
                    // The 9 is the length of "filename=", so only the bare file name is kept. If
                    // the marker is missing, the cut starts at index 8.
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

                downloaderMgr.download(msgId, url, localPath, "0", imGroupId, msgType);
            }

        } else {
            errorCallback(0, 0, "error params!");
        }
    }

    public interface SendMsgCallback {
        void onSending(String msgId, int progress);

        void onError(String msgId, int status);

        void onComplete(String msgId);
    }

    public interface DownLoadStatusCallback {
        void onDownLoadStatus(int status, String msgId, int progress,
                              String senderId, String fileSize);
    }

    public interface ChatGroupChangeListener {
        void cbRosterStatus(ParticipantStatusBean participantStatus);

        void groupInfo(GroupInfoBean groupInfo);

        void invited(String room, String inviter, String reason);

        void kicked(String room, String actor, String reason, String participant);

        void onChangeGroupRoomName(String room, String oldName, String newName);

        void onDeleteChatGroup(String room);

        void refused(String room, String invitee, String reason);
    }


    /**
     * This runs at most once per instance. The certificate comes from the files directory when the
     * widget has been updated, and from the bundled assets otherwise. The password is looked up by
     * appid.
     */
    private void initHttpCertificateStatus(Context context, String appid) {
        if (!isInitialedHttpClient) {
            checkAppStatus(context, appid);
            if (isCertificate) {
                String cPath = "";
                if (isUpdateWidget) {
                    cPath = context.getFilesDir().getPath() + "/" + "widget" + "/" + "wgtRes" + "/" + "clientCertificate.p12";
                } else {
                    cPath = "file" + ":///" + "android_asset" + "/" + "widget" + "/" + "wgtRes" + "/" + "clientCertificate.p12";
                }
                String cPsw = EUtil.getCertificatePsw(context, appid);
                HttpClientUtility.setCertificate(isCertificate, cPsw, cPath);
            } else {
                HttpClientUtility.setCertificate(isCertificate, null, null);
            }
            isInitialedHttpClient = true;
        }
    }

    /**
     * The "appstatus" resource is hex, decrypted with the appid and split on commas. Fields 8 and
     * 9 switch the static certificate and widget-update flags on. Any failure, including too few
     * fields, is ignored and leaves the flags as they were.
     */
    private void checkAppStatus(Context inActivity, String appid) {
        try {
            String appstatus = ResoureFinder.getInstance().getString(inActivity, "appstatus");
            byte[] AppstatusToByte = HexStringToBinary(appstatus);
            String decryptAppStatus = new String(PEncryption.os_decrypt(AppstatusToByte, AppstatusToByte.length, appid));
            String[] appstatuss = decryptAppStatus.split(",");
            if (appstatuss != null && appstatuss.length != 0) {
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

    /**
     * Each pair of uppercase hex characters gives one byte, so "1F" gives 31. With an odd length
     * the last character is dropped. Lowercase or other characters are not in the table and give
     * no proper value.
     */
    public static byte[] HexStringToBinary(String hexstring) {
        byte[] bts = new byte[hexstring.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = (byte) (((byte) hexStr.indexOf(hexstring.charAt(2 * i))) << 4 | (byte) hexStr.indexOf(hexstring
                    .charAt(2 * i + 1)));
        }
        return bts;
    }

}
