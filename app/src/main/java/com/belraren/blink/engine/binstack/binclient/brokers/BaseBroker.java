/*
 * Serves as the shared base for request brokers. It builds requests whose header 13 carries an
 * event number, reads headers back with fixed defaults, and sends requests through the held
 * BinClient. It also turns the three transaction callbacks into two abstract outcomes: a response
 * with code -128 goes to onResponseOk, while any other code, a send failure or a timeout goes to
 * onRespNotOk with a FAILED_TYPE code. A subclass needs _client set by init, setCinClient or its
 * own constructor before the send helpers do anything.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.BinTransactionEvent;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinHeader;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessage;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;

public abstract class BaseBroker implements BinTransactionEvent {

    // none event
    protected static final int NONE_EVENT = 0;

    // Abstract

    protected interface BaseBrokerListener {

    }

    /**
     * Failure codes passed to onRespNotOk: onResponseReceived uses NOT_OK for any response code
     * other than -128, onSendFailed uses SEND_FAILED, and onTimeout uses TIME_OUT.
     */
    public final static byte FAILED_TYPE_NOT_OK = 1;
    public final static byte FAILED_TYPE_SEND_FAILED = 2;
    public final static byte FAILED_TYPE_TIME_OUT = 3;
    public final static byte FAILED_TYPE_UNKNOWN = 4;

    /**
     * Called only from onResponseReceived, with the same response object the transaction holds.
     */
    public abstract void onResponseOk(BinTransaction transaction, BinResponse resp);

    public abstract void onRespNotOk(byte failType, BinTransaction transaction);

    /**
     * Shared by the send helpers; while it is null, sendRequest, sendRequestWithObj and
     * sendRequestWithoutEvent return without sending or logging anything.
     */
    protected BinClient _client;
    protected BaseBrokerListener _listener;

    // =============== message helper =========================

    public static BinRequest getRequest(byte method, long binEvent) {
        // The method byte picks the request kind; subclasses reuse one method for several
        // operations and tell them apart by the event header.
        BinRequest req = new BinRequest(method);
        // header 13 carries the event
        BinHeader header = new BinHeader((byte) 13, binEvent);
        req.addHeader(header);

        return req;
    }

    /**
     * Narrows the request's 64-bit Event value to int so subclasses can switch on their EVENT_
     * constants; a request without an event yields NONE_EVENT (0).
     */
    public int getEvent(BinTransaction transaction) {
        if (transaction.request().Event != null)
            return (int) transaction.request().Event.getInt64();
        return NONE_EVENT;
    }

    /**
     * Works like getEvent but reads the request's Type value; ExchangeBroker relies on it because
     * its requests carry no event header. A missing Type also yields 0.
     */
    public int getType(BinTransaction transaction) {
        if (transaction.request().Type != null)
            return (int) transaction.request().Type.getInt64();
        return NONE_EVENT;
    }

    public static void addBody(BinMessage message, BinBody body) {
        message.addBody(body);
    }

    public static void addBody(BinMessage message, byte[] body) {
        message.addBody(body);
    }

    public static void addHeader(BinMessage message, byte header, String value) {
        message.addHeader(new BinHeader(header, value));
    }

    /**
     * Callers that pass an int, such as event numbers, roles or type constants, land on this
     * overload because Java widens int to long before it would box.
     */
    public static void addHeader(BinMessage message, byte header, long value) {
        message.addHeader(new BinHeader(header, value));
    }

    public static void addHeader(BinMessage message, byte header, byte[] value) {
        message.addHeader(new BinHeader(header, value));
    }

    /**
     * An absent header and a header holding 0 both return 0, so callers cannot tell them apart.
     */
    public static long getLong(BinMessage message, byte header) {
        if (message.containsHeader(header)) {
            BinHeader b = message.getHeader(header);
            return b.getInt64();
        }

        return 0;
    }

    /**
     * Returns null rather than an empty string when the header is absent.
     */
    public static String getString(BinMessage message, byte header) {
        if (message.containsHeader(header)) {
            BinHeader b = message.getHeader(header);
            return b.getString();
        }

        return null;
    }

    public byte[] getValue(BinMessage message, byte header) {
        if (message.containsHeader(header)) {
            BinHeader b = message.getHeader(header);
            return b.getValue();
        }

        return null;
    }

    /**
     * Returns the response's body as text. Returns null when there is no response yet, for example
     * after a send failure or timeout, or when the response has no body.
     */
    public static String getErrMsg(BinTransaction transaction) {
        if (transaction.response() != null
                && transaction.response().getBody() != null) {
            String msg = transaction.response().getBody().getString();
            return msg;
        }

        return null;
    }

    /**
     * Unlike init, a null client is ignored and the current one is kept.
     */
    public void setCinClient(BinClient client) {
        if (client != null)
            this._client = client;
    }

    /**
     * Overwrites both fields, including with null.
     */
    public void init(BinClient client, BaseBrokerListener listener) {
        this._client = client;
        this._listener = listener;
    }

    public void sendRequest(BinRequest request) {
        if (_client != null)
            _client.createTransaction(request, this).sendRequest();
    }

    /**
     * The state object is attached before sending, so it is already in place when a callback for
     * this transaction arrives.
     */
    public void sendRequestWithObj(BinRequest request, Object stateObj) {
        if (_client != null) {
            BinTransaction transaction = _client.createTransaction(request,
                    this);
            transaction.setStateObject(stateObj);
            transaction.sendRequest();
        }

    }

    /**
     * Passes null instead of this broker as the transaction's event target.
     */
    public void sendRequestWithoutEvent(BinRequest request) {
        if (_client != null)
            _client.createTransaction(request, null).sendRequest();
    }

    // ======= Socket Event ===============================

    @Override
    public void onResponseReceived(BinTransaction transaction) {

        // Only code -128 counts as success. Any other code reaches the subclass as
        // onRespNotOk(FAILED_TYPE_NOT_OK, transaction), and the response itself is not passed
        // along.
        if (transaction.response().isResponseCode((byte) -128)) {
            onResponseOk(transaction, transaction.response());
        } else {
            onRespNotOk(FAILED_TYPE_NOT_OK, transaction);
        }

    }

    @Override
    public void onSendFailed(BinTransaction transaction) {
        onRespNotOk(FAILED_TYPE_SEND_FAILED, transaction);
    }

    @Override
    public void onTimeout(BinTransaction transaction) {

        onRespNotOk(FAILED_TYPE_TIME_OUT, transaction);
    }

}
