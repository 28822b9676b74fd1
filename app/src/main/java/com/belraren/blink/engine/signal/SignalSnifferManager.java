/*
 * Keeps a socket connection to a sniffer server and dispatches what it receives.
 * doConnectSnifferServer splits the static snifferServerUrl into host and port and connects the
 * BinClient, passing this object as both connection callback and receive handler. Once connected,
 * it asks SnifferBroker for the sniffer list. Incoming requests are answered at once, while
 * responses are matched to pending transactions by key and handed to a worker pool.
 * snifferServerUrl and certificate are static, so they must be set before connecting and are
 * shared by all instances.
 */
package com.belraren.blink.engine.signal;

import android.text.TextUtils;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.brokers.SnifferBroker;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketCertificate;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketCallback;
import com.belraren.blink.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessage;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.util.FinLog;

import java.io.InputStream;

public class SignalSnifferManager implements IBinSocketCallback,
		IBinSocketReceiveHandler {
	private static final String TAG = "SignalSnifferManager";
	/**
	 * Static, so the last parsed address is shared by every instance.
	 */
	private static String SERVER_HOST = "";
	private static int SERVER_PORT = 0;
	private SnifferBroker snifferBroker;
	public BinClient binClient = BinClient.getInstanceNew();
	public static InputStream certificate = null;
	BinSocketCertificate cer;
	public static String snifferServerUrl = "";

	public SignalSnifferManager() {
		initBrokers();
	}

	private void initBrokers() {
		snifferBroker = new SnifferBroker();
	}

	private void chooseServer() {
		String[] infos = snifferServerUrl.split(":");
		SERVER_HOST = infos[0];
		SERVER_PORT = Integer.valueOf(infos[1]);
	}

	private void getSnifferList() {
		snifferBroker.getSnifferList();
	}

	@Override
	public void onSendBack(int byteTransferred) {
	}

	@Override
	public void onRecvBack(int byteTransferred) {
	}

	@Override
	public void onconnected() {
		FinLog.i(TAG, "Sniffer Socket Connected....");
		getSnifferList();
	}

	@Override
	public void received(BinMessage message) {
		if (message.isMessageType(BinMessageType.CinRequest)) {
			requestReceived(message.toRequest());
		} else {
			responseReceived(message.toResponse());
		}
	}

	@Override
	public void disconnected() {
	}

	@Override
	public void connectFailed() {
		FinLog.w(TAG, "Sniffer Socket Failed!!!!");
	}

	public void doConnectSnifferServer() {
		try {
			chooseServer();
			if (binClient == null) {
				binClient = BinClient.getInstanceNew();
			}
			// An already connected client is left alone, so repeated calls from the network
			// receiver do not call connect again.
			if (!binClient.isConnected()) {
				if (!TextUtils.isEmpty(SERVER_HOST)) {
					try {
						// The certificate wrapper is built once from the static stream and then
						// reused. Setting the stream to null later drops the wrapper, so the next
						// connect has no certificate.
						if (cer == null && certificate != null) {
							cer = new BinSocketCertificate(null, certificate,
									"", "");
						}
						if (certificate == null) {
							cer = null;
						}
						binClient.connect(SERVER_HOST, SERVER_PORT, this, this,
								cer);

						FinLog.i(TAG, ("Snifferserverlist: do Connect.... "
								+ "Host: " + SERVER_HOST + " Port: " + SERVER_PORT));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void responseReceived(BinResponse response) {
		try {
			// The response key selects the pending transaction. That transaction is queued with
			// the response for the thread pool, and then its key is released.
			if (binClient.getSocket().getManager() != null) {
				BinTransaction transaction = binClient.getSocket().getManager()
						.get(response.getKey());
				BinSocketHandlerThreadPool.addTask(response, transaction);
				transaction.removeKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void requestReceived(BinRequest request) {
		try {
			BinTransaction transaction = binClient.getSocket().getManager()
					.create(request, null);
			transaction.request().getMethod();
			// every incoming request is answered with the same response code
			transaction.sendResponse((byte) -128);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
