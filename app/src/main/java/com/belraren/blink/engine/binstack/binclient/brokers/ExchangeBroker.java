/*
 * Sends offer, answer and candidate messages as method 2 requests. Header 10 holds the message
 * type, header 18 the channel, headers 1 and 2 the two ids, and the body the text passed as
 * sdpStr. These requests are built without getRequest, so they carry no header 13 event, and the
 * callbacks use getType instead of getEvent. Successful responses are only logged, and only a
 * failed offer is logged as an error.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.util.FinLog;

import java.util.HashMap;

public class ExchangeBroker extends BaseBroker {
    private String TAG = "ExchangeBroker";

    // ============== channel infos ==================

    private static HashMap<Integer, String> types = new HashMap<Integer, String>();
    /**
     * Keys of the types map, which only turns a type number into a name for log lines.
     */
    public final static int TYPE_OFFER = 1;
    public final static int TYPE_ANSWER = 2;
    public final static int TYPE_CANDIDATE = 3;

    static {
        // Fills the name table once, when the class loads.
        types.clear();
        types.put(TYPE_OFFER, "TYPE_OFFER");
        types.put(TYPE_ANSWER, "TYPE_ANSWER");
        types.put(TYPE_CANDIDATE, "TYPE_CANDIDATE");
    }

    private BinSocket _socket;

    public ExchangeBroker() {
        super._client = BinClient.getInstance();
    }

    /**
     * The publisher and worker ids go into the same headers 1 and 2 that offers and candidates use
     * for their two ids.
     */
    public void exchangAnswer(String channel_id, String publisherId,
                              String workerId, String sdpStr) {
        _socket = _client.getSocket();
        BinRequest req = new BinRequest((byte) 2);
        addHeader(req, (byte) 10, TYPE_ANSWER);
        addHeader(req, (byte) 18, channel_id);
        addHeader(req, (byte) 1, publisherId);
        addHeader(req, (byte) 2, workerId);
        // getBytes() without a charset argument encodes with the platform's default charset.
        req.addBody(sdpStr.getBytes());
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e(TAG, "socket error. sendRequest: exchangAnswer");
        }
    }

    public void exchangCandidate(String channel_id, String fromId, String toId,
                                 String sdpStr) {
        _socket = _client.getSocket();
        BinRequest req = new BinRequest((byte) 2);
        addHeader(req, (byte) 10, TYPE_CANDIDATE);
        addHeader(req, (byte) 18, channel_id);
        addHeader(req, (byte) 1, fromId);
        addHeader(req, (byte) 2, toId);
        req.addBody(sdpStr.getBytes());
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e(TAG, "socket error. sendRequest: exchangCandidate");
        }
    }

    public void exchangOffer(String channel_id, String fromId, String toId,
                             String sdpStr) {
        _socket = _client.getSocket();
        BinRequest req = new BinRequest((byte) 2);
        addHeader(req, (byte) 10, TYPE_OFFER);
        addHeader(req, (byte) 18, channel_id);
        addHeader(req, (byte) 1, fromId);
        addHeader(req, (byte) 2, toId);
        req.addBody(sdpStr.getBytes());
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e(TAG, "socket error. sendRequest:  exchangOffer");
        }
    }

    @Override
    public void onResponseOk(BinTransaction transaction, BinResponse resp) {
        // A type of 0 here means the request had no Type value.
        int type = getType(transaction);
        FinLog.i(TAG, "ExchangeBroker onResponseOk! Event: " + type);
    }

    @Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
        int type = getType(transaction);
        // Failures of answers and candidates are not logged. types.get(type) gives the constant's
        // name; for example, 1 gives TYPE_OFFER.
        if (type == TYPE_OFFER)
            FinLog.e(TAG, "ExchangeBroker onRespNotOk : " + types.get(type)
                    + "    failedType= " + failType);
    }

}
