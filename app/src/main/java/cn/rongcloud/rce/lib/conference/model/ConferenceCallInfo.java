/*
 * Holds a conference call's state as Gson parses it from the status response: an initiator, a time
 * value, and two lists of participant status entries read from the participant_ids and
 * participant_numbers keys.
 */
package cn.rongcloud.rce.lib.conference.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConferenceCallInfo {

    /**
     * Both lists start empty, so after Gson parsing a missing key leaves an empty list rather than
     * null.
     */
    @SerializedName("participant_ids")
    private ArrayList<ConferenceCallParticipantStatusInfo> participantStatusList = new ArrayList<>();

    @SerializedName("participant_numbers")
    private ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantStatusList = new ArrayList<>();

    private String initiator;

    private long time;


    public ConferenceCallInfo() {
    }

    /**
     * The lists are kept by reference, not copied, and a null argument replaces the empty default.
     */
    public ConferenceCallInfo(String initiator, ArrayList<ConferenceCallParticipantStatusInfo> participantStatusList, ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantStatusList) {
        this.initiator = initiator;
        this.participantStatusList = participantStatusList;
        this.externalParticipantStatusList = externalParticipantStatusList;
    }

    /**
     * The three-argument constructor leaves time at 0.
     */
    public ConferenceCallInfo(String initiator, ArrayList<ConferenceCallParticipantStatusInfo> participantStatusList, ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantStatusList, long time) {
        this(initiator, participantStatusList, externalParticipantStatusList);
        this.time = time;
    }

    public ArrayList<ConferenceCallParticipantStatusInfo> getExternalParticipantStatusList() {
        return externalParticipantStatusList;
    }

    public String getInitiator() {
        return initiator;
    }

    public ArrayList<ConferenceCallParticipantStatusInfo> getParticipantStatusList() {
        return participantStatusList;
    }

    public long getTime() {
        return time;
    }

    /**
     * Setters likewise store the given list itself, and the getters return that same reference, so
     * later changes to it show through.
     */
    public void setExternalParticipantStatusList(ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantStatusList) {
        this.externalParticipantStatusList = externalParticipantStatusList;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public void setParticipantStatusList(ArrayList<ConferenceCallParticipantStatusInfo> participantStatusList) {
        this.participantStatusList = participantStatusList;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
