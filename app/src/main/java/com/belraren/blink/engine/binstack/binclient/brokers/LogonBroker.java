/*
 * Drives the user session over the BinClient socket. logon sends a method-1 request carrying the
 * query string, and a successful logon response marks the broker online and starts a repeating
 * keep-alive timer. A keep-alive success resets a failure counter, and a second failure in a row
 * marks the broker offline, stops the timer and disconnects both BinClient instances. logoff
 * clears isOnline and stops the timer at once, and its successful response disconnects both
 * clients. Each response is matched to its request by the event number that getRequest puts in the
 * request.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.util.FinLog;

import java.util.Timer;
import java.util.TimerTask;

public class LogonBroker extends BaseBroker{

	private String TAG = LogonBroker.class.getSimpleName();
	private BinSocket _socket;

	public static final int EVENT_LOGON = 2;
	public static final int EVENT_KEEP_ALIVE = 4;
	public static final int EVENT_LOGOFF = 5;

	/**
	 * Used both as the delay before the first keep-alive and as the interval between keep-alives:
	 * 60 * 1000 ms, one minute.
	 */
	private static final long KEEP_USER_ALIVE_PERIOD = 60 * 1000;

	private LogonEvents logonEvents = null;
	private Timer keepAliveTimer = null;

	/**
	 * Keep-alive failures since the last logon or keep-alive success; onRespNotOk tears the
	 * session down only when this is already above zero.
	 */
	private int keepAliveFailedTimes = 0;
	public boolean isOnline = false;

	//停止keep alive
	private void exitScheduleKeepAlive(){
		// A cancelled Timer cannot be scheduled again, so the field is nulled and
		// startScheduleKeepAlive builds a new Timer next time.
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}

	//启动keep alive
	private void startScheduleKeepAlive(){
		try {
			// Cancels any running timer first, so a repeated logon success never leaves two timers
			// sending keep-alives.
			exitScheduleKeepAlive();
			if (keepAliveTimer == null) {
				keepAliveTimer = new Timer();
			}
			keepAliveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					keepAlive();
				}
			}, KEEP_USER_ALIVE_PERIOD,KEEP_USER_ALIVE_PERIOD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSocketAuthorized() {
		return _socket == null ? false : _socket.isAuthorized();
	}

	/**
	 * 发送keepalive消息
	 */
	public void keepAlive() {
		// Reads the socket again on each tick, so keep-alives go to whatever socket BinClient
		// holds now; if it is gone or disconnected, the timer stops itself.
		_socket = BinClient.getInstance().getSocket();
		if (_socket != null && _socket.isConnected()) {
			BinRequest request = getRequest((byte) 1, EVENT_KEEP_ALIVE);
			_socket.getManager().create(request, this).sendRequest();
		}else{
			exitScheduleKeepAlive();
			FinLog.e(TAG,"broker init error client == null. sendRequest: keepAlive");
		}
	}

	/**
	 * 发送logoff消息
	 * @param client
	 */
	public void logoff(BinClient client) {
		_socket = client.getSocket();
		BinRequest request = getRequest((byte) 1, EVENT_LOGOFF);
		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(request, this).sendRequest();
		}else{
			FinLog.e(TAG,"broker init error client == null. sendRequest: logoff");
		}
		// Runs whether or not the request was sent, so the broker is offline and the timer is
		// stopped even when the socket was already down.
		isOnline = false;
		exitScheduleKeepAlive();
	}

	public void logon(String loginQueryString, BinClient client) {
		logon(loginQueryString, client, null);
	}

	/**
	 * 发送logon消息
	 * @param loginQueryString
	 * @param client
	 * @param events
	 */
	public void logon(String loginQueryString, BinClient client, LogonEvents events) {
		// Replaces any earlier callback and resets the failure count, so each new session starts
		// with a clean keep-alive history.
		logonEvents = events;
		keepAliveFailedTimes = 0;

		FinLog.i(TAG, "LogonBroker.logon");
		_socket = client.getSocket();
		BinRequest request = getRequest((byte) 1, EVENT_LOGON);
		addHeader(request, (byte) 21, 1L);
		addBody(request, new BinBody(loginQueryString));

		// With no connected socket this only logs, so no response arrives and events never gets
		// onSucceed or onFailed.
		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(request, this).sendRequest();
		}else{
			FinLog.e(TAG,"broker init error client == null. sendRequest: logon");
		}
	}

	/**
	 * logon回调接口
	 */
	public interface LogonEvents
	{
		public void onSucceed();
		public void onFailed();
	}

	@Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
		// Only failures of method-1 requests are handled; failures of any other method are ignored
		// here.
		if (transaction.request().isMethod((byte) 1)) {
			switch (getEvent(transaction)) {
				case EVENT_LOGON:
					FinLog.e(TAG, "Logon failed!");
					if(logonEvents != null) logonEvents.onFailed();
					break;
				case EVENT_KEEP_ALIVE:
					FinLog.e(TAG, "User is offline, try to logon again");
					// One failed keep-alive is tolerated: at 0 the counter only rises to 1. At 1
					// or more, for example after two failures with no success between them, the
					// session is torn down.
					if(keepAliveFailedTimes > 0){
						isOnline = false;
						exitScheduleKeepAlive();
						BinClient.getInstance().disconnect(false);
						BinClient.getInstanceNew().disconnect(false);
					}
					keepAliveFailedTimes++;
					break;
			}
		}
	}

	@Override
    public void onResponseOk(BinTransaction transaction, BinResponse response) {
		switch (getEvent(transaction)) {
			case EVENT_LOGON:
				isOnline = true;
				// The timer starts here and not in logon, so keep-alives begin only after the
				// server accepts the logon, the first one 60 s later.
				startScheduleKeepAlive();
				if(logonEvents != null) logonEvents.onSucceed();
				FinLog.i(TAG, "logon succeed!!");
				break;
			case EVENT_KEEP_ALIVE:
				keepAliveFailedTimes = 0;
				FinLog.i(TAG, "keep alive!");
				break;
			case EVENT_LOGOFF:
				FinLog.i(TAG, "logout succeed!");
				// A logoff reply disconnects both clients with true, while a keep-alive teardown
				// passes false.
				BinClient.getInstance().disconnect(true);
				BinClient.getInstanceNew().disconnect(true);
				break;
		}
	}
}
