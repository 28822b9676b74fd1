/*
 * Records one app launch with its device and network details and a creation time, with JSON
 * conversion used by EventAppReport. country and province are fields without accessors and take no
 * part in either JSON direction.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * <p>
 * 代表应用启动，注意是启动时候统计一次。
 * </p>
 *
 */
public class EventStartup extends EventBase implements IAppEvent {

    public static final String TAG = "EventStartup";

    /**
     * Defaults to the construction time in milliseconds.
     */
    private Long createdAtMs = System.currentTimeMillis();// 创建(启动)时间标记

    private String osType;// android/ios

    private String deviceStyle;// 设备型号

    private String screenSize;// 屏幕像素

    private String carrier;// 网络提供商

    private String network;// wifi 2G WAP 3G CDMA, etc.

    private String brand;// 手机品牌

    private String country;

    private String province;

    public EventStartup() {
    }

    public EventStartup(EventBase eventBase) {
        super(eventBase);
        eventTypeName = TAG;
    }

    public String getBrand() {
        return brand;
    }

    public String getCarrier() {
        return carrier;
    }

    public Long getCreatedAtMs() {
        return createdAtMs;
    }

    public String getDeviceStyle() {
        return deviceStyle;
    }

    public String getNetwork() {
        return network;
    }

    public String getOsType() {
        return osType;
    }

    public String getScreenSize() {
        return screenSize;
    }

    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        // createdAtMs, carrier and osType are required. network, deviceStyle, screenSize and brand
        // fall back to empty strings. Because required and optional reads are interleaved, a
        // missing carrier leaves deviceStyle, screenSize, osType and brand unchanged, even though
        // three of them are optional.
        try {
            createdAtMs = jsonObject.getLong("createdAtMs");
            network = jsonObject.optString("network");
            carrier = jsonObject.getString("carrier");
            deviceStyle = jsonObject.optString("deviceStyle");
            screenSize = jsonObject.optString("screenSize");
            osType = jsonObject.getString("osType");
            brand = jsonObject.optString("brand");
        } catch (Exception e) {
            LogUtils.oe(TAG + " initWithJSONObject", e);
        }
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setCreatedAtMs(Long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public void setDeviceStyle(String deviceStyle) {
        this.deviceStyle = deviceStyle;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // A null field is dropped by org.json rather than written as null. When read back, an
            // optional key then becomes an empty string, while a missing carrier or osType stops
            // the read.
            json.put("createdAtMs", createdAtMs);
            json.put("network", network);
            json.put("carrier", carrier);
            json.put("deviceStyle", deviceStyle);
            json.put("screenSize", screenSize);
            json.put("osType", osType);
            json.put("brand", brand);
        } catch (JSONException e) {
            LogUtils.oe(TAG + " toJSONObject", e);
        }
        return json;
    }

}
