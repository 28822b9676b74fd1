/*
 * Connects to a signaling server and relays channel membership and offer/answer/candidate
 * exchanges between the local engine and remote users. joinChannel stores the session values,
 * resolves the host in cmpServerUrl into a shuffled address list and connects to its first entry.
 * A successful connection triggers a config check and a channel join, while a failed one retries
 * with the next address. Incoming messages enter through received: requests are dispatched to the
 * exchange or channel-notify handler, which call SignalEvents, and are then acknowledged, while
 * responses go to a thread pool with their pending transaction. savedIPs keeps the resolved list
 * so reJoinChannel can start over without resolving again.
 */
package com.belraren.blink.engine.signal;

import android.os.Build;
import android.text.TextUtils;

import com.blink.IceCandidate;
import com.blink.SessionDescription;
import com.belraren.blink.BlinkEngine;
import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.brokers.ChannelBroker;
import com.belraren.blink.engine.binstack.binclient.brokers.ConfigBroker;
import com.belraren.blink.engine.binstack.binclient.brokers.ExchangeBroker;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketCertificate;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketCallback;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessage;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.json.module.User;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;
import com.belraren.blink.engine.context.BlinkContext;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalTransferManager implements IBinSocketCallback, IBinSocketReceiveHandler {

    private static final String TAG = "SignalTransferManager";
    /**
     * Runs the outgoing send tasks and the disconnect; the constructor starts it, so work can be
     * queued as soon as the object exists.
     */
    private final LooperExecutor executor;
    private ChannelBroker channelBroker;
    private ExchangeBroker exchangeBroker;
    private ConfigBroker configBroker;
    private SignalEvents signalEvents;
    private String token;
    private String channelId;
    private String localUserID;
    /**
     * Addresses not yet tried; connectToServer consumes one from the front on each attempt.
     */
    private List<String> serverIPs = new ArrayList<>();
    /**
     * Parsed from cmpServerUrl and shared by every resolved address.
     */
    private int serverPort = 0;
    private String serverIP = "";
    /**
     * Selects the join status: 0 for joinChannel, 1 for reJoinChannel.
     */
    private boolean isReJoin = false;
    /**
     * Copy of the last successful resolution, in its shuffled order, restored by reJoinChannel.
     */
    private List<String> savedIPs = new ArrayList<>();
    public BinClient binClient;
    //服务器地址
    public static String cmpServerUrl = "";
    /**
     * When set, connectToServer wraps it in a BinSocketCertificate for the socket connection.
     */
    public static InputStream certificate = null;

    //配置文件相关参数.
    private static String sdkVersion = "1.0";
    /**
     * Stays "0" unless the session store holds a non-empty "blink_config_version".
     */
    private static String configVersion = "0";
    private static String osType = "1";//1表示Android平台
    private static String osVersion = "";
    private static String deviceModel = "";

    public enum ServerMode {
        EXTERNAL, INTERNAL, TEST, ORACLE
    }

    /**
     * Brokers are created before the executor starts, so queued tasks can always reach
     * exchangeBroker.
     */
    public SignalTransferManager(SignalEvents req, LooperExecutor executor) {
        this.executor = executor;
        binClient = BinClient.getInstance();
        this.signalEvents = req;
        initBrokers();
        executor.requestStart();
    }

    /**
     * Splits on ':' and uses only the first two parts, e.g. "host:9000" gives ip "host" and port
     * 9000. If the port part is missing or not a number, the exception is logged, ip keeps the
     * host part and serverPort keeps its previous value.
     */
    private void chooseServer() {
        if (TextUtils.isEmpty(SignalTransferManager.cmpServerUrl)) {
            FinLog.e("cmpServer url can not be null!");
        } else {
            String ip = "";
            try {
                String[] ipString = SignalTransferManager.cmpServerUrl.split(":");
                ip = ipString[0];
                serverPort = (Integer.valueOf(ipString[1]));
            } catch (Exception e) {
                e.printStackTrace();
                FinLog.e(TAG, "cmpServer url is in wrong format!");
            }
            // Runs even after a format error, so resolution is still attempted with whatever ip
            // holds.
            parseDNSAdrresses(ip);
        }
    }

    private void connectToServer() {
        try {
            // Reached once every resolved address has been consumed by failed attempts, or when
            // resolution produced none; the engine is then told through a broadcast.
            if (serverIPs.size() == 0) {
                FinLog.e(TAG, "no serverIP is available");
                // 通知引擎无可用的CMPServer
                BlinkContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", 1048580);
            } else {
                // Removing the head means each connectFailed retry moves to the next address, and
                // the chain ends when the list is empty.
                serverIP = serverIPs.remove(0);//弹出一个地址，一个地址用于连接，剩下的地址用于重连
                if (binClient == null) {
                    binClient = BinClient.getInstance();
                }
                // An already connected client skips connecting and joins directly, as happens on a
                // rejoin over a live socket.
                if (!binClient.isConnected()) {
                    // The certificate wrapper is built once and reused; it is not rebuilt while
                    // cer is non-null.
                    if (cer == null && certificate != null) {
                        cer = new BinSocketCertificate(null, certificate, "", "");
                    }
                    // Without a certificate stream the connection is made with a null certificate.
                    if (certificate == null) {
                        cer = null;
                    }

                    // This object serves as both the connection callback and the receive handler,
                    // so the outcome arrives later through onconnected or connectFailed.
                    binClient.connect(serverIP, serverPort, this, this, cer);
                    FinLog.i(TAG, "first time to connect!  serverIP:" + serverIP + " serverPort: " + serverPort);
                } else {
                    doJoinChannel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BinSocketCertificate cer;

    /**
     * Gathers SDK, OS and device values and sends them with the stored config version so the
     * config broker can check the client parameters.
     */
    private void doGetConfig() {

        if (!TextUtils.isEmpty(BlinkSessionManager.getInstance().getString("blink_config_version")))
            configVersion = BlinkSessionManager.getInstance().getString("blink_config_version");

        sdkVersion = BlinkEngine.getInstance().getSDKVersion();
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        deviceModel = String.valueOf(Build.MODEL);
        configBroker.CheckClinetParams(sdkVersion, configVersion, osType, osVersion, deviceModel);
    }

    /**
     * Sends the join with status 1 on a rejoin and 0 otherwise. The listener reports each user in
     * the joined list through onUserJoined, skipping empty ids and the local user. An exception
     * from one callback is caught so the rest of the list is still reported.
     */
    private void doJoinChannel() {
        int status = 0;
        if (isReJoin) {
            status = 1;
        }
        channelBroker.join(token, channelId, status, localUserID);
        channelBroker.setOnJoinedListener(new ChannelBroker.OnJoinedListener() {
            @Override
            public void succeed(List<User> usersInList) {
                for (User user : usersInList) {
                    if (!TextUtils.isEmpty(user.userId) && !localUserID.equals(user.userId)) {
                        if (signalEvents != null) {
                            try {
                                signalEvents.onUserJoined(user.userId, user.type, user.talktype);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    FinLog.d("xxxxxx UserJoined ...  talktype : " + user.talktype);
                }
            }
        });
        FinLog.i(TAG, "join channel with channelId==" + channelId + "  status==" + status);
    }

    /**
     * Event codes come from the request's Event header. Code 1 reports a join with the type from
     * header 10 and a talk type from header 22 that defaults to 1 when absent. Code 3 reports an
     * offer request, code 2 a departure, and code 4 a talk-type update. Any other code is ignored.
     * The sender id is always read from header -5.
     */
    private void handleChannelNofity(BinMessage request, long event) {
        try {

            long type = 1;

            String sFrom = "";
            sFrom = request.getHeader((byte) -5).getString();

            if (event == 1L) {

                type = request.getHeader((byte) 10).getInt64();
                long talktype = 1;
                if (request.containsHeader((byte) 22)) {
                    talktype = request.getHeader((byte) 22).getInt64();
                }
                if (signalEvents != null) {
                    signalEvents.onUserJoined(sFrom, type, talktype);
                }
                FinLog.i(TAG, "ChannelNotifyBroker.EVENT_JOINED userID:" + sFrom + "  Type == " + type);

            } else if (event == 3L) {
                if (signalEvents != null) {
                    signalEvents.onOfferRequest(sFrom);
                }
                FinLog.i(TAG, "ChannelNotifyBroker.EVENT_OFFER_REQUEST userID:" + sFrom);

            } else if (event == 2L) {

                type = request.getHeader((byte) 10).getInt64();

                if (signalEvents != null) {
                    signalEvents.onUserLeft(sFrom, type);
                }
                FinLog.i(TAG, "ChannelNotifyBroker.EVENT_LEFT userID:" + sFrom);
            } else if (event == 4L) {
                // Header 22 is required here: if it is absent the call throws, and the catch below
                // drops the notification.
                long talkType = request.getHeader((byte) 22).getInt64();
                if (signalEvents != null) {
                    signalEvents.updateUserTalkType(sFrom, talkType);
                }
                FinLog.d("xxxxxx handleChannelNofity updateUserTalkType " + talkType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 3 carries an ICE candidate, type 1 an offer and type 2 an answer, each parsed from the
     * JSON body. The sender comes from the From field instead of a header. Parse failures are
     * caught, so one bad message does not stop processing.
     */
    private void handleExchange(BinMessage request, long type) {
        try {
            String sFrom = "";
            sFrom = request.From.getString();

            if (type == 3L) {
                if (signalEvents != null) {
                    signalEvents.onRemoteIceCandidate(sFrom, SignalParser.parseCandidateFromJson(request.getBody().getString()));
                }
                FinLog.i(TAG, "ExchangeBroker.TYPE_CANDIDATE userID:" + sFrom);

            } else if (type == 1L) {

                SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, SignalParser.parseSdpFromJson(request.getBody().getString()));
                if (signalEvents != null) {
                    signalEvents.onOfferReceived(sFrom, sdp);
                }
                FinLog.i(TAG, "ExchangeBroker.TYPE_OFFER userID:" + sFrom);

            } else if (type == 2L) {

                SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, SignalParser.parseSdpFromJson(request.getBody().getString()));
                if (signalEvents != null) {
                    signalEvents.onRemoteDescription(sFrom, sdp);
                }
                FinLog.i(TAG, "ExchangeBroker.TYPE_ANSWER userID:" + sFrom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBrokers() {
        channelBroker = new ChannelBroker();
        configBroker = new ConfigBroker();
        exchangeBroker = new ExchangeBroker();
    }

    /**
     * Clears the pending list first, so a failed lookup leaves it empty and connectToServer
     * reports no server. On failure savedIPs keeps its previous contents. Shuffling spreads
     * clients across the resolved addresses.
     */
    private void parseDNSAdrresses(String domain) {
        String ip = "";
        try {
            serverIPs.clear();
            InetAddress[] ips = InetAddress.getAllByName(domain);
            for (InetAddress inetAddress : ips) {
                ip = inetAddress.getHostAddress();
                serverIPs.add(ip);
                FinLog.d(TAG, "serverIP：" + ip);
            }
            Collections.shuffle(serverIPs);
            savedIPs.clear();
            savedIPs.addAll(serverIPs);
        } catch (Exception e) {
            e.printStackTrace();
            FinLog.e(TAG, "解析DSN失败！");
        }
    }

    /**
     * Wraps the request in a transaction, dispatches method 2 to exchange handling and method 4 to
     * channel notifications, and ignores other methods.
     */
    private void requestReceived(BinRequest request) {
        try {
            BinTransaction transaction = binClient.getSocket().getManager().create(request, null);
            BinRequest br = transaction.request();
            switch (br.getMethod()) {
                case 2:
                    handleExchange(transaction.request(), transaction.request().Type.getInt64());
                    break;
                case 4:
                    handleChannelNofity(transaction.request(), transaction.request().Event.getInt64());
                    break;
                default:
                    break;
            }
            // The response code -128 is sent for every method, including ignored ones, and only
            // after the handler returns.
            transaction.sendResponse((byte) -128);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the pending transaction by the response key and queues both for the thread pool. The
     * key is then removed so a repeated response no longer matches.
     */
    private void responseReceived(BinResponse response) {

        try {
            if (binClient.getSocket().getManager() != null) {
                BinTransaction transaction = binClient.getSocket().getManager().get(response.getKey());
                BinSocketHandlerThreadPool.addTask(response, transaction);
                transaction.removeKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The config check is sent before the join, each time the socket connects.
     */
    @Override
    public void onconnected() {
        FinLog.i(TAG, "cinclient connected!");
        doGetConfig();
        doJoinChannel();
    }

    /**
     * Reports the error first and then retries; each retry consumes one more address until none
     * remain.
     */
    @Override
    public void connectFailed() {
        if (signalEvents != null) {
            signalEvents.onChannelError("connectFailed!!");
        }
        FinLog.i(TAG, "cinclient connect failed!!");
        connectToServer();
        FinLog.i(TAG, "Retry to connect with other cmp servers");

    }

    @Override
    public void disconnected() {
    }


    /**
     * Anything that is not a request is treated as a response.
     */
    @Override
    public void received(BinMessage message) {
        if (message.isMessageType(BinMessageType.CinRequest)) {

            requestReceived(message.toRequest());

        } else {

            responseReceived(message.toResponse());
        }
    }

    @Override
    public void onSendBack(int progress) {
    }

    @Override
    public void onRecvBack(int progress) {
    }

    public String getLocalUserID() {
        return localUserID;
    }

    /**
     * Stores the session values and clears the rejoin flag. Resolution runs synchronously on the
     * calling thread before the first connection attempt.
     */
    public void joinChannel(String localUid, String token, String channelId) {
        localUserID = localUid;
        this.token = token;
        this.channelId = channelId;
        isReJoin = false;

        chooseServer();

        connectToServer();
    }

    /**
     * channelId is cleared after the leave is sent, so later send tasks use an empty channel id.
     */
    public void leaveChannel() {
        channelBroker.leave(this.channelId);
        this.channelId = "";
        FinLog.i(TAG, "leave channel");
    }

    public void sendLocalIceCandidateRemovals(String userID, IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
            }

        });
    }

    /**
     * channelId and localUserID are read when the task runs on the executor, not when it is
     * queued.
     */
    public void sendLocalIceCandidate(String userID, final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                exchangeBroker.exchangCandidate(channelId, localUserID, userID, SignalConstructor.constructCandidate(candidate));
                FinLog.i(TAG, "sendLocalIceCandidate:" + candidate.sdp + "\nto:" + userID);
            }

        });
    }

    /**
     * Only OFFER and ANSWER are sent, but every type is logged.
     */
    public void sendSdpSignal(String userID, final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (SessionDescription.Type.OFFER.equals(sdp.type)) {
                    exchangeBroker.exchangOffer(channelId, localUserID, userID, SignalConstructor.constructSdp(sdp.description, sdp.type));

                } else if (SessionDescription.Type.ANSWER.equals(sdp.type)) {

                    exchangeBroker.exchangAnswer(channelId, localUserID, userID, SignalConstructor.constructSdp(sdp.description, sdp.type));

                }
                FinLog.i(TAG, "sendSdpSignal:" + sdp.type + "\nto:" + userID + "\nsdp:" + SignalConstructor.constructSdp(sdp.description, sdp.type));
            }

        });
    }

    public void requestWhiteBoardURL() {
        channelBroker.getEWBURL(channelId);
    }

    /**
     * The disconnect runs on the executor, so sends queued earlier are processed before the socket
     * closes.
     */
    public void disConnect() {
        if (binClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    binClient.disconnect(false);
                    FinLog.d(TAG, "关闭socket通道！");
                }

            });
        }
    }

    /**
     * Restores the saved addresses instead of resolving the host again. isReJoin stays true until
     * the next joinChannel.
     */
    public void reJoinChannel() {
        isReJoin = true;
        serverIPs.clear();
        serverIPs.addAll(savedIPs);
        connectToServer();
    }

    public void updateTalkType() {
        channelBroker.updateTalkType();
    }
}
