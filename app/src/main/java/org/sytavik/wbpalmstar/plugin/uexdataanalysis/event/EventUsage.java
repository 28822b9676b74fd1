/*
 * Records one usage session, with its duration in seconds, its upload and download traffic and a
 * creation time, converted to and from JSON for EventAppReport. The three measures are boxed
 * Longs, so an unset one is null.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * 保存子事件"访问情况(应用使用的时长和流量情况)"的相关数据，用于表示应用的使用情况。
 */
public class EventUsage extends EventBase implements IAppEvent {

    public static final String TAG = "EventUsage";

    /**
     * Defaults to the construction time. The three measures start as null.
     */
    private Long createdAtMs = System.currentTimeMillis();// 创建(启动)时间标记

    // 单次应用使用时长（秒）
    private Long singleUseDurationSecs;


    private Long singleUploadTraffic;// 单次上传流量

    private Long singleDownloadTraffic;// 单次下载流量

    public EventUsage() {
    }

    public EventUsage(EventBase eventBase) {
        super(eventBase);
        eventTypeName = TAG;
    }

    public Long getSingleDownloadTraffic() {
        return singleDownloadTraffic;
    }

    public Long getSingleUploadTraffic() {
        return singleUploadTraffic;
    }

    public Long getSingleUseDurationSecs() {
        return singleUseDurationSecs;
    }

    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        // All four keys are required. The first missing one throws, is logged, and leaves that
        // field and the later ones as before.
        try {
            createdAtMs = jsonObject.getLong("createdAtMs");
            singleUseDurationSecs = jsonObject.getLong("singleUseDurationSecs");
            singleUploadTraffic = jsonObject.getLong("singleUploadTraffic");
            singleDownloadTraffic = jsonObject.getLong("singleDownloadTraffic");
        } catch (Exception e) {
            LogUtils.oe(TAG + " initWithJSONObject", e);
        }
    }

    public void setSingleDownloadTraffic(Long singleDownloadTraffic) {
        this.singleDownloadTraffic = singleDownloadTraffic;
    }

    public void setSingleUploadTraffic(Long singleUploadTraffic) {
        this.singleUploadTraffic = singleUploadTraffic;
    }

    /**
     * Takes a primitive and boxes it, unlike the two traffic setters, which accept null.
     */
    public void setSingleUseDurationSecs(long singleUseDurationSecs) {
        this.singleUseDurationSecs = singleUseDurationSecs;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Null measures are left out of the JSON. Reading that JSON back stops at the first
            // absent key and leaves the later values unchanged.
            json.put("createdAtMs", createdAtMs);
            json.put("singleUseDurationSecs", singleUseDurationSecs);
            json.put("singleUploadTraffic", singleUploadTraffic);
            json.put("singleDownloadTraffic", singleDownloadTraffic);
        } catch (JSONException e) {
            LogUtils.oe(TAG + " toJSONObject", e);
        }
        return json;
    }

}
