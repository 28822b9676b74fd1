/*
 * Holds the six identity fields shared by every analytics event and converts them to and from a
 * flat JSON object. Subclasses copy these fields through the copy constructor but serialize only
 * their own fields, so in a report this identity appears once, through EventAppReport.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以下为必须上传的app运行日志等数据内必须包含的基本信息。<br/>
 */
public class EventBase implements IAppEvent {

	public static final String TAG = "EventBase";
			
	/**
	 * Starts as this class's TAG. Each subclass's EventBase-taking constructor overwrites it with
	 * its own TAG, while their no-argument constructors keep "EventBase".
	 */
	public String eventTypeName = TAG;

	protected String appId;

	protected String tenantId;

	protected String deviceId;

	protected String appVersion;

	protected String appChannel;

	protected String appPlatform;

	public EventBase() {
	}

	/**
	 * Copies the six identity fields only. eventTypeName is not copied.
	 */
	public EventBase(EventBase eventBase) {
		this.appId = eventBase.appId;
		this.tenantId = eventBase.tenantId;
		this.deviceId = eventBase.deviceId;
		this.appVersion = eventBase.appVersion;
		this.appChannel = eventBase.appChannel;
		this.appPlatform = eventBase.appPlatform;
	}

	public EventBase(String appId, String tenantId, String deviceId,
			String appVersion, String appChannel, String appPlatform) {
		this.appId = appId;
		this.tenantId = tenantId;
		this.deviceId = deviceId;
		this.appVersion = appVersion;
		this.appChannel = appChannel;
		this.appPlatform = appPlatform;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppPlatform() {
		return appPlatform;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * 基本信息对应的json
	 */
	public JSONObject getBaseJsonObject() {
		// org.json removes a key when put is given a null value, so a null identity field is
		// absent from the output rather than written as null.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("appId", appId);
			jsonObject.put("tenantId", tenantId);
			jsonObject.put("deviceId", deviceId);
			jsonObject.put("appVersion", appVersion);
			jsonObject.put("appChannel", appChannel);
			jsonObject.put("appPlatform", appPlatform);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getTenantId() {
		return tenantId;
	}

	@Override
	public void initWithJSONObject(JSONObject jsonObject) throws Exception {
		appId = jsonObject.getString("appId");
		tenantId = jsonObject.optString("tenantId");
		deviceId = jsonObject.getString("deviceId");
		appVersion = jsonObject.getString("appVersion");
		appChannel = jsonObject.getString("appChannel");
		appPlatform = jsonObject.getString("appPlatform");
	}

	public void setAppChannel(String appChannel) {
		this.appChannel = appChannel;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppPlatform(String appPlatform) {
		this.appPlatform = appPlatform;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public JSONObject toJSONObject() {
		return getBaseJsonObject();
	}
}
