/*
 * Declares the callbacks through which signalling events reach the audio and video side. Most take
 * a channelInfo string naming the channel. Methods declared with throws Exception let
 * implementations pass failures up to callers, which must handle them.
 */
package com.belraren.blink.engine.signal;

import com.blink.IceCandidate;
import com.blink.SessionDescription;

/**
 * SignalEvents for UI, Video and Audio client to talk to each other
 */
public interface SignalEvents {
	void onChannelError(String userInfo);

	void onChannelClose() throws Exception;

	void onOfferRequest(String channelInfo);

	void onRemoteIceCandidate(String channelInfo, IceCandidate candidate) throws Exception;

	void onRemoteIceCandidatesRemoved(String channelInfo, IceCandidate[] candidates) throws Exception;

	void onOfferReceived(String channelInfo, SessionDescription sdp) throws Exception;

	void onRemoteDescription(String channelInfo, SessionDescription sdp) throws Exception;

	void onUserJoined(String channelInfo, long userId, long micType) throws Exception;

	void onUserLeft(String channelInfo, long userId) throws Exception;

	void updateUserTalkType(String channelInfo, long userId);

	void onBlinkVideoViewCreated(String channelInfo);

	void onBlinkVideoViewRenderFrame(String channelInfo);
}
