/*
 * Holds the state of one conference call: who is in it now, split into user IDs and external phone
 * numbers, each with its own status list, plus history lists that keep everyone who has ever been
 * added. The init methods seed the lists with DIALING entries, the set methods replace a status
 * list and rebuild the membership lists from it, and updateParticipantStatus routes each change by
 * whether a number is given. A QUIT status removes the member from the current lists and status
 * lists, but the history lists keep it. Getters return the live lists, so a caller's changes to
 * them change the session.
 */
package cn.rongcloud.rce.lib.conference;

import android.text.TextUtils;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallStatus;

import java.util.ArrayList;
import java.util.List;

public class ConferenceCallSession {

    private String initiator;

    private long startTime;

    private long endTime;

    private long expiredTime;

    /**
     * participantIds and participantsStatus are kept in step: the ID list answers membership
     * checks, and the status list holds the status for each of those IDs; the number lists pair
     * the same way.
     */
    private List<String> participantIds = new ArrayList<>();
    private ArrayList<ConferenceCallParticipantStatusInfo> participantsStatus = new ArrayList<>();
    private List<String> participantNumbers = new ArrayList<>();
    private ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantsStatus = new ArrayList<>();

    /**
     * History lists only grow, except through clear, so a member who quits and rejoins appears
     * once.
     */
    private List<String> historyParticipantIds = new ArrayList<>();
    private List<String> historyParticipantNumbers = new ArrayList<>();

    private String callId;
    private ConferenceCallStatus status;

    /**
     * Adds only when absent, so repeated joins never duplicate a number in either list, and the
     * history keeps first-seen order.
     */
    private void addExternalParticipant(String number) {
        if (!participantNumbers.contains(number))
            participantNumbers.add(number);
        if (!historyParticipantNumbers.contains(number))
            historyParticipantNumbers.add(number);
    }

    private void addParticipant(String userId) {
        if (!participantIds.contains(userId))
            participantIds.add(userId);
        if (!historyParticipantIds.contains(userId))
            historyParticipantIds.add(userId);
    }

    /**
     * Touches only the current list, so the number stays in history after it leaves.
     */
    private void removeExternalParticipant(String number) {
        if (participantNumbers.contains(number))
            participantNumbers.remove(number);
    }

    private void removeParticipant(String userId) {
        if (participantIds.contains(userId))
            participantIds.remove(userId);
    }

