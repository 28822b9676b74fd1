// Stand-in for the call SDK's UI kit voice-call plug-in of the conversation input.
package io.rong.callkit;

public class AudioPlugin extends CallPlugin {
    public AudioPlugin() {
        super(RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO);
    }
}
