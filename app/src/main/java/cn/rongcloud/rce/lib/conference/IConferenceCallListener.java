/*
 * Callbacks for the phases of a conference call: starting, then connected with its info, then
 * terminated with a reason. They also report participant status updates, and errors together with
 * the failed operation and its code.
 */
package cn.rongcloud.rce.lib.conference;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallEndReason;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;

/**
 * State of the ongoing conference call, told to the call screen.
 */
public interface IConferenceCallListener {
    void onConferenceCallStarting();

    void onConferenceCallConnected(ConferenceCallInfo conferenceCallInfo);

    void onConferenceCallTerminate(ConferenceCallEndReason reason);

    void onParticipantStatusUpdate(ConferenceCallParticipantStatusInfo participantStatusInfo);

    void onError(ConferenceCallOperation operation, ConferenceCallErrorCode errorCode);
}
