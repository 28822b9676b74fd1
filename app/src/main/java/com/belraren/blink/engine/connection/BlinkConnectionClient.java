/*
 * Wraps one native BlinkConnection: it is built in the constructor, adds the local stream unless
 * the user is an observer, and drives the offer/answer exchange. Local descriptions are created
 * and set through localSdpObserver and remote ones through remoteSdpObserver, and onSetSuccess
 * decides what to send and when to flush buffered remote ICE candidates. Both local and remote SDP
 * are rewritten by preferCodec before being applied. PCObserver forwards ICE candidates and
 * streams, starts one-second stats polling on the first remote stream, and runs a timed
 * ICE-restart schedule after a disconnect. Results go out through BlinkConnectionEvents keyed by
 * userID, and close() disposes everything.
 */
package com.belraren.blink.engine.connection;

import android.text.TextUtils;

import com.blink.BlinkConnection;
import com.blink.BlinkConnectionFactory;
import com.blink.DataChannel;
import com.blink.IceCandidate;
import com.blink.Logging;
import com.blink.MediaConstraints;
import com.blink.MediaStream;
import com.blink.RtpReceiver;
import com.blink.SdpObserver;
import com.blink.SessionDescription;
import com.blink.StatsObserver;
import com.blink.StatsReport;
import com.blink.VideoTrack;
import com.belraren.blink.BlinkEngine;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;
import com.belraren.blink.engine.context.BlinkContext;
import com.belraren.blink.engine.view.BlinkVideoViewManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlinkConnectionClient {
  private static final String TAG = "BlinkConnectionClient";
  private BlinkConnection blinkConnection;
  /**
   * Both SDPObservers share one class; the flag passed in tells onSetSuccess whether the local or
   * the remote description just completed.
   */
  private final PCObserver pcObserver = new PCObserver();
  private final SDPObserver localSdpObserver = new SDPObserver(true);
  private final SDPObserver remoteSdpObserver = new SDPObserver(false);
  // Keys for AppRTC constraints
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
  // Period between ICE restart attempts after the connection dropped.
  private static final long ICE_CONNECT_PERIOD = 10000L;

  /**
   * SENDING from the moment the local offer is set and sent until a remote description is applied;
   * DONE otherwise. createOffer and setRemoteDescription read it to resend or reject descriptions.
   */
  private OfferStatus offerStatus = OfferStatus.DONE;
  private boolean isClosing = false;
  /**
   * Non-null means remote candidates are buffered; drainCandidates sets it to null, after which
   * candidates go straight to the connection.
   */
  private LinkedList<IceCandidate> queuedRemoteCandidates;
  private MediaConstraints sdpMediaConstraints;
  /**
   * Last local description after SDP rewriting, resent by createOffer while an offer is still
   * pending.
   */
  SessionDescription localSdp;
  private BlinkConnectionFactory factory;
  private LooperExecutor executor;
  private BlinkConnectionEvents events;
  private MediaStream mediaStream;

  private StatsObserver statsObserver = new StatsObserver() {
    @Override
    public void onComplete(StatsReport[] reports) {
      events.onBlinkConnectionStatsReady(userID, reports);
    }
  };
  /**
   * Selects the offerer or answerer branch in onSetSuccess; set by createOffer and cleared by
   * createAnswer and on creation.
   */
  private boolean isInitiator;
  private Timer timer;
  public String userID;
  private boolean isError;

  BlinkConnectionClient(String userID, BlinkConnectionEvents events, LooperExecutor executor,
      BlinkConnectionFactory factory, MediaStream stream) {
    this.userID = userID;
    this.events = events;
    this.executor = executor;
    this.factory = factory;
    this.mediaStream = stream;
    // If the factory is null the native connection is never built, so every public method turns
    // into a no-op through its null checks.
    createBlinkConnectionInternal();
  }


  private void closeInternal() {
    // A nested call while closing returns at once. The flag is cleared at the end, so a later
    // close runs again and fires onBlinkConnectionClosed again even though blinkConnection is
    // already null.
    if (isClosing) {
      return;
    }
    isClosing = true;
    // The restart timer is cancelled first so it cannot call createOffer on a connection being
    // disposed.
    exitScheduleIce();
    if (blinkConnection != null) {
      if (timer != null) {
        timer.cancel();
      }
      FinLog.d(TAG, "trying to close blink connetion: " + blinkConnection.getClass().toString());
      // The local stream is supplied by the caller, so it is only detached here and not disposed.
      if (mediaStream != null) {
        blinkConnection.removeStream(mediaStream);
      }
      blinkConnection.dispose();
      blinkConnection = null;
      FinLog.d(TAG, "blink connection closed.");
    }
    // Fires even when no native connection was ever created.
    events.onBlinkConnectionClosed(userID);
    isClosing = false;
  }

  private void createBlinkConnectionInternal() {
    if (factory == null || isError) {
      FinLog.e(TAG, "BlinkConnectionFactory is not created");
      return;
    }
    FinLog.d(TAG, "Create blink connection.");
    // A fresh queue per connection buffers candidates that arrive before the SDP exchange allows
    // them.
    queuedRemoteCandidates = new LinkedList<IceCandidate>();

    MediaConstraints pcConstraints = new MediaConstraints();
    pcConstraints.optional.add(
        new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT,
            String.valueOf(BlinkContext.ConfigParameter.isSRTP)));

    FinLog.d(TAG,
        "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(BlinkContext.ConfigParameter.isSRTP));

    List<BlinkConnection.IceServer> iceServers = new ArrayList<BlinkConnection.IceServer>();
    // A single TURN server is configured only when connectionMode is "0"; otherwise the ICE server
    // list stays empty.
    if ("0".equals(BlinkContext.ConfigParameter.connectionMode)) {
      String url = "turn:turn.example:3478?transport=udp";
      String userName = "TURN_USERNAME";
      String password = "TURN_PASSWORD";
      BlinkConnection.IceServer iceServer = new BlinkConnection.IceServer(url, userName, password);
      iceServers.add(iceServer);
    }

    BlinkConnection.RTCConfiguration config = new BlinkConnection.RTCConfiguration(iceServers);
    // TCP candidates are allowed, all media share one bundled transport with RTCP muxed onto RTP,
    // gathering continues after the initial pass, and an ECDSA certificate is used for DTLS.
    config.tcpCandidatePolicy = BlinkConnection.TcpCandidatePolicy.ENABLED;
    config.bundlePolicy = BlinkConnection.BundlePolicy.MAXBUNDLE;
    config.rtcpMuxPolicy = BlinkConnection.RtcpMuxPolicy.REQUIRE;
    config.continualGatheringPolicy = BlinkConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    config.keyType = BlinkConnection.KeyType.ECDSA;

    blinkConnection = factory.createBlinkConnection(config, pcConstraints, pcObserver);
    isInitiator = false;
    // Route native tracing to logcat.
    Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));

    FinLog.d(TAG, "blink connection created." + blinkConnection);

    // Observers add no local stream, so their connection only receives.
    if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer) {  // 观察者不传递本地视频流
      FinLog.i(TAG, "处于观察者模式，不传递本地视频流");
    } else {
      blinkConnection.addStream(mediaStream);
    }
  }


  /**
   * Adds buffered candidates in arrival order and then nulls the queue, so a second call does
   * nothing.
   */
  private void drainCandidates() {
    if (queuedRemoteCandidates != null) {
      FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
      for (IceCandidate candidate : queuedRemoteCandidates) {
        blinkConnection.addIceCandidate(candidate);
      }
      queuedRemoteCandidates = null;
    }
  }

  private void exitScheduleIce() {
    if (IceTimer != null) {
      IceTimer.cancel();
      IceTimer = null;
    }
  }

  /**
   * Builds new constraints on each call that ask to receive audio and video. IceRestart is true
   * only for the restart offers sent by the ICE timer.
   */
  private MediaConstraints getSdpMediaConstraints(boolean restartSdp) {
    sdpMediaConstraints = new MediaConstraints();
    sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    if (restartSdp) {
      sdpMediaConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair("IceRestart", "true"));
    } else {
      sdpMediaConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair("IceRestart", "false"));
    }
    return sdpMediaConstraints;

  }


  /**
   * Starts polling at most once per connection, first after 1 s and then every second, on the
   * Timer thread. It locks the same monitor as close(), so a poll never overlaps disposal.
   */
  private void getStats() {
    if (timer != null || blinkConnection == null || isError) {
      return;
    }
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (BlinkConnectionClient.this) {
          if (blinkConnection == null) {
            return;
          }
          if (!blinkConnection.getStats(statsObserver, null)) {
            FinLog.e(TAG, "getStats() returns false!");
          }
        }
      }
    }, 1000, 1000);
  }


  /**
   * Rewrites SDP text line by line. For the m= line of the requested media, the last match is
   * remembered. A b=AS line with maxRate is appended after a=mid:video, and any line containing
   * extmap:5 is blanked. Each rtpmap matching the codec gets an fmtp line with x-google min and
   * start bitrates. Finally the matched payload type is moved to the front of the m= line, and
   * blank lines are dropped. Callers here always pass isAudio false.
   */
  private String preferCodec(String sdpDescription, String codec, boolean isAudio) {
    String[] lines = sdpDescription.split("\r\n");
    // A single piece after splitting on CRLF means the text uses bare LF, so it is rebuilt with
    // CRLF endings before processing.
    if (lines.length == 1) {
      lines = sdpDescription.split("\n");
      if (lines.length > 0) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
          sb.append(line).append("\r\n");
        }
        sdpDescription = sb.toString();
        lines = sdpDescription.split("\r\n");
      }
    }
    int mLineIndex = -1;
    String codecRtpMap = null;
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    Pattern codecPattern = Pattern.compile(regex);
    String mediaDescription = "m=video ";
    if (isAudio) {
      mediaDescription = "m=audio ";
    }
    String minFmtpStr = "\r\n" + "a=fmtp:%s" + " x-google-min-bitrate=%d;"
        + " x-google-start-bitrate=%d";
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith(mediaDescription)) {
        mLineIndex = i;

      } else {
        if (lines[i].startsWith("a=mid:video")) {
          lines[i] += String.format("\r\n" + "b=AS:%d", BlinkContext.ConfigParameter.maxRate);
        }
        if (lines[i].startsWith("a=candidate")) {
          FinLog.d(TAG, lines[i]);
        }
        if (lines[i].contains("extmap:5")) {
          lines[i] = "";
        }
        // Check for codecRtpMap in a=rtpmap:<payload type> line:
        Matcher codecMatcher = codecPattern.matcher(lines[i]);
        if (codecMatcher.matches()) {
          codecRtpMap = codecMatcher.group(1);
          String fmtpStr;
          // The start bitrate is never below 100: minRate 50 gives min 50 and start 100, while
          // minRate 300 gives 300 for both.
          int startBitRate = BlinkContext.ConfigParameter.minRate < 100 ?
              100 : BlinkContext.ConfigParameter.minRate;
          fmtpStr = String.format(minFmtpStr, codecRtpMap, BlinkContext.ConfigParameter.minRate,
              startBitRate);
          lines[i] += fmtpStr;
        }
      }
    }
    // Even when the codec cannot be preferred, the lines are rejoined so the bandwidth, fmtp and
    // extmap edits are kept.
    if (mLineIndex == -1 || codecRtpMap == null) {
      StringBuilder newSdpDescription = new StringBuilder();
      for (String line : lines) {
        if (!TextUtils.isEmpty(line)) {
          newSdpDescription.append(line).append("\r\n");
        }
      }
      sdpDescription = newSdpDescription.toString();
    }
    if (mLineIndex == -1) {
      FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
    } else if (codecRtpMap == null) {
      FinLog.w(TAG, "No rtpmap for " + codec);
    } else {
      // If several rtpmap lines match, each gets an fmtp line, but only the last payload type is
      // moved forward.
      FinLog.d(TAG,
          "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
      String[] origLineParts = lines[mLineIndex].split(" ");
      // At least one payload type must follow media, port and protocol. For example "m=video 9
      // UDP/TLS/RTP/SAVPF 96 97 100" with payload 100 becomes "m=video 9 UDP/TLS/RTP/SAVPF 100 96
      // 97".
      if (origLineParts.length > 3) {
        StringBuilder newMLine = new StringBuilder();
        int origPartIndex = 0;
        // Format is: m=<media> <port> <proto> <fmt> ...
        newMLine.append(origLineParts[origPartIndex++]).append(" ");
        newMLine.append(origLineParts[origPartIndex++]).append(" ");
        newMLine.append(origLineParts[origPartIndex++]).append(" ");
        newMLine.append(codecRtpMap);
        for (; origPartIndex < origLineParts.length; origPartIndex++) {
          if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
            newMLine.append(" ").append(origLineParts[origPartIndex]);
          }
        }
        lines[mLineIndex] = newMLine.toString();
        FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
      } else {
        FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
      }
      StringBuilder newSdpDescription = new StringBuilder();
      for (String line : lines) {
        if (!TextUtils.isEmpty(line)) {
          newSdpDescription.append(line).append("\r\n");
        }
      }
      sdpDescription = newSdpDescription.toString();
    }
    return sdpDescription;
  }

  /**
   * The log is always written, but the error event is skipped once isError is set.
   */
  private void reportError(final String errorMessage) {
    FinLog.e(TAG, "blink connection error: " + errorMessage);

    if (!isError) {
      events.onBlinkConnectionError(userID, errorMessage);
    }
  }

  /**
   * Restart attempts since the last disconnect; reset to zero on CONNECTED or after a rejoin.
   */
  private Timer IceTimer = null;
  private int IceConnectTimes = 0;

  /**
   * Replaces any running schedule. The first run is at 1 s, then every 10 s. Runs at 1, 11 and 21
   * s send restart offers, which resend the cached offer while one is pending. The run at 31 s
   * stops the timer and asks the single manager to disconnect and rejoin the channel.
   */
  private void startScheduleIce() {
    try {
      if (IceTimer != null) {
        exitScheduleIce();
      }

      IceTimer = new Timer();
      IceTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (IceConnectTimes < 3) {
            createOffer(true);
            IceConnectTimes++;
          } else {
            exitScheduleIce();
            IceConnectTimes = 0;
            BlinkContext.getInstance().getSingleManager().disConnect();
            BlinkContext.getInstance().getSingleManager().reJoinChannel();
          }
        }
      }, 1000, ICE_CONNECT_PERIOD);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  enum OfferStatus {
    SENDING, DONE;
  }

  /**
   * Runs on the executor; while the queue exists, candidates are held until the SDP exchange
   * drains them.
   */
  public void addRemoteIceCandidate(final IceCandidate candidate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (blinkConnection != null && !isError) {
          if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.add(candidate);
          } else {
            blinkConnection.addIceCandidate(candidate);
          }
        }
      }
    });
  }

  public synchronized void close() {
    closeInternal();

  }

  /**
   * Clearing isInitiator makes onSetSuccess send the answer and drain candidates once it is set
   * locally.
   */
  public void createAnswer() {
    if (blinkConnection != null && !isError) {
      FinLog.d(TAG, " create ANSWER");
      isInitiator = false;
      blinkConnection.createAnswer(localSdpObserver, getSdpMediaConstraints(false));
    }
  }

  public void createOffer(boolean restartSdp) {
    if (blinkConnection != null && !isError) {
      // An offer was already sent without a remote reply, so the cached localSdp is resent instead
      // of starting a new negotiation.
      if (offerStatus == OfferStatus.SENDING) {
        FinLog.e(TAG, "已经创建过Offer，本次不创建，再次发送！");
        events.onLocalDescription(userID, localSdp);
      } else {
        FinLog.d(TAG, " Create OFFER");
        isInitiator = true;
        blinkConnection.createOffer(localSdpObserver, getSdpMediaConstraints(restartSdp));
      }
    }
  }

  /**
   * Draining first makes sure buffered candidates are added before any removals run.
   */
  public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (blinkConnection != null && !isError) {
          // Drain the queued remote candidates if there is any so that
          // they are processed in the proper order.
          drainCandidates();
          blinkConnection.removeIceCandidates(candidates);
        }
      }
    });
  }

  public void setRemoteDescription(SessionDescription sdp) {
    if (blinkConnection != null && !isError) {
      // An ANSWER is accepted only while an offer is pending, and a remote OFFER is dropped while
      // the local offer is still pending.
      if (offerStatus == OfferStatus.DONE && sdp.type == SessionDescription.Type.ANSWER) {
        FinLog.e(TAG, "已经设置过一次SDP，放弃本次设置");
        return;
      } else if (offerStatus == OfferStatus.SENDING && sdp.type == SessionDescription.Type.OFFER) {
        FinLog.e(TAG, "有未发送的OFFER SDP，放弃本次设置");
        return;
      }
      // Remote SDP gets the same codec and bitrate rewriting as local SDP.
      String newSdpDescription = preferCodec(sdp.description,
          BlinkContext.ConfigParameter.connectionCodecs, false);

      FinLog.d(TAG, "Set remote SDP:" + newSdpDescription.toString());

      SessionDescription sdpRemote = new SessionDescription(sdp.type,
          newSdpDescription);
      blinkConnection.setRemoteDescription(remoteSdpObserver, sdpRemote);
      // Marked DONE as soon as the call is issued, without waiting for onSetSuccess.
      offerStatus = OfferStatus.DONE;
    } else {
      FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
    }
  }

  private class SDPObserver implements SdpObserver {
    private boolean isSetLocal = false;

    public SDPObserver(boolean isLocal) {
      this.isSetLocal = isLocal;
    }

    @Override
    public void onCreateFailure(final String error) {
      reportError("createSDP error: " + error);
    }

    /**
     * Codec rewriting is skipped in audio-only mode. The result is cached in localSdp before it is
     * set, because onSetSuccess and createOffer send that cached copy.
     */
    @Override
    public void onCreateSuccess(SessionDescription origSdp) {
      String sdpString = origSdp.description;
      String newSdpDescription = sdpString;
      if (!BlinkContext.ConfigParameter.isAudioOnly) {
        newSdpDescription = preferCodec(newSdpDescription,
            BlinkContext.ConfigParameter.connectionCodecs, false);
      }

      final SessionDescription sdp = new SessionDescription(
          origSdp.type, newSdpDescription);
      localSdp = sdp;

      if (blinkConnection != null && !isError) {
        FinLog.d(TAG, "Set local SDP from " + localSdp.type);
        // Always uses localSdpObserver so the set result lands in the local branch of
        // onSetSuccess.
        blinkConnection.setLocalDescription(localSdpObserver, sdp);
      }
    }

    @Override
    public void onSetFailure(final String error) {
      reportError("setSDP error: " + error);
    }

    /**
     * The offerer sends its offer after setting it and marks it SENDING, then drains candidates
     * after the remote answer is set. The answerer sends its answer and drains candidates once it
     * is set locally.
     */
    @Override
    public void onSetSuccess() {
      if (blinkConnection != null && !isError) {
        if (isInitiator) {
          // The offering side sends its local offer, then drains queued candidates
          // once the remote answer has been set.
          if (isSetLocal) {
            FinLog.d(TAG, "Local SDP set succesfully");
            events.onLocalDescription(userID, localSdp); // 发送本地SDP
            offerStatus = OfferStatus.SENDING;
          } else {
            FinLog.d(TAG, "Remote SDP set succesfully");
            // When RemoteSdpObserver set the remote SDP we release
            // candidate handling.
            drainCandidates();
          }
        } else {
          if (isSetLocal) {
            FinLog.d(TAG, "Local SDP set succesfully");
            events.onLocalDescription(userID, localSdp);
            // When LocaSdpObserver set the local SDP we release candidate
            // handling.
            drainCandidates();
          } else {
            FinLog.d(TAG, "Remote SDP set succesfully");
            // When RemoteSdpObserver sets the remote SDP we do nothing
            // until local SDP has been sent.
          }
        }
      }
    }
  }

  private class PCObserver implements BlinkConnection.Observer {
    @Override
    public void onAddStream(final MediaStream stream) {
      // Posted to the main thread. Streams with more than one audio or video track are rejected.
      executor.executeInMainThread(new Runnable() {
        @Override
        public void run() {
          if (blinkConnection == null || isError) {
            return;
          }
          if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
            reportError("Weird-looking stream: " + stream);
            return;
          }
          getStats();
          // The stream label, not this client's userID, names the user, so one connection can
          // carry streams for several users.
          String userID = stream.label();
          FinLog.d(TAG, "onAddStream!!  userid == " + userID);
          events.onIceConnected(userID);

          if (stream.videoTracks.size() == 1) {
            VideoTrack videoTrack = stream.videoTracks.get(0);
            FinLog.d(TAG, "onAddStream!!  videoTrack == " + videoTrack);
            BlinkVideoViewManager.getInstance().setVideoTrack(userID, videoTrack);
          }
        }
      });
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
      reportError("AppRTC doesn't use data channels, but got: " + dataChannel.label()
          + " anyway!");
    }

    /**
     * Local candidates are forwarded asynchronously on the executor, tagged with this client's
     * userID.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          events.onIceCandidate(userID, candidate);
        }
      });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          events.onIceCandidatesRemoved(userID, candidates);
        }
      });
    }

    @Override
    public void onIceConnectionChange(BlinkConnection.IceConnectionState newState) {
      FinLog.e(TAG, "IceConnectionState: " + newState);

      // CONNECTED stops the restart schedule and resets the attempt count; DISCONNECTED starts the
      // schedule.
      if (newState == BlinkConnection.IceConnectionState.CONNECTED) {  // 连接
        exitScheduleIce();
        IceConnectTimes = 0;

      } else if (newState == BlinkConnection.IceConnectionState.DISCONNECTED) {
        startScheduleIce();
      } else if (newState == BlinkConnection.IceConnectionState.FAILED) {
      }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onIceGatheringChange(BlinkConnection.IceGatheringState newState) {
      FinLog.d(TAG, "IceGatheringState: " + newState);
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
      // Only logs; the user's video view is not changed here.
      FinLog.i(TAG, "onRemoveStream -- userId == " + stream.label());
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onSignalingChange(
        BlinkConnection.SignalingState newState) {
      FinLog.d(TAG, "SignalingState: " + newState);
    }
  }
}
