// Stand-in for the IM SDK's public-service account record.
package io.rong.imlib.model;

import android.net.Uri;

public class PublicServiceProfile {
    private String targetId;
    private String name;
    private Uri portraitUri;
    private Conversation.ConversationType conversationType;

    public String getTargetId() {
        return targetId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }
}
