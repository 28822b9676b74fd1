// Stand-in for the call SDK's UI kit video-call plug-in of the conversation input.
package io.rong.callkit;

public class VideoPlugin extends CallPlugin {
    public VideoPlugin() {
        super(RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO);
    }
}
