/*
 * Asks the server, over the socket of BinClient.getInstanceNew, for a list of endpoints, measures
 * each one and reports the results back on the same socket. A successful list response is parsed
 * on a new thread. A SnifferTask then runs a UDP exchange against each entry that has a nonzero
 * port and pings the entries that pass or have no port. In onPostExecute it hands the JSON of the
 * ping results to report. Every request here uses method 6, and responses are matched by event
 * number.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.json.module.SnifferNotifyModule;
import com.belraren.blink.engine.binstack.json.parser.GsonParser;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SnifferBroker extends BaseBroker{

	public static final int EVENT_NOTIFY_START = 1;
	public static final int EVENT_GETMEDIASERVERLIST = 3;
	/**
	 * Has the same value, 1, as EVENT_NOTIFY_START, so responses to report are handled by the
	 * EVENT_NOTIFY_START cases in both callbacks.
	 */
	public static final int EVENT_REQUEST_REPORT = 1;

	private String TAG = SnifferBroker.class.getSimpleName();
	private BinSocket _socket;


	public void getSnifferList() {
		// Uses the getInstanceNew client, so the list request and the later report go out on that
		// client's socket.
		_socket = BinClient.getInstanceNew().getSocket();
		BinRequest request = getRequest((byte) 6, EVENT_GETMEDIASERVERLIST);

		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(request, this).sendRequest();
			FinLog.i(TAG,"SnifferBroker  GetSnifferList.....");
		}else{
			FinLog.e("broker init error client == null. sendRequest: BinRequestMethod.EWBService, EVENT_GET");
		}
	}

	@Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
		switch (getEvent(transaction)) {
			case EVENT_NOTIFY_START:
				System.err.println("Ping Test Sniffer request: onResponse Failed! FailType: " + failType);
				break;
			case EVENT_GETMEDIASERVERLIST:
				System.err.println("Sniffer Get list : onResponse Failed! FailType: " + failType);
				break;
		}
	}

	@Override
    public void onResponseOk(final BinTransaction transaction, final BinResponse response) {
		switch (getEvent(transaction)) {
			case EVENT_NOTIFY_START:
				FinLog.i(TAG,"SnifferBroker  report.....onResponseOK");
				break;
			case EVENT_GETMEDIASERVERLIST:
				// Parsing and starting the task happen on a separate thread, so this callback
				// returns without waiting for the JSON conversion.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The response body string is read as a JSON array of SnifferNotifyModule
						// entries.
						List<SnifferNotifyModule> list = GsonParser.jsonToArrayList(response.getBody().getString(), SnifferNotifyModule[].class);
						System.out.println("Sniffer Ping Test message body------"+response.getBody().getString());
						// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
						// instead of queuing on the default serial executor.
						new SnifferTask(list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).start();
				FinLog.i(TAG,"SnifferBroker  getServerList.....onResponseOK");
				break;
		}
    }

	public void report(String jsonBody, String userSessionID){
		_socket = BinClient.getInstanceNew().getSocket();
		BinRequest request = getRequest((byte) 6, EVENT_REQUEST_REPORT);
		// Header 21 carries the given session id (SnifferTask passes "1") and header 20 the stored
		// blink_uuid value; the JSON goes into the body as bytes in the platform default charset.
		addHeader(request, (byte) 21, userSessionID);
		addHeader(request, (byte) 20, BlinkSessionManager.getInstance().getString("blink_uuid"));
		request.addBody(jsonBody.getBytes());

		if (_socket != null && _socket.isConnected()) {
			FinLog.i(TAG,"SnifferBroker  report.....jsonBody : " + jsonBody);
			_socket.getManager().create(request, this).sendRequest();
		} else {
			FinLog.i(TAG,"broker init error client == null. sendRequest:"+request.toHexString());
			System.out.println("Ping Test Sniffer socket: Error !!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Sends a small JSON datagram with type 1 to the module's IP and port and waits for a single
	 * reply of at most 1024 bytes. It returns true only when that reply parses as JSON whose code
	 * is 0. A timeout, a non-numeric port, an unparsable reply or any other exception gives false,
	 * and the socket is closed in every case.
	 */
	private boolean UDPTest(SnifferNotifyModule module) {
		DatagramSocket socket = null;
		boolean flag=false;
		try {
			socket = new DatagramSocket();
			JSONObject object = new JSONObject();
			object.put("type", 1);
			object.put("key", "");
			byte[] buffer = object.toString().getBytes();
			DatagramPacket packet = new DatagramPacket(buffer,buffer.length, InetAddress.getByName(module.IP),Integer.valueOf(module.Port));
			// The timeout governs receive, so a silent endpoint makes receive throw after one
			// second instead of blocking the task.
			socket.setSoTimeout(1000);
			socket.send(packet);

			// A reply longer than 1024 bytes is cut to the buffer size before it is parsed.
			byte[] data = new byte[1024];
			DatagramPacket recPacket = new DatagramPacket(data, data.length);
			socket.receive(recPacket);

			FinLog.d("Sniffer UDPTest....Host: " + recPacket.getAddress().getHostAddress() + " Port: " + recPacket.getPort());
			String recData = new String(recPacket.getData(), 0, recPacket.getLength());
			if (!TextUtils.isEmpty(recData) && new JSONObject(recData).getInt("code") == 0) {
				flag = true;
				FinLog.d("Sniffer UDPTest : Result OK !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		FinLog.d("Sniffer UDPTest....Result: " + flag);
		return flag;
	}

	private class SnifferTask extends AsyncTask<String, Boolean, String>{

		List<SnifferNotifyModule> snifferNotifyModules;

		public SnifferTask(List<SnifferNotifyModule> list){
			this.snifferNotifyModules = list;
		}

		@Override
		protected String doInBackground(String... params) {
			boolean pingResult = true;
			List<Object> pingList = new ArrayList<>();
			for (int i = 0; i < snifferNotifyModules.size(); i++){
				// Reset for each entry. An empty or "0" port skips the UDP test and the entry is
				// pinged anyway, while for example Port "5000" is pinged only if UDPTest returns
				// true.
				pingResult = true;
				SnifferNotifyModule module = snifferNotifyModules.get(i);
				if (!TextUtils.isEmpty(module.Port) && !"0".equals(module.Port) ){
					pingResult = UDPTest(module);
				}
				if (pingResult) {
					// The ping result is collected as returned; entries that fail the UDP test add
					// nothing to the list.
					Object object = Utils.ping(module.IP, module.Interval, module.Count, module.PayloadSize);
					pingList.add(object);
				}
			}
			return GsonParser.moduleTojson(pingList);
		}

		@Override
		protected void onPostExecute(String s) {
			// Any non-empty result is reported, always with the fixed session id "1".
			if (!s.isEmpty()){
				report(s,"1");
			}
		}
	}
}
