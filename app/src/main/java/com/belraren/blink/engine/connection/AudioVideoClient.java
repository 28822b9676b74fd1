/*
 * Builds the media side of a call. At construction it starts the executor and, when the native
 * library is loaded, creates the connection factory and, for normal users, the audio constraints,
 * camera capturer and local audio and video tracks. Subclasses put these tracks into a stream for
 * their peer connections. Camera switching, hangup, muting and capture-format changes are posted
 * to the shared LooperExecutor, while startCapture, stopCapture and createLocalMediaStream act
 * directly on the caller's thread. Teardown stops capture, lets the subclass close its
 * connections, and then disposes the stream, the sources and finally the factory.
 */
package com.belraren.blink.engine.connection;

import android.content.Context;
import android.os.Build;

import com.blink.AudioSource;
import com.blink.AudioTrack;
import com.blink.BlinkConnectionFactory;
import com.blink.Camera1Enumerator;
import com.blink.CameraEnumerationAndroid;
import com.blink.CameraEnumerator;
import com.blink.CameraVideoCapturer;
import com.blink.EglBase14;
import com.blink.MediaCodecVideoEncoder;
import com.blink.MediaConstraints;
import com.blink.MediaStream;
import com.blink.VideoSource;
import com.blink.VideoTrack;
import com.blink.voiceengine.BlinkAudioManager;
import com.belraren.blink.BlinkEngine;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.binstack.util.LooperExecutor;
import com.belraren.blink.engine.context.BlinkContext;
import com.belraren.blink.engine.view.BlinkVideoViewManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base client that owns the connection factory and the local audio/video tracks.
 */
public abstract class AudioVideoClient implements AudioVideoClientOperator {

	private static final String TAG = "AudioVideoClient";
		
	private static final int MIN_VIDEO_FPS = 15;
	private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
	private static final int MAX_VIDEO_HEIGHT = 640;
	private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
	private static final int MAX_VIDEO_WIDTH = 640;
	private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
	private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
	private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
	private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
	
	private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
	private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
	private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
	private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
	private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
	private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
	private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";

	private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<String, Integer>();
	// AGC config handed to the native layer; overridden per device model from AGC_CONFIG_MAP
	private int agcDefaultConfig = 12;
			
	static{
		// Keys must match Build.MODEL exactly. A model that is not listed keeps the default of 12.
		AGC_CONFIG_MAP.put("Nexus 5", 12);
	}

	boolean isBlinkconnectionFactoryInited=false;
	/**
	 * Maps each user ID given to onUserJoined to its join time. removeBlinkConnection in this
	 * class drops the entry again.
	 */
	public HashMap<String, Long> joinedUsers=new HashMap<String, Long>();
	private Context context;
	BlinkConnectionEvents blinkConnectionEvents;
	LooperExecutor executor;

	private CameraVideoCapturer videoCapturer;
	/**
	 * Set to true only when EGL14 is supported and a shared EGL base context exists. It then makes
	 * createAudioVideoTrack build a texture-capturing camera enumerator.
	 */
	boolean isCaptureToTextureAvailable = false;
	/**
	 * Filled in by createCapturer from the enumerator's device count. switchCameraInternal refuses
	 * to switch below 2.
	 */
	private int numberOfCameras;
	
	BlinkConnectionFactory factory;
	MediaStream mediaStream; 
	private VideoSource videoSource;
	private VideoTrack localVideoTrack;
	private AudioSource audioSource;
	private AudioTrack localAudioTrack;
		
	private MediaConstraints audioConstraints;
	private MediaConstraints videoConstraints;
	
	
//	是否 加载动态库成功
	static boolean isSoLoaded;
	
	static{	
		// Runs once when the class is loaded. On an Exception the flag is cleared and a
		// RuntimeException is thrown, so the class cannot be used.
		try {
			System.loadLibrary("_blink_so");
			isSoLoaded=true;
			FinLog.d(TAG,"'lib_blink_so.so' loaded!");
		} catch (Exception e) {
			e.printStackTrace();
			isSoLoaded=false;
			throw new RuntimeException("load 'lib_blink_so.so' failed!!");
		}	
	}
	
