/*
 * Holds one process-wide set of privilege flags, loaded at construction from the JSON text last
 * stored in the "uexim_privilege" preferences. Each later reply is merged in through
 * combineMessageJson. Storing a reply (savePrivilegeMessage) and applying it (combineMessageJson)
 * are separate calls, so a change holds both now and after a restart only when the caller makes
 * both. The file-size limit lives only in memory.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The account's IM privileges as last sent by the privilege service (baas/4.0/privilege), kept
 * across starts. Each privilege is allowed until the service says otherwise.
 */
public class PrivilegeManager {

	private static final String KEY_MESSAGE = "privilegeMessage";
	/**
	 * Created on the first getIntance call and kept for the life of the process; later calls
	 * ignore the context they pass.
	 */
	private static PrivilegeManager instance;
	private SharedPreferences sp;
	private boolean enableLogin = true;
	private boolean enableSaveMessage = true;
	private boolean enableSendFile = true;
	private boolean enableSendVoice = true;
	private boolean enableAcceptFile = true;
	private boolean enableAcceptVioce = true;
	/**
	 * The size limit is neither read from the JSON nor stored, so after each start it is off with
	 * a size of 0 until the setters change it.
	 */
	private boolean enableFileSizeLimit = false;
	private long limitSize = 0;

	private PrivilegeManager(Context context) {
		// Takes the application context so the singleton holds on to no Activity.
		sp = context.getApplicationContext().getSharedPreferences("uexim_privilege", Context.MODE_PRIVATE);
		// When nothing is stored yet, "{}" leaves every flag at its default.
		combineMessageJson(sp.getString(KEY_MESSAGE, "{}"));
	}

	public static synchronized PrivilegeManager getIntance(Context context) {
		if (instance == null) {
			instance = new PrivilegeManager(context);
		}
		return instance;
	}

	public void savePrivilegeMessage(String message) {
		// commit writes synchronously; the flags already in memory do not change here.
		sp.edit().putString(KEY_MESSAGE, message).commit();
	}

	/**
	 * Reads the privileges from the service's JSON; a key that is absent keeps its value.
	 */
	public void combineMessageJson(String message) {
		try {
			JSONObject json = new JSONObject(message);
			enableLogin = json.optBoolean("login", enableLogin);
			enableSaveMessage = json.optBoolean("saveMessage", enableSaveMessage);
			enableSendFile = json.optBoolean("sendFile", enableSendFile);
			enableSendVoice = json.optBoolean("sendVoice", enableSendVoice);
			enableAcceptFile = json.optBoolean("acceptFile", enableAcceptFile);
			enableAcceptVioce = json.optBoolean("acceptVoice", enableAcceptVioce);
		} catch (Exception e) {
			// Only the JSONObject constructor can throw here, since optBoolean does not, so
			// unparsable text changes no flag.
			e.printStackTrace();
		}
	}

	public boolean isEnableLogin() { return enableLogin; }
	public boolean isEnableSaveMessage() { return enableSaveMessage; }
	public boolean isEnableSendFile() { return enableSendFile; }
	public boolean isEnableSendVoice() { return enableSendVoice; }
	public boolean isEnableAcceptFile() { return enableAcceptFile; }
	public boolean isEnableAcceptVioce() { return enableAcceptVioce; }
	public boolean isEnableFileSizeLimit() { return enableFileSizeLimit; }
	public void setEnableFileSizeLimit(boolean enable) { enableFileSizeLimit = enable; }
	public long getLimitSize() { return limitSize; }
	public void setLimitSize(long limitSize) { this.limitSize = limitSize; }
}
