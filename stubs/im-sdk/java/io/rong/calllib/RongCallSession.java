// Stand-in for the call SDK's session: who calls whom, its media, its participants and its times.
package io.rong.calllib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.model.Conversation;

public class RongCallSession {
    private String callId;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private RongCallCommon.CallMediaType mediaType;
    private String callerUserId;
    private String inviterUserId;
    private String selfUserId;
    private String extra;
    private long startTime;
    private long activeTime;
    private long endTime;
    private final List<CallUserProfile> participants = new CopyOnWriteArrayList<>();

    RongCallSession(String callId, Conversation.ConversationType conversationType, String targetId, RongCallCommon.CallMediaType mediaType,
                    String callerUserId, String selfUserId, String extra) {
        this.callId = callId;
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.mediaType = mediaType;
        this.callerUserId = callerUserId;
        this.inviterUserId = callerUserId;
        this.selfUserId = selfUserId;
        this.extra = extra;
        this.startTime = System.currentTimeMillis();
    }

    public String getCallId() {
        return callId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public String getCallerUserId() {
        return callerUserId;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public String getSelfUserId() {
        return selfUserId;
    }

    public String getExtra() {
        return extra;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getActiveTime() {
        return activeTime;
    }

    void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<CallUserProfile> getParticipantProfileList() {
        return participants;
    }
}