    /**
     * QUIT removes the number from participantNumbers and drops its status entry; history stays. Any
     * other status adds a new entry, or updates the first entry with that number.
     */
    private void updateExternalParticipantStatus(String number, ConferenceCallParticipantStatus status) {
        if (status.equals(ConferenceCallParticipantStatus.QUIT)) {
            removeExternalParticipantStatus(number);
        } else {
            if (!participantNumbers.contains(number)) {
                addExternalParticipant(number);
                externalParticipantsStatus.add(new ConferenceCallParticipantStatusInfo(null, number, status));
            } else {
                // Updates the first entry whose mobile number matches; if no entry matches,
                // nothing changes.
                for (ConferenceCallParticipantStatusInfo statusInfo : externalParticipantsStatus) {
                    if (number.equals(statusInfo.getMobileNumber())) {
                        statusInfo.setStatus(status);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Empties all six lists; callId, initiator, times and call status keep their values.
     */
    public void clear() {
        participantIds.clear();
        participantNumbers.clear();
        historyParticipantIds.clear();
        historyParticipantNumbers.clear();
        participantsStatus.clear();
        externalParticipantsStatus.clear();
    }

    public String getCallId() {
        return callId;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public ArrayList<ConferenceCallParticipantStatusInfo> getExternalParticipantsStatus() {
        return externalParticipantsStatus;
    }

    public List<String> getHistoryParticipantIds() {
        return historyParticipantIds;
    }

    public List<String> getHistoryParticipantNumbers() {
        return historyParticipantNumbers;
    }

    public String getInitiator() {
        return initiator;
    }

    public List<String> getParticipantIds() {
        return participantIds;
    }

    public List<String> getParticipantNumbers() {
        return participantNumbers;
    }

    /**
     * Returns null when the ID is not a current participant or has no status entry, which includes
     * anyone who has quit, since QUIT removes both.
     */
    public ConferenceCallParticipantStatus getParticipantStatus(String participantId) {
        if (getParticipantIds().contains(participantId)) {
            for (ConferenceCallParticipantStatusInfo statusInfo : participantsStatus) {
                if (participantId.equals(statusInfo.getUserId())) {
                    return statusInfo.getStatus();
                }
            }
        }
        return null;
    }

    public ArrayList<ConferenceCallParticipantStatusInfo> getParticipantsStatus() {
        return participantsStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public ConferenceCallStatus getStatus() {
        return status;
    }

    /**
     * Appends without duplicate checks, so a repeated number in the input, or a second call, adds
     * it again; null or empty input is ignored.
     */
    public void initExternalParticipantsStatus(List<String> participantNumbers) {
        if (participantNumbers != null && !participantNumbers.isEmpty()) {
            for (String number : participantNumbers) {
                historyParticipantNumbers.add(number);
                this.participantNumbers.add(number);
                externalParticipantsStatus.add(new ConferenceCallParticipantStatusInfo(null, number, ConferenceCallParticipantStatus.DIALING));
            }
        }
    }

    /**
     * Appends each ID with DIALING status and no duplicate check; unlike the number version, the
     * list must not be null.
     */
    public void initParticipantsStatus(List<String> participantIds) {
        for (String id : participantIds) {
            historyParticipantIds.add(id);
            this.participantIds.add(id);
            this.participantsStatus.add(new ConferenceCallParticipantStatusInfo(id, ConferenceCallParticipantStatus.DIALING));
        }
    }

    /**
     * Checks one string against both the current ID and number lists; history is not consulted, so
     * a member who has quit returns false.
     */
    public boolean isMemberInConference(final String idOrNumber) {
        return getParticipantIds().contains(idOrNumber) || getParticipantNumbers().contains(idOrNumber);
    }

    /**
     * Breaking right after remove matters: continuing the for-each over the changed list would
     * throw ConcurrentModificationException.
     */
    public void removeExternalParticipantStatus(String number) {
        removeExternalParticipant(number);
        for (ConferenceCallParticipantStatusInfo statusInfo : externalParticipantsStatus) {
            if (number.equals(statusInfo.getMobileNumber())) {
                externalParticipantsStatus.remove(statusInfo);
                break;
            }
        }
    }

    public void removeParticipantStatus(String userId) {
        removeParticipant(userId);
        for (ConferenceCallParticipantStatusInfo statusInfo : participantsStatus) {
            if (userId.equals(statusInfo.getUserId())) {
                participantsStatus.remove(statusInfo);
                break;
            }
        }
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * Takes the given list by reference rather than copying it, then adds each mobile number to
     * the current and history lists if absent; numbers already in participantNumbers but not in
     * the new list stay there.
     */
    public void setExternalParticipantsStatus(ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantsStatus) {
        this.externalParticipantsStatus = externalParticipantsStatus;
        if (externalParticipantsStatus != null && !externalParticipantsStatus.isEmpty()) {
            for (ConferenceCallParticipantStatusInfo statusInfo : externalParticipantsStatus) {
                addExternalParticipant(statusInfo.getMobileNumber());
            }
        }
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    /**
     * Takes the list by reference and must be non-null, since it is iterated without a check; IDs
     * not in the new list stay in participantIds.
     */
    public void setParticipantsStatus(ArrayList<ConferenceCallParticipantStatusInfo> participantsStatus) {
        this.participantsStatus = participantsStatus;
        for (ConferenceCallParticipantStatusInfo statusInfo : participantsStatus) {
            addParticipant(statusInfo.getUserId());
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(ConferenceCallStatus status) {
        this.status = status;
    }

    /**
     * A non-empty number takes precedence: userId "a" with number "n" updates the external entry
     * for "n" and ignores "a"; a null or empty number updates "a" instead.
     */
    public void updateParticipantStatus(String userId, String number, ConferenceCallParticipantStatus status) {
        if (!TextUtils.isEmpty(number)) {
            updateExternalParticipantStatus(number, status);
        } else {
            if (status.equals(ConferenceCallParticipantStatus.QUIT)) {
                removeParticipantStatus(userId);
            } else {
                // An unknown userId with a non-QUIT status is added, for example "a" with DIALING
                // adds "a" to the current and history lists and a new DIALING entry; a known ID
                // has its first matching entry updated.
                if (!participantIds.contains(userId)) {
                    addParticipant(userId);
                    participantsStatus.add(new ConferenceCallParticipantStatusInfo(userId, status));
                } else {
                    for (ConferenceCallParticipantStatusInfo statusInfo : participantsStatus) {
                        if (userId.equals(statusInfo.getUserId())) {
                            statusInfo.setStatus(status);
                            break;
                        }
                    }
                }
            }
        }
    }
}
