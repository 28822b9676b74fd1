/*
 * Sends conference call requests to the server through a shared HttpClientHelper and also acts as
 * the call library's IRongCallSignalSender, fetching media ids and relaying signal messages over
 * HTTP. Each conference method builds a parameter map keyed by call_id, posts it to a fixed path
 * and converts the outcome for the caller's Callback. On failure, the RceErrorCode's integer value
 * is mapped to a ConferenceCallErrorCode; on success, the caller gets either true or the parsed
 * response object. Conference callbacks may be null and are then skipped, while the two
 * signal-sender methods report any failure as -1.
 */
package cn.rongcloud.rce.lib.conference.net;

import android.text.TextUtils;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.conference.ConferenceCallErrorCode;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallSetupInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.calllib.IRongCallSignalSender;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceCallHttpHelper implements IRongCallSignalSender {

    private static final String CONFERENCE_ADD = "/call/conference/add";
    private static final String CONFERENCE_MUTE = "/call/conference/mute";
    private static final String CONFERENCE_PARTICIPANT_STATUS = "/call/conference/participant/status";
    private static final String CONFERENCE_QUIT = "/call/conference/quit";
    private static final String CONFERENCE_REDIAL = "/call/conference/redial";
    private static final String CONFERENCE_REMOVE = "/call/conference/remove";
    private static final String CONFERENCE_START = "/call/conference/start";
    private static final String CONFERENCE_STATUS = "/call/conference/status";
    private static final String CONFERENCE_STOP = "/call/conference/stop";
    private static final String CONFERENCE_UNMUTE = "/call/conference/unmute";
    private static final String MEDIA_ID = "/call/voip/media_id";
    private static final String MESSAGE_SENDER = "/misc/messages";
    /**
     * Set once by the constructor and used for every request; each path constant is passed to it
     * as-is.
     */
    HttpClientHelper httpClientHelper;

    public ConferenceCallHttpHelper(HttpClientHelper httpClientHelper) {
        this.httpClientHelper = httpClientHelper;
    }

    /**
     * Builds the body for single-participant operations: call_id always, plus participant_id and
     * participant_number only when non-empty. For example, a null user id with a phone number
     * yields just call_id and participant_number; if both are empty only call_id is sent, so the
     * request names no participant.
     */
    private Map<String, Object> getHttpRequestBodyParams(String callId, String userId, String phoneNumber) {
        Map<String, Object> params = new HashMap<>();

        params.put("call_id", callId);

        if (!TextUtils.isEmpty(userId)) {
            params.put("participant_id", userId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            params.put("participant_number", phoneNumber);
        }
        return params;
    }

    /**
     * Sends whole lists, unlike the single-participant methods, and leaves out any list that is
     * null or empty; with both empty only call_id is posted.
     */
    public void addParticipants(String callId, List<String> userIdList, List<String> mobileNumberList, final Callback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("call_id", callId);
        if (userIdList != null && userIdList.size() > 0) {
            params.put("participant_ids", userIdList);
        }

        if (mobileNumberList != null && mobileNumberList.size() > 0) {
            params.put("participant_numbers", mobileNumberList);
        }

        httpClientHelper.post(CONFERENCE_ADD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    // The error crosses from RceErrorCode to ConferenceCallErrorCode by integer
                    // value; every conference request below translates failures the same way.
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    // The response body is not read; any successful response is reported as true.
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Targets one participant by user id, phone number or both, and passes back only the parsed
     * status, which becomes NONE when the server sends a code the enum lacks.
     */
    public void getConferenceCallParticipantStatus(String callId, String userId, String mobileNumber, final Callback<ConferenceCallParticipantStatus> callback) {

        Map<String, Object> params = getHttpRequestBodyParams(callId, userId, mobileNumber);
        httpClientHelper.post(CONFERENCE_PARTICIPANT_STATUS, params, new HttpClientHelper.Callback<ConferenceCallParticipantStatusInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(ConferenceCallParticipantStatusInfo conferenceCallParticipantStatusInfo) {
                if (callback != null) {
                    callback.onSuccess(conferenceCallParticipantStatusInfo.getStatus());
                }
            }
        });
    }

    /**
     * Posts only call_id and hands back the whole parsed ConferenceCallInfo, including both
     * participant lists.
     */
    public void getConferenceCallStatus(String callId, final Callback<ConferenceCallInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("call_id", callId);
        httpClientHelper.post(CONFERENCE_STATUS, params, new HttpClientHelper.Callback<ConferenceCallInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(ConferenceCallInfo conferenceCallInfo) {
                if (callback != null) {
                    callback.onSuccess(conferenceCallInfo);
                }
            }
        });
    }

    /**
     * Fetches a numeric media id with a GET and gives it to the call library as a decimal string,
     * so 42 becomes the text 42.
     */
    @Override
    public void getMediaId(final GetMediaIdCallback callback) {

        httpClientHelper.get(MEDIA_ID, new HttpClientHelper.Callback<Integer>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                // The callback is invoked without a null check, so it must be non-null, and the
                // specific RceErrorCode is dropped in favour of -1.
                callback.onError(-1);
            }

            @Override
            public void onSuccess(Integer mediaId) {
                callback.onGotMediaId(mediaId + "");
            }
        });
    }

    /**
     * Mutes one participant chosen through the shared body builder; unmute sends the same body to
     * its own path.
     */
    public void mute(String callId, String userId, String mobileNumber, final Callback<Boolean> callback) {

        Map<String, Object> params = getHttpRequestBodyParams(callId, userId, mobileNumber);
        httpClientHelper.post(CONFERENCE_MUTE, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Sends only call_id, with no participant fields, and reports true on any successful response.
     */
    public void quitConferenceCall(String callId, final Callback<Boolean> callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("call_id", callId);
        httpClientHelper.post(CONFERENCE_QUIT, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Redials one participant identified by user id or phone number, using the same body rules as
     * mute.
     */
    public void redial(String callId, String userId, String mobileNumber, final Callback<Boolean> callback) {

        Map<String, Object> params = getHttpRequestBodyParams(callId, userId, mobileNumber);

        httpClientHelper.post(CONFERENCE_REDIAL, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * The body carries at most one participant_id and one participant_number, so each request
     * names a single participant rather than a list.
     */
    public void removeParticipants(String callId, String userId, String mobileNumber, final Callback<Boolean> callback) {

        Map<String, Object> params = getHttpRequestBodyParams(callId, userId, mobileNumber);
        httpClientHelper.post(CONFERENCE_REMOVE, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Relays a call-library signal through the server's message endpoint as one
     * private-conversation message addressed to every id in targetIds.
     */
    @Override
    public void sendSignal(List<String> targetIds, Message message, String pushContent, String pushData, final SendSignalCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The conversation type goes out as the string form of its integer value.
        params.put("conversation_type", Conversation.ConversationType.PRIVATE.getValue() + "");
        params.put("target_ids", targetIds);
        params.put("object_name", message.getObjectName());
        // The encoded content bytes are turned into a String with the platform default charset;
        // message and its content must be non-null.
        params.put("content", new String(message.getContent().encode()));
        params.put("push_content", pushContent);
        params.put("push_data", pushData);
        params.put("persisted", false);
        params.put("include_sender", 0);

        httpClientHelper.post(MESSAGE_SENDER, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    // Only a generic -1 reaches the call library; the RceErrorCode is dropped.
                    callback.onError(-1);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Unlike addParticipants, both lists are always put in the body, even when null or empty, and
     * success returns the parsed ConferenceCallSetupInfo.
     */
    public void startConferenceCall(String callId, List<String> participantIdList, List<String> participantNumberList, final Callback<ConferenceCallSetupInfo> callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("call_id", callId);
        params.put("participant_ids", participantIdList);
        params.put("participant_numbers", participantNumberList);
        httpClientHelper.post(CONFERENCE_START, params, new HttpClientHelper.Callback<ConferenceCallSetupInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(ConferenceCallSetupInfo conferenceCallSetupInfo) {
                if (callback != null) {
                    callback.onSuccess(conferenceCallSetupInfo);
                }
            }
        });
    }

    /**
     * Sends only call_id; the caller gets true once the server accepts the request.
     */
    public void stopConferenceCall(String callId, final Callback<Boolean> callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("call_id", callId);
        httpClientHelper.post(CONFERENCE_STOP, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Mirror of mute on the unmute path; with both participant fields empty the body names no
     * participant.
     */
    public void unmute(String callId, String userId, String mobileNumber, final Callback<Boolean> callback) {

        Map<String, Object> params = getHttpRequestBodyParams(callId, userId, mobileNumber);

        httpClientHelper.post(CONFERENCE_UNMUTE, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(ConferenceCallErrorCode.valueOf(errorCode.getValue()));
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }
}
