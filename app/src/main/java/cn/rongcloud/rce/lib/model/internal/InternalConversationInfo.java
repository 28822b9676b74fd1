package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.ConversationInfo;

import java.util.List;

/**
 * Reply of /conversation?version: conversation settings changed since that version.
 */
public class InternalConversationInfo {
    private List<ConversationInfo> data;
    private long version;

    public List<ConversationInfo> getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
