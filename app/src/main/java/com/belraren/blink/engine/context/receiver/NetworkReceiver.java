/*
 * Debounces connectivity broadcasts into two delayed checks on one static Handler. Each broadcast
 * cancels and reschedules both tasks, so a burst of broadcasts leads to one run of each. The first
 * task runs after one second. If the network comes back during a call, it rejoins the channel; if
 * no network is active, it forces the signalling connection down. The second task runs after
 * thirty seconds and asks the sniffer manager to connect if a network is available. The handler
 * and flag are static, so every receiver instance feeds the same pending tasks.
 */
package com.belraren.blink.engine.context.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.context.BlinkContext;
import com.belraren.blink.engine.signal.SignalSnifferManager;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Created without an explicit Looper, so it binds to the looper of the thread that first loads
	 * this class, and both runnables run on that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Stays true until the first run that finds an active network. That run only clears the flag,
	 * so no rejoin happens on the initial availability.
	 */
	private static boolean isFirst = true;

	public static Runnable networkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) BlinkContext.getInstance().appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				NetworkInfo wifi = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// true when either Wi-Fi or mobile data is connected
				boolean isConnected = false;

				if (wifi != null
						&& wifi.getState() == android.net.NetworkInfo.State.CONNECTED) {
					isConnected = true;
				} else if (mobile != null) {
					if (mobile.getState() == android.net.NetworkInfo.State.CONNECTED) {
						isConnected = true;
					}
				}

				BinClient binClient = BlinkContext.getInstance()
						.getSingleManager().binClient;

				// Rejoining needs an active, available network. The Wi-Fi or mobile flag above
				// only widens the rejoin condition, alongside the client's own needReconnect.
				if (info != null && info.isAvailable()) {
					if (!isFirst) {
						if (binClient != null && (binClient.needReconnect()
								|| isConnected)) {
							FinLog.e("网络重新可用！！！！！");
							if (BlinkContext.getInstance().getSingleManager() != null) {
								// Rejoin only when a call is in progress; otherwise the
								// availability is just logged.
								if (BlinkContext.getInstance()
										.getAudioVideoClient() != null
										&& BlinkContext.getInstance()
												.getAudioVideoClient()
												.isInCall()) {
									BlinkContext.getInstance()
											.getSingleManager()
											.reJoinChannel();
								}
							}

						}
						FinLog.d("Net work Reveived......Available");
					}
					isFirst = false;
				} else {
					// 强制断开网络信令
					BlinkContext.getInstance().getSingleManager().disConnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	public static Runnable network2Runnable = new Runnable() {
		@Override
		public void run() {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) BlinkContext
						.getInstance().appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				NetworkInfo wifi = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if (wifi != null
						&& wifi.getState() == android.net.NetworkInfo.State.CONNECTED) {
				} else if (mobile != null) {
					if (mobile.getState() == android.net.NetworkInfo.State.CONNECTED) {
					}
				}

				if (info != null && info.isAvailable()) {
					SignalSnifferManager signalSnifferManager = BlinkContext
							.getInstance().getSnifferManager();

					if (signalSnifferManager != null) {
						signalSnifferManager.doConnectSnifferServer();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Removing before posting is what debounces. Broadcasts at 0 s and 0.5 s give one
		// networkRunnable run at 1.5 s and one network2Runnable run at 30.5 s.
		handler.removeCallbacks(networkRunnable);
		// 做一次重连 尝试连
		handler.postDelayed(networkRunnable, 1000);
		handler.removeCallbacks(network2Runnable);
		handler.postDelayed(network2Runnable, 30000);

	}
}
