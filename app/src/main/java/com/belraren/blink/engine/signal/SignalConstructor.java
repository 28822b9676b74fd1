/*
 * Builds the JSON text sent over the signalling socket for ICE candidates and session
 * descriptions. It uses the same label, id, candidate and sdp keys that SignalParser reads back.
 * Each builder returns an empty string if building fails.
 */
package com.belraren.blink.engine.signal;

import com.blink.IceCandidate;
import com.blink.SessionDescription;

import org.json.JSONObject;

/**
 * SignalConstructor creates json messages to send through socket
 */
public class SignalConstructor {

  private static final String KEY_CANDIDATE = "candidate";
  private static final String KEY_SDP = "sdp";

  private static final String KEY_TYPE = "type";
  private static final String KEY_LABEL = "label";
  private static final String KEY_ID = "id";

  /**
   * Converts IceCandidate object to json string
   */
  public static String constructCandidate(IceCandidate candidate) {

    String jsonString = "";

    try {
      JSONObject jsonObject = new JSONObject();
      // The m-line index goes under label and the media id under id. The extra type field marks
      // the message as a candidate and is not read by SignalParser.
      jsonObject.put(KEY_LABEL, candidate.sdpMLineIndex);
      jsonObject.put(KEY_ID, candidate.sdpMid);
      jsonObject.put(KEY_TYPE, "candidate");
      jsonObject.put(KEY_CANDIDATE, candidate.sdp);

      jsonString = jsonObject.toString();

    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonString;
  }

  /**
   * Converts sdp string to json string
   */
  public static String constructSdp(String sdp, SessionDescription.Type type) {

    String jsonString = "";

    try {

      JSONObject jsonObject = new JSONObject();
      // The enum constant name is lowercased, so a constant named OFFER is sent as offer.
      jsonObject.put(KEY_TYPE, type.name().toLowerCase());
      jsonObject.put(KEY_SDP, sdp);

      jsonString = jsonObject.toString();

    } catch (Exception e) {

      e.printStackTrace();
    }

    return jsonString;
  }
}
