/*
 * Reads ICE candidates and SDP text back out of the JSON written by SignalConstructor. Neither
 * method throws on bad input.
 */
package com.belraren.blink.engine.signal;

import com.blink.IceCandidate;

import org.json.JSONObject;

/**
 * SignalParser to parse from json strings
 */
public class SignalParser {

  private static final String KEY_CANDIDATE = "candidate";
  private static final String KEY_SDP = "sdp";

  private static final String KEY_LABEL = "label";
  private static final String KEY_ID = "id";

  /**
   * Returns null when the text is not JSON, lacks id, label or candidate, or has a label that
   * cannot be read as an integer, so callers must check for null.
   */
  public static IceCandidate parseCandidateFromJson(String messageData) {

    IceCandidate iceCandidate = null;

    try {

      JSONObject jsonObject = new JSONObject(messageData);
      iceCandidate = new IceCandidate(jsonObject.getString(KEY_ID),
          jsonObject.getInt(KEY_LABEL), jsonObject.getString(KEY_CANDIDATE));
    } catch (Exception ex) {
      // iceCandidate = null
    }

    return iceCandidate;
  }

  /**
   * Returns an empty string when parsing fails or sdp is missing, after printing the stack trace.
   */
  public static String parseSdpFromJson(String messageData) {

    String sdp = "";

    try {

      JSONObject jsonObject = new JSONObject(messageData);
      sdp = jsonObject.getString(KEY_SDP);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sdp;

  }

}