	/**
	 * Private, so every subclass must supply a context, an executor and an event sink.
	 */
	private AudioVideoClient(){}
	
	public AudioVideoClient(Context context,LooperExecutor executor,BlinkConnectionEvents events) {
		this.context=context;
		this.blinkConnectionEvents=events;
		this.executor=executor;
		// The executor is started before anything is posted to it. The factory and tracks below
		// are built on the constructing thread, not on the executor.
		this.executor.requestStart();

		createBlinkConnectionFactory(context);
	}

	/**
	 * In audio-only mode, or when no capturer exists, this only logs an error and changes nothing.
	 */
	private void changeCaptureFormatInternal(int width, int height, int framerate) {
		if (!BlinkContext.ConfigParameter.isAudioOnly && videoCapturer != null) {
			FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
			videoCapturer.changeCaptureFormat(width, height, framerate);
		} else {
			FinLog.e(TAG, "Failed to change capture format. Video: " + BlinkContext.ConfigParameter.isAudioOnly + ". Error : ");
		}
	}
	
	public void changeCaptureFormat(final int width, final int height, final int framerate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				changeCaptureFormatInternal(width, height, framerate);
			}
		});
	}
	
	/**
	 * do release 
	 */
	private void closeInternal() {
		// Capture stops first so no frames reach sources that are about to be disposed. Subclass
		// connections, which were built from mediaStream and the factory, close before either is
		// disposed. An exception in any step skips every later disposal.
		try {
			FinLog.i(TAG,"closing BlinkConnectionFactory");
			if (videoCapturer != null) {
				videoCapturer.stopCapture();
				videoCapturer = null;
				FinLog.i(TAG,"stop videoCapture!");
			}
			closeBlinkConnection();

			if (mediaStream != null){
				mediaStream.dispose();
				mediaStream = null;
			}
			if (videoSource != null) {				
				videoSource.dispose();
				videoSource = null;
				FinLog.i(TAG,"close video source.");
			}
			if(audioSource!=null){
				audioSource.dispose();
				audioSource = null;
				FinLog.i(TAG,"close audio source.");
			}
			if (factory != null) {
				factory.dispose();
				factory = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	private AudioTrack createAudioTrack() {		
		// Needs factory and audioConstraints to exist already. The track ID is the session's
		// blink_uuid followed by "a1".
		audioSource = factory.createAudioSource(audioConstraints);
		localAudioTrack = factory.createAudioTrack(BlinkSessionManager.getInstance().getString("blink_uuid")+"a1",audioSource);
		localAudioTrack.setEnabled(true);
		FinLog.i(TAG,"Create audio track");
		return localAudioTrack;
	}

	private void createAudioVideoTrack() {
		try {
			CameraEnumerator enumerator;
			if (isCaptureToTextureAvailable) {
				enumerator = new Camera1Enumerator(true);
			}
			else {
				enumerator = new Camera1Enumerator(false);
			}
			// Any exception thrown here or in createVideoTrack skips the audio track as well,
			// because both run in this try.
			createCapturer(enumerator);

			// The video track is created only when a camera capturer exists. The audio track is
			// created either way.
			if(videoCapturer == null){
				FinLog.e(TAG, "videoCapture is null");
			}else {
				createVideoTrack(videoCapturer);
			}
			createAudioTrack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createBlinkConnectionFactory(Context context){
		try {
			if (!isSoLoaded) {
				FinLog.e(TAG, ".so library file has not been loaded!");
			}else{
				FinLog.i(TAG, "createBlinkConnectionFactory");
				// An existing factory is kept, so a second call does not initialise the globals
				// again.
				if(factory!=null) {
					FinLog.i(TAG, "factory is not null!");
				}else{
					BlinkAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
					if (!BlinkConnectionFactory.initializeAndroidGlobals(context, true, true, true)) {
						FinLog.e("init", "BlinkConnectionFactory init fail!");
						// On failure the factory stays null and the init flag stays false, so
						// later factory calls in this class would fail.
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(BlinkEngine.ConnectionState.DISCONNECTED);
					}else {
						String fieldTrials = "WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/";
						BlinkConnectionFactory.initializeFieldTrials(fieldTrials);

						BlinkConnectionFactory.Options options = new BlinkConnectionFactory.Options();
						options.disableNetworkMonitor = true;
						// Media encryption is on only when SRTP is configured.
						options.disableEncryption = !BlinkContext.ConfigParameter.isSRTP;
						factory = new BlinkConnectionFactory(options);

						FinLog.e(TAG, "isH264Supported = " + MediaCodecVideoEncoder.isH264HwSupported());
						if (EglBase14.isEGL14Supported()) {
							if (BlinkVideoViewManager.baseContext != null){
								FinLog.i(TAG, "setVideoHwAccelerationOptions");
								factory.setVideoHwAccelerationOptions(BlinkVideoViewManager.baseContext, BlinkVideoViewManager.baseContext);
								isCaptureToTextureAvailable = true;
							}
						}
						// Other user types get a factory but no local tracks, so
						// createLocalMediaStream then adds nothing to the stream.
						if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Normal) {
							createMediaConstraints();
							createAudioVideoTrack();
						}
						// The flag is set before the AGC step. An exception after this point
						// resets it to false in the catch.
						isBlinkconnectionFactoryInited = true;

						FinLog.d("--xxxxxxx-- Build Model : " + Build.MODEL);
						// For example, on a Nexus 5 the lookup returns 12 and agcDefaultConfig is
						// set to 12 before it is passed to the factory.
						if (null != AGC_CONFIG_MAP.get(Build.MODEL)) {
							agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
							FinLog.d("--xxxxxxx---x-x-x-- Build agcDefaultConfig : " + String.valueOf(AGC_CONFIG_MAP.get(Build.MODEL)));
						}
						factory.setDefaultAgcConfig(agcDefaultConfig);
						FinLog.d(TAG, "--xxxxxxx Java AGC set: " + agcDefaultConfig);
					}
				}
			}
		} catch (Exception e) {
			isBlinkconnectionFactoryInited=false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes two passes: first over the front-facing devices, then over the rest. The first
	 * non-null capturer ends the search. With no devices, videoCapturer keeps whatever value it
	 * had.
	 */
	private void createCapturer(CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();
		numberOfCameras = deviceNames.length;

	    // First, try to find front facing camera
	    FinLog.i(TAG, "Looking for front facing cameras.");
	    for (String deviceName : deviceNames) {
	      if (enumerator.isFrontFacing(deviceName)) {
	    	  for(CameraEnumerationAndroid.CaptureFormat format:enumerator.getSupportedFormats(deviceName)){
	    		  FinLog.i("capture format:"+"  ", "W: "+format.width+"   H:"+format.height+"   FPS:"+format.framerate);
	    	  }
	        FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
			videoCapturer = enumerator.createCapturer(deviceName, null);

	        if (videoCapturer != null) {
	          return;
	        }
	      }
	    }

	    // Front facing camera not found, try something else
	    FinLog.i(TAG, "Looking for other cameras.");
	    for (String deviceName : deviceNames) {
	      if (!enumerator.isFrontFacing(deviceName)) {
	    	  FinLog.i(TAG, "Creating other camera capturer.");
			  videoCapturer = enumerator.createCapturer(deviceName, null);

	        if (videoCapturer != null) {
	          return;
	        }
	      }
	    }
	}
		
	/**
	 * Builds only the audio constraints. The plain, goog and goog2 echo cancellers are switched
	 * off, while googDAEchoCancellation, auto gain control, the high-pass filter and noise
	 * suppression are switched on.
	 */
	private void createMediaConstraints() {
		audioConstraints = new MediaConstraints();
		FinLog.i(TAG, "Disabling audio processing");
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "false"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "true"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
	}
	
	private VideoTrack createVideoTrack(CameraVideoCapturer videoCapture) {
		videoSource = factory.createVideoSource(videoCapture);
		// Capture starts with the configured height, width and fps in that argument order.
		// startCapture below uses the same order.
		videoCapture.startCapture(BlinkContext.ConfigParameter.videoHeight,BlinkContext.ConfigParameter.videoWidth,BlinkContext.ConfigParameter.videoFps);
		
		// The video track ID is blink_uuid followed by "v1". The track is disabled in audio-only
		// mode, and it is registered under the local user ID so the local preview can render it.
		localVideoTrack = factory.createVideoTrack(BlinkSessionManager.getInstance().getString("blink_uuid")+"v1",videoSource);
		localVideoTrack.setEnabled(BlinkContext.ConfigParameter.isAudioOnly?false:true);
		BlinkVideoViewManager.getInstance().setVideoTrack(BlinkVideoViewManager.getInstance().localUserId, localVideoTrack);
		FinLog.i(TAG, "Create video track: VIDEO_WIDTH="+BlinkContext.ConfigParameter.videoWidth+" VIDEO_HEIGHT="+BlinkContext.ConfigParameter.videoHeight+" VIDEO_FPS="+BlinkContext.ConfigParameter.videoFps);

		return localVideoTrack;
	}

	private void switchCameraInternal() {

		if (numberOfCameras < 2 || videoCapturer == null) {
			FinLog.e(TAG, "Failed to switch camera. Video: " + BlinkContext.ConfigParameter.isAudioOnly + ". Error : " + ". Number of cameras: " + numberOfCameras);
			return; // No video is sent or only one camera is available or error happened.
		}
		FinLog.i(TAG, "Switch camera");
		videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
			@Override
			public void onCameraSwitchDone(boolean b) {
				// The local renderer's mirroring is set to match the boolean the capturer reports
				// after the switch. Nothing happens when no local renderer exists.
				if (BlinkVideoViewManager.getInstance().getLocalRender() != null) {
					if (b)
						BlinkVideoViewManager.getInstance().getLocalRender().setMirror(true);
					else
						BlinkVideoViewManager.getInstance().getLocalRender().setMirror(false);
				}
			}

			@Override
			public void onCameraSwitchError(String s) {

			}
		});
	}

	/**
	 * must call this before dispose.
	 */
	protected abstract void closeBlinkConnection();
	
	/**
	 * Needs a non-null factory. Only tracks that were actually created are added.
	 * AudioVideoClientP2P hands mediaStream to each connection when that connection is created, so
	 * this must run before the first getBlinkConnection for it to carry local media.
	 */
	public void createLocalMediaStream(String label){
		mediaStream = factory.createLocalMediaStream(label);
		if(localVideoTrack!=null)
			mediaStream.addTrack(localVideoTrack);
		if(localAudioTrack!=null)
			mediaStream.addTrack(localAudioTrack);
	}
	
	@Override
	public BlinkConnectionClient getBlinkConnection(String userID) {
		// The base class keeps no connections, so it returns null and subclasses override it.
		return null;
	}
	
	@Override
	public void hangup() {
		// Returns at once. The teardown happens later on the executor thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal();
			}
		});
	}

	public abstract boolean isInCall();
	
	@Override
	public void muteAudio(boolean mute) {
		// The flag is inverted because the track takes an enabled state. The change lands
		// asynchronously via setAudioEnabled.
		setAudioEnabled(!mute);
	}

	@Override
	public void muteVideo(boolean mute) {
		setVideoEnabled(!mute);
	}

	public void onUserJoined(String userID,long joinTime) {
		this.joinedUsers.put(userID, joinTime);
	}

	public void removeBlinkConnection(String userID) {
		joinedUsers.remove(userID);
	}

	public void setAudioEnabled(boolean enable) {
		final boolean enabled = enable;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The null check covers the case where no track was created, for example for
				// non-normal user types.
				if(localAudioTrack != null){
					localAudioTrack.setEnabled(enabled);
				}
			}
		});
	}
	
	public void setVideoEnabled(boolean enable) {
		final boolean enabled = enable;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if(localVideoTrack != null){
					localVideoTrack.setEnabled(enabled);
				}
			}
		});
	}
	
	/**
	 * Runs on the caller's thread, not the executor. Failures are only printed.
	 */
	public void startCapture() {
		try {
			if(videoCapturer != null)
				videoCapturer.startCapture(BlinkContext.ConfigParameter.videoHeight,BlinkContext.ConfigParameter.videoWidth,BlinkContext.ConfigParameter.videoFps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopCapture() {
		try {
			if (videoCapturer != null) 
				videoCapturer.stopCapture();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void switchCamera() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchCameraInternal();
			}
		});
	}

	@Override
	public void switchSpeaker(boolean enabled) {
	}
}
