package com.belraren.blink;

/**
 * Callback sink the engine keeps through setBlinkEngineEventHandler. The two video-view callbacks
 * have empty defaults; every other method must be implemented.
 */
public abstract class BlinkEngineEventHandler {

        public abstract void onUserJoined(String uid, BlinkEngine.UserType userType, long TalkTime);

        public abstract void onUserLeft(String uid);
        /**
         * Called when a user's talk type changes
         */
        public abstract void updateUserTalkType(String uid,long TalkType);
        /**
         * Called when joining the channel has completed
         */
        public abstract void onJoinComplete(boolean success);

        public  abstract void onWhiteBoardURL(String url);

        public abstract void onConnectionStateChanged(BlinkEngine.ConnectionState state);

    /**
     * 发包丢包统计
     * */
    public abstract void onNetworkSentLost( int sentLost );
    /**
     * 收包丢包统计
     * */
    public abstract void onNetworkReceiveLost( int receivedLost );
    public abstract void onLeaveComplete(boolean success);

    /**
     * Called after the video view for the given identifier is created
     * */
    public void onBlinkVideoViewCreated(final String remoteId){}

    /**
     * Called while the video view for the given identifier renders a frame
     * */
    public void onBlinkVideoViewRenderFrame(final String remoteId){

    }
    /**
     * Called with each captured texture frame; returns the texture id to use
     * */
    public abstract int onTextureFrameCaptured(int sourceTextureId,int VideoWidth,int VideoHeight);


}
