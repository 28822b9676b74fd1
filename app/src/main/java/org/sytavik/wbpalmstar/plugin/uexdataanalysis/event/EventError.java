/*
 * Carries one error report: a short text, a detail text, the OS type, the device model and a
 * creation time, with JSON conversion used when an EventAppReport is built or rebuilt. Unlike the
 * other event types, its createdAtMs starts as null, not as the construction time.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * <p>
 * 代码中产生的错误,请上报至服务器。
 * </p>
 */
public class EventError extends EventBase implements IAppEvent {

    public static final String TAG = "EventError";

    private String errorBrief;// 错误简述

    /**
     * Null until set or parsed. Because org.json drops a key put with a null value, an unset time
     * is left out of the JSON.
     */
    private Long createdAtMs;// 创建时间标记(如果有)

    private String errorDetail;// 错误细节

    private String osType;// android/ios

    private String deviceStyle;// 设备型号

    public EventError() {
    }

    public EventError(EventBase base) {
        super(base);
        eventTypeName = TAG;
    }

    public Long getCreatedAtMs() {
        return createdAtMs;
    }

    public String getDeviceStyle() {
        return deviceStyle;
    }

    public String getErrorBrief() {
        return errorBrief;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getOsType() {
        return osType;
    }

    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        // All five keys are required and read in order. The first missing one throws, is logged
        // here, and leaves that field and the later ones unchanged, so the object may be only half
        // filled.
        try {
            createdAtMs = jsonObject.getLong("createdAtMs");
            osType = jsonObject.getString("osType");
            deviceStyle = jsonObject.getString("deviceStyle");
            errorBrief = jsonObject.getString("errorBrief");
            errorDetail = jsonObject.getString("errorDetail");
        } catch (Exception e) {
            LogUtils.oe(TAG + " initWithJSONObject", e);
        }
    }

    public void setCreatedAtMs(Long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public void setDeviceStyle(String deviceStyle) {
        this.deviceStyle = deviceStyle;
    }

    public void setErrorBrief(String errorBrief) {
        this.errorBrief = errorBrief;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Null fields are passed as null values, which removes those keys rather than writing
            // them.
            json.put("createdAtMs", createdAtMs);
            json.put("osType", osType);
            json.put("deviceStyle", deviceStyle);
            json.put("errorBrief", errorBrief);
            json.put("errorDetail", errorDetail);
        } catch (JSONException e) {
            LogUtils.oe(TAG + " toJSONObject", e);
        }
        return json;
    }
}
