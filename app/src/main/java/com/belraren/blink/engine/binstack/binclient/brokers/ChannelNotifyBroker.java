/*
 * Sends channel notifications as method 4 requests, one per event: joined, left and offer request.
 * Each names the fixed channel_id constant in header 18 rather than a channel passed in. No
 * constructor sets _client, so init or setCinClient must supply it before any send method is
 * called, since each one first calls _client.getSocket(). On a disconnected socket the request is
 * dropped and its hex form is logged.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.util.FinLog;

public class ChannelNotifyBroker extends BaseBroker {

    private String TAG = "ChannelNotifyBroker";
    private BinSocket _socket;

    // ============== channel infos ==================
    public final static String channel_id = "0058123456";

    // =========== message ==================
    public final static int EVENT_LEFT = 2;
    /**
     * getEvent compares these numbers against the event carried in header 13 of the request.
     */
    public final static int EVENT_OFFER_REQUEST = 3;
    public final static int EVENT_UPDATE_TALKTYPE = 4;
    public final static int EVENT_JOINED = 1;

    /**
     * Same shape as left and OfferRequest; only the event number differs.
     */
    public void joined() {
        _socket = _client.getSocket();

        BinRequest req = BaseBroker.getRequest((byte) 4,
                EVENT_JOINED);
        addHeader(req, (byte) 18, channel_id);
        if (_socket != null && _socket.isConnected())
            _socket.getManager().create(req, this).sendRequest();
        else
            FinLog.i(TAG, "broker init error client == null. sendRequest:" +
                    req.toHexString());
    }

    public void left() {
        _socket = _client.getSocket();
        BinRequest req = BaseBroker.getRequest((byte) 4,
                EVENT_LEFT);
        addHeader(req, (byte) 18, channel_id);
        if (_socket != null && _socket.isConnected())
            _socket.getManager().create(req, this).sendRequest();
        else
            FinLog.i(TAG, "broker init error client == null. sendRequest:" +
                    req.toHexString());
    }

    public void OfferRequest() {
        _socket = _client.getSocket();

        BinRequest req = BaseBroker.getRequest((byte) 4,
                EVENT_OFFER_REQUEST);
        addHeader(req, (byte) 18, channel_id);
        if (_socket != null && _socket.isConnected())
            _socket.getManager().create(req, this).sendRequest();
        else
            FinLog.i(TAG, "broker init error client == null. sendRequest:" +
                    req.toHexString());
    }


    @Override
    public void onResponseOk(BinTransaction transaction, BinResponse resp) {
        switch (getEvent(transaction)) {
            case EVENT_OFFER_REQUEST:

                break;
        }
    }

    @Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
        switch (getEvent(transaction)) {
            case EVENT_OFFER_REQUEST:

                break;
        }
    }
}
