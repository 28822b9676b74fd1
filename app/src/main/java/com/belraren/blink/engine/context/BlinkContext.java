/*
 * Process-wide singleton that wires the signaling layer to the per-user media connections and
 * reports results to the engine's event handler. Signaling messages arrive through signalEvents
 * and are routed to the AudioVideoClient's connection for that user. Local SDP, ICE and stats come
 * back through blinkConnectionEvents, which sends them out via the SignalTransferManager and turns
 * stats into loss rates. initial(Context) must run before initialAudioVideoClient(), because it
 * sets appContext, the signal manager and the broadcast helper, and registers the receivers that
 * translate join, leave, whiteboard and connection-failure broadcasts into handler callbacks. Most
 * user-facing callbacks are posted to the main thread through the shared LooperExecutor.
 */
package com.belraren.blink.engine.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.blink.IceCandidate;
import com.blink.SessionDescription;
import com.blink.StatsReport;
import com.belraren.blink.BlinkEngine;
import com.belraren.blink.engine.binstack.json.module.StatusReportRecv;
import com.belraren.blink.engine.binstack.json.module.StatusReportSend;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;
import com.belraren.blink.engine.broadcast.DataBroadcast;
import com.belraren.blink.engine.connection.AudioVideoClient;
import com.belraren.blink.engine.connection.AudioVideoClientP2P;
import com.belraren.blink.engine.connection.AudioVideoClientRelay;
import com.belraren.blink.engine.connection.BlinkConnectionClient;
import com.belraren.blink.engine.connection.BlinkConnectionEvents;
import com.belraren.blink.engine.context.receiver.NetworkReceiver;
import com.belraren.blink.engine.signal.SignalEvents;
import com.belraren.blink.engine.signal.SignalSnifferManager;
import com.belraren.blink.engine.signal.SignalTransferManager;
import com.belraren.blink.engine.view.BlinkVideoViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlinkContext {

	public static final String BLINK_CONFIG_PROFILE = "blink_config_profile";

	public static final String BLINK_CONFIG_VERSION = "blink_config_version";

	/**
	 * Key under which initUUID persists the generated id in BlinkSessionManager, so the same id is
	 * reused on later runs.
	 */
	public static final String BLINK_UUID = "blink_uuid";

	/**
	 * The same executor is handed to the signal manager and to the audio/video client, so all
	 * three post work through one executor.
	 */
	private LooperExecutor looperExecutor = new LooperExecutor();

	/**
	 * Null until initial(Context) runs; initialAudioVideoClient and registerServiceReceiver both
	 * depend on it.
	 */
	public Context appContext;

	private DataBroadcast mBroadcast;

	/**
	 * Optional; when set, it receives the parsed send/receive stats after every stats report.
	 */
	public static BlinkDebugCallbacks debugCallbacks;

	private static final BlinkContext instance = new BlinkContext();


	/**
	 * Null until initialAudioVideoClient() runs, and again after releaseAudioVideoClient(). Every
	 * signal handler checks it, so events that arrive with no client are dropped.
	 */
	AudioVideoClient audioVideoClient;


	/**
	 * Static but rebuilt on each call to initial(Context), which passes it signalEvents and the
	 * shared executor.
	 */
	private static SignalTransferManager mSignalManager;

	private static SignalSnifferManager mSignalSnifferManager;



	private BroadcastReceiver localbroadcastReceiver;

	private NetworkReceiver networkReceiver;

	/**
	 * Mutable static settings, read when clients are built and when signals arrive. Changing
	 * connectionMode only affects clients created afterwards, except for the P2P answer check in
	 * onOfferReceived.
	 */
	public static class ConfigParameter {

		public static final String CONNECTION_MODE_P2P = "0";
		public static final String CONNECTION_MODE_RELAY = "1";

		public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
		public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
		public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";

		public static int minRate = 150;    //带宽控制区间最小值
		public static int maxRate = 600;    //最大值

		public static boolean isAudioOnly = false;      //纯音频模式
		public static boolean hasMediaId = false;      //ssrc
		public static boolean enableSendLostReport = false;     //发送丢包率和接受丢包率 loss network packet

		/**
		 * Defaults are taken from the 480p 15fps profile when the class loads.
		 */
		public static int videoWidth = BlinkEngine.BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f.getVideoWidth();
		public static int videoHeight = BlinkEngine.BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f.getVideoHeight();
		public static int videoFps = BlinkEngine.BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f.getVideoFps();

		public static BlinkEngine.UserType userType = BlinkEngine.UserType.Blink_User_Normal;

		//media config
		public static String connectionCodecs = CONNECTION_VIDEO_CODECS_H264;
		/**
		 * Defaults to relay. In P2P mode this side answers incoming offers itself.
		 */
		public static String connectionMode = CONNECTION_MODE_RELAY;
		public static boolean isBeautyFilterUsed = false;
		public static boolean isSRTP = false;


		public static final int TALK_TYPE_ADUIDO = 0;
		public static final int TALK_TYPE_VIDEO = 1;

	}

	/**
	 * The same StatusReportSend and list instances are passed on every call and are cleared at the
	 * start of the next parse, so a listener that keeps them must copy the values.
	 */
	public interface BlinkDebugCallbacks {
		void onConnectionStats(StatusReportSend statusReportSend, List<StatusReportRecv> statusReportRecvs);
	}

	/**
	 * Handlers called by SignalTransferManager. Each one looks up, or lets the client supply, the
	 * connection keyed by userID and applies the remote SDP or ICE data to it.
	 */
	private SignalEvents signalEvents = new SignalEvents() {
		@Override
		public void onChannelClose() throws Exception {

		}

		@Override
		public void onChannelError(String description) {

		}

		@Override
		public void onOfferRequest(final String userID) {
			if (audioVideoClient != null) {
				BlinkConnectionClient blinkConnection = audioVideoClient.getBlinkConnection(userID);
				blinkConnection.createOffer(false);
			}
		}

		@Override
		public void onOfferReceived(final String userID, SessionDescription sdp) throws Exception {
			if (audioVideoClient != null) {
				BlinkConnectionClient blinkConnection = audioVideoClient.getBlinkConnection(userID);
				blinkConnection.setRemoteDescription(sdp);
				// Relay mode only sets the remote description. Only in P2P mode does this side
				// produce the answer.
				if (ConfigParameter.connectionMode.equals(ConfigParameter.CONNECTION_MODE_P2P)) {
					blinkConnection.createAnswer();
				}
			}
		}

		@Override
		public void onRemoteDescription(final String userID, SessionDescription sdp) throws Exception {
			if (audioVideoClient != null) {
				BlinkConnectionClient blinkConnection = audioVideoClient.getBlinkConnection(userID);
				blinkConnection.setRemoteDescription(sdp);
			}
		}

		@Override
		public void onRemoteIceCandidate(final String userID, IceCandidate candidate) throws Exception {
			if (audioVideoClient != null) {
				BlinkConnectionClient blinkConnection = audioVideoClient.getBlinkConnection(userID);
				blinkConnection.addRemoteIceCandidate(candidate);
			}
		}

		@Override
		public void onRemoteIceCandidatesRemoved(final String userID, IceCandidate[] candidates) throws Exception {
			if (audioVideoClient != null) {
				BlinkConnectionClient blinkConnection = audioVideoClient.getBlinkConnection(userID);
				blinkConnection.removeRemoteIceCandidates(candidates);
			}
		}

		@Override
		public void onUserJoined(final String userID, long  role,final long talkType) throws Exception {
			// The client records the user's talk type. Normal users are announced to the app
			// later, from onIceConnected, once media connects; observers are announced right away
			// below.
			if (audioVideoClient != null) {
				audioVideoClient.onUserJoined(userID, talkType);
			}
			// role 2 is an observer
			if(role == 2L){
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						FinLog.i("观察者： #"+userID+"#  加入房间");
						if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onUserJoined(userID, BlinkEngine.UserType.Blink_User_Observer, talkType);
						}
					}
				});
			}
		}



		@Override
		public void onUserLeft(final String userID, long role) throws Exception {
			// Tears down that user's connection first, then notifies the app on the main thread
			// and frees the user's video renderer.
			if (audioVideoClient != null) {
				audioVideoClient.removeBlinkConnection(userID);
			}
				if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
					looperExecutor.executeInMainThread(new Runnable() {
						@Override
						public void run() {
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onUserLeft(userID);
			}
		});
		}
			if(BlinkVideoViewManager.getInstance() != null){
				BlinkVideoViewManager.getInstance().releaseRender(userID);
			}
		}

		@Override
		public void updateUserTalkType(final String userID,final long talkType) {
			looperExecutor.executeInMainThread(new Runnable() {
				@Override
				public void run() {
					// Here the handler is checked inside the posted runnable, so a handler removed
					// before the post runs is not called.
					if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
						BlinkEngine.getInstance().getBlinkEngineEventHandler().updateUserTalkType(userID, talkType);
					}
				}
			});
		}



		@Override
		public void onBlinkVideoViewCreated(final String userID) {
			if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onBlinkVideoViewCreated(userID);
					}
				});
			}
		}

		@Override
		public void onBlinkVideoViewRenderFrame(final String userID) {
			if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
			looperExecutor.executeInMainThread(new Runnable() {
				@Override
				public void run() {
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onBlinkVideoViewRenderFrame(userID);
				}
			});
			}
		}
	};

	/**
	 * Creates the sniffer manager on demand when initial(Context) has not yet built one, then
	 * connects to the sniffer server.
	 */
	public static   Runnable snifferTestRunnable = new Runnable() {
		@Override
		public void run() {
			if(mSignalSnifferManager == null){
				mSignalSnifferManager = new SignalSnifferManager();
			}
			mSignalSnifferManager.doConnectSnifferServer();
		}
	};

	private static Handler handler = new Handler();

	/**
	 * Events from the media connections. Outgoing SDP and ICE go to the signal manager, and the
	 * loss counters below persist between stats reports so rates cover only the last interval.
	 */
	private BlinkConnectionEvents blinkConnectionEvents = new BlinkConnectionEvents() {

		private StatusReportSend statusReportSend;
		private List<StatusReportRecv> statusReportRecvs;
		private int packetSendLossRate;
		private int packetRcvLossRate;

		{
			statusReportSend = new StatusReportSend();
			statusReportRecvs = new ArrayList<>();
			packetSendLossRate = 0;
			packetRcvLossRate = 0;
		}

		@Override
		public void onLocalDescription(String userID, SessionDescription sdp) {
			if (getSingleManager() != null) {
				getSingleManager().sendSdpSignal(userID, sdp);
			}
		}

		@Override
		public void onIceCandidate(String userID, IceCandidate candidate) {
			if (getSingleManager() != null) {
				getSingleManager().sendLocalIceCandidate(userID, candidate);
			}
		}

		@Override
		public void onIceCandidatesRemoved(String userID, IceCandidate[] candidates) {
			if (getSingleManager() != null) {
				getSingleManager().sendLocalIceCandidateRemovals(userID, candidates);
			}
		}

		@Override
		public void onIceConnected(String userID) {
			// Used as the join signal for normal users, since onUserJoined reports only observers.
			if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
				FinLog.i("receive media stream : onIceConnected:--->" + userID);
				// Defaults to 1 (video, matching TALK_TYPE_VIDEO) when the client has no talk type
				// recorded for this user.
				long talkType = 1;
				if(audioVideoClient != null && audioVideoClient.joinedUsers.get(userID) != null){
					talkType = audioVideoClient.joinedUsers.get(userID);
				}
				BlinkEngine.getInstance().getBlinkEngineEventHandler().onUserJoined(userID, BlinkEngine.UserType.Blink_User_Normal, talkType);
			}
		}

		@Override
		public void onIceDisconnected(String userID) {

		}

		@Override
		public void onBlinkConnectionClosed(String userID) {

		}

		@Override
		public void onBlinkConnectionStatsReady(String userID, final StatsReport[] reports) {
			// Parsing runs first so the debug callback and the loss-rate callbacks both see this
			// report's values.
			parseStatusReport(reports);
			if (debugCallbacks != null) {
				debugCallbacks.onConnectionStats(statusReportSend, statusReportRecvs);
			}
				// Loss rates go to the app only when enableSendLostReport is set; otherwise they
				// are computed and discarded.
				if(ConfigParameter.enableSendLostReport){
					if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
				BlinkEngine.getInstance().getBlinkEngineEventHandler().onNetworkSentLost(packetSendLossRate);
				BlinkEngine.getInstance().getBlinkEngineEventHandler().onNetworkReceiveLost(packetRcvLossRate);
					}
				}
		}

		@Override
		public void onBlinkConnectionError(String userID, String description) {

		}

		// The _lastTime fields hold the totals from the previous report, so each rate uses only
		// the packets counted since then.
		int packetsSent = 0;
		int packetsSendLost = 0;

		int packetsSent_lastTime = 0;
		int packetsSendLost_lastTime = 0;

		int packetsRcv = 0;
		int packetsRcvLost = 0;

		int packetsRcv_lastTime = 0;
		int packetsRcvLost_lastTime = 0;

		// Fills statusReportSend and one StatusReportRecv per incoming video stream from the raw
		// WebRTC stats, then derives both loss percentages from how much the cumulative counters
		// grew since the last call.
		private void parseStatusReport(StatsReport[] reports) {
			packetSendLossRate = 0;
			packetRcvLossRate = 0;
			// Receive totals are reset because they are summed across streams below. Send totals
			// are not reset, because they are overwritten instead.
			packetsRcv = 0;
			packetsRcvLost = 0;
			statusReportSend.reset();
			statusReportRecvs.clear();
			for (StatsReport report : reports) {
				try {
					// Only video ssrc reports count, matched on the report's text form; audio
					// streams never affect the rates.
					if (report.type.equals("ssrc") && report.toString().contains("[mediaType: video]")) {
						// The received and sent checks are independent, so one report is parsed as
						// incoming if it mentions packetsReceived and as outgoing if it mentions
						// packetsSent.
						if (report.toString().contains("packetsReceived")) {
							StatusReportRecv statusReportRecv = new StatusReportRecv();
							for (StatsReport.Value value : report.values) {
								if (value.name.equals("googTrackId")) {
									statusReportRecv.googTrackId = value.value;
								}
								if (value.name.equals("googCodecName")) {
									statusReportRecv.googCodecName = value.value;
								}
								if (value.name.equals("googCurrentDelayMs")) {
									statusReportRecv.googCurrentDelayMs = value.value;
								}
								if (value.name.equals("googDecodeMs")) {
									statusReportRecv.googDecodeMs = value.value;
								}
								if (value.name.equals("googFrameHeightReceived")) {
									statusReportRecv.googFrameHeightReceived = value.value;
								}
								if (value.name.equals("googFrameRateDecoded")) {
									statusReportRecv.googFrameRateDecoded = value.value;
								}
								if (value.name.equals("googFrameRateOutput")) {
									statusReportRecv.googFrameRateOutput = value.value;
								}
								if (value.name.equals("googFrameRateReceived")) {
									statusReportRecv.googFrameRateReceived = value.value;
								}
								if (value.name.equals("googFrameWidthReceived")) {
									statusReportRecv.googFrameWidthReceived = value.value;
								}
								if(value.name.equals("packetsLost")){
									statusReportRecv.packetsLost = value.value;
									// Added across all incoming video streams, giving one combined
									// receive total.
									packetsRcvLost += Integer.valueOf(value.value);
								}
								if(value.name.equals("packetsReceived")){
									statusReportRecv.packetsReceived = value.value;
									packetsRcv +=Integer.valueOf(value.value);
								}
							}
							statusReportRecvs.add(statusReportRecv);
						}

						if (report.toString().contains("packetsSent")) {
							for (StatsReport.Value value : report.values) {
								if (value.name.equals("googCodecName")) {
									statusReportSend.googCodecName = value.value;
								}
								if (value.name.equals("googAvgEncodeMs")) {
									statusReportSend.googAvgEncodeMs = value.value;
								}
								if (value.name.equals("googFrameHeightInput")) {
									statusReportSend.googFrameHeightInput = value.value;
								}
								if (value.name.equals("googFrameHeightSent")) {
									statusReportSend.googFrameHeightSent = value.value;
								}
								if (value.name.equals("googFrameRateSent")) {
									statusReportSend.googFrameRateSent = value.value;
								}
								if (value.name.equals("googFrameWidthInput")) {
									statusReportSend.googFrameWidthInput = value.value;
								}
								if (value.name.equals("googFrameWidthSent")) {
									statusReportSend.googFrameWidthSent = value.value;
								}
								if (value.name.equals("googFrameRateInput")) {
									statusReportSend.googFrameRateInput = value.value;
								}
								if(value.name.equals("packetsLost")){
									statusReportSend.packetsLost = value.value;
									// Assigned, not added, so with several outgoing video reports
									// the last one processed supplies the send counters.
									packetsSendLost = Integer.valueOf(value.value);
								}
								if(value.name.equals("packetsSent")){
									statusReportSend.packetsSent = value.value;
									packetsSent = Integer.valueOf(value.value);
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure such as a non-numeric count in Integer.valueOf skips the rest of
					// this report only. Fields already copied from it are kept, and the loop
					// continues with the next report.
					e.printStackTrace();
				}
			}
			// Rate = new lost * 100 / (new received + new lost). For example, 90 more received and
			// 10 more lost gives 10 * 100 / 100 = 10. If either counter went down, the rate stays
			// at the 0 set above.
			if((packetsRcv - packetsRcv_lastTime) >= 0 && (packetsRcvLost - packetsRcvLost_lastTime) >= 0){
				// No new packets in the interval is reported as total loss (100) rather than
				// dividing by zero.
				if((packetsRcv - packetsRcv_lastTime) == 0 ){
					packetRcvLossRate = 100;
				}else{
					packetRcvLossRate =(packetsRcvLost - packetsRcvLost_lastTime)*100/((packetsRcv - packetsRcv_lastTime)+(packetsRcvLost - packetsRcvLost_lastTime));
				}
			}
			// The baseline is updated even when the counters went down, so the next interval is
			// measured from the new values.
			packetsRcv_lastTime = packetsRcv;
			packetsRcvLost_lastTime = packetsRcvLost;

			// Both deltas must be positive, so an interval with no new losses leaves the send rate
			// at 0. For example, 200 more sent and 50 more lost gives 50 * 100 / 250 = 20.
			if((packetsSent - packetsSent_lastTime) > 0 && (packetsSendLost - packetsSendLost_lastTime) > 0){
				packetSendLossRate =(packetsSendLost - packetsSendLost_lastTime)*100/((packetsSent - packetsSent_lastTime)+(packetsSendLost - packetsSendLost_lastTime));
			}
			packetsSent_lastTime = packetsSent;
			packetsSendLost_lastTime = packetsSendLost;

		}
	};

	/**
	 * Private so that getInstance() returns the one eagerly created instance.
	 */
	private BlinkContext() {

	}

	public static BlinkContext getInstance() {
		return instance;
	}

	/**
	 * Generates a random UUID only when none is stored yet, and persists it so later runs reuse
	 * the same value.
	 */
	private void initUUID() {
		String uuid = BlinkSessionManager.getInstance().getString(BLINK_UUID);
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			uuid.replaceAll("-", "0");
			BlinkSessionManager.getInstance().put(BLINK_UUID, uuid);
		}
	}

	/**
	 * Requires mBroadcast to be set, so it must run after initial(Context) creates the
	 * DataBroadcast.
	 */
	private void registerLocalBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("event_join_channel");
		intentFilter.addAction("event_leave_channel");
		intentFilter.addAction("event_connection_failed");
		intentFilter.addAction("event_get_ewb");


		localbroadcastReceiver = mBroadcast.getReceiver(new DataBroadcast.DataBroadcasterListener() {
			@Override
			public void onReceive(String actiion,int code,Bundle bundle) {
				// code 1048579 reports success, 1048580 failure
				if("event_join_channel".equals(actiion)){
					if(1048579 == code){
						if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onJoinComplete(true);
							// After a successful join while a call is active, it starts
							// negotiation by creating an offer on the connection keyed by the
							// local user id.
							if(audioVideoClient != null && getSingleManager() != null && audioVideoClient.isInCall()){
								BlinkConnectionClient firstBlinkConnection = audioVideoClient.getBlinkConnection(getSingleManager().getLocalUserID());
								firstBlinkConnection.createOffer(true);
							}
						}
					}else if(1048580 == code){
						if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onJoinComplete(false);
						}
					}
				}else if("event_leave_channel".equals(actiion)){
					if(1048579 == code){
						if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onLeaveComplete(true);
						}
					}else if(1048580 == code){
						if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
							BlinkEngine.getInstance().getBlinkEngineEventHandler().onLeaveComplete(false);
						}
					}

					// The signal manager is disconnected after a leave event whatever the result
					// code was.
					if(getSingleManager() != null){
						getSingleManager().disConnect();
					}
				}else if("event_get_ewb".equals(actiion)){
					if (1048579 == code && BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
						// On success the whiteboard URL is read from the bundle's "key" entry. Any
						// other code reports an empty string.
						String url = bundle.getString("key");
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onWhiteBoardURL(url);
					}else if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onWhiteBoardURL("");
					}
				}else if("event_connection_failed".equals(actiion)){
					if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(BlinkEngine.ConnectionState.DISCONNECTED);
					}
				}

			}
		});
		mBroadcast.registerReceiver(localbroadcastReceiver,intentFilter);
	}

	private void registerServiceReceiver(){
		// Watches system connectivity changes. NetworkReceiver is registered on the application
		// context.
		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new NetworkReceiver();
		appContext.registerReceiver(networkReceiver, intentFilter);
	}

	public AudioVideoClient getAudioVideoClient() {
		return audioVideoClient;
	}

	public DataBroadcast getBroadcast() {
		return mBroadcast;
	}

	public SignalEvents getSignalEvents() {
		return signalEvents;
	}

	public SignalTransferManager getSingleManager() {
		return mSignalManager;
	}

	public SignalSnifferManager getSnifferManager() {
		return mSignalSnifferManager;
	}

	/**
	 * Order matters: appContext is set first because the session manager and both receivers use
	 * it. BlinkSessionManager.init must precede initUUID, which reads from it, and mBroadcast must
	 * exist before the local receiver is registered.
	 */
	public void initial(Context _context) {
		appContext = _context;
		mSignalManager = new SignalTransferManager(signalEvents, looperExecutor);
		mSignalSnifferManager = new SignalSnifferManager();
		mBroadcast = new DataBroadcast(_context);

		BlinkSessionManager.init(appContext);
		initUUID();

		this.registerLocalBroadcastReceiver();
		this.registerServiceReceiver();
	}

	/**
	 * Chooses relay when connectionMode starts with "1"; any other value builds a P2P client. Each
	 * call replaces the previous client.
	 */
	public AudioVideoClient initialAudioVideoClient() {
		if (ConfigParameter.connectionMode.startsWith(ConfigParameter.CONNECTION_MODE_RELAY)) {
			audioVideoClient = new AudioVideoClientRelay(appContext, looperExecutor,blinkConnectionEvents);
		} else {
			audioVideoClient = new AudioVideoClientP2P(appContext, looperExecutor,blinkConnectionEvents);
		}

		return audioVideoClient;
	}

	/**
	 * Only drops the reference. The signal handlers then ignore incoming events until a new client
	 * is created.
	 */
	public void releaseAudioVideoClient() {
		audioVideoClient = null;
	}

}
