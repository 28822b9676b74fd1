/*
 * Records one developer-defined event, with an id, a creation time, a duration in seconds and a
 * map of string parameters, and converts it to and from JSON. EventAppReport keeps these in its
 * custom list and serializes them into the payload. occuredTimes and endAtMs have accessors but
 * appear in neither JSON direction.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * EventCustom 代表自定义事件，用于给开发者一种自定义的统计方式。
 */
public class EventCustom extends EventBase implements IAppEvent {

    public static final String TAG = "EventCustom";

    /**
     * Null until set or parsed. toJSONObject then writes an empty object.
     */
    private Map<String, String> paramKeyValueMap;// 事件参数(自定义)

    private String eventId;// 事件类型ID

    private int occuredTimes;// 事件一共发生的次数

    /**
     * Both time marks default to the construction time in milliseconds.
     */
    private long createdAtMs = System.currentTimeMillis();// 创建(启动)时间标记

    private long endAtMs = System.currentTimeMillis();// 结束时间标记

    /**
     * Not derived from the time marks here. It holds whatever the setter or the JSON supplies.
     */
    private long eventDurationSecs;// 事件持续的时长

    public EventCustom() {
    }

    public EventCustom(EventBase eventBase) {
        super(eventBase);
        eventTypeName = TAG;
    }

    /**
     * Returns the primitive field boxed. The setter unboxes its argument, so passing null to
     * setCreatedAtMs throws NullPointerException.
     */
    public Long getCreatedAtMs() {
        return createdAtMs;
    }

    public long getEndAtMs() {
        return endAtMs;
    }

    public Long getEventDurationSecs() {
        return eventDurationSecs;
    }

    public String getEventId() {
        return eventId;
    }

    public int getOccuredTimes() {
        return occuredTimes;
    }

    public Map<String, String> getParamKeyValueMap() {
        return paramKeyValueMap;
    }

    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        try {
            createdAtMs = jsonObject.getLong("createdAtMs");
            eventId = jsonObject.getString("eventId");
            eventDurationSecs = jsonObject.getLong("eventDurationSecs");
            JSONObject paramJson = jsonObject.getJSONObject("paramKeyValueMap");
            Map<String, String> map = new Hashtable<String, String>();
            for (Iterator<String> iterator = paramJson.keys(); iterator
                    .hasNext(); ) {
                // keys() yields the object's names. The instanceof check skips anything that is
                // not a String.
                Object key = iterator.next();
                if (key instanceof String) {
                    String value = paramJson.getString((String) key);
                    map.put((String) key, value);
                }
            }
            paramKeyValueMap = map;
        } catch (Exception e) {
            LogUtils.oe(TAG + " initWithJSONObject", e);
        }
    }

    public void setCreatedAtMs(Long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public void setEndAtMs(long endAtMs) {
        this.endAtMs = endAtMs;
    }

    public void setEventDurationSecs(Long eventDurationSecs) {
        this.eventDurationSecs = eventDurationSecs;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setOccuredTimes(int occuredTimes) {
        this.occuredTimes = occuredTimes;
    }

    public void setParamKeyValueMap(Map<String, String> paramKeyValueMap) {
        this.paramKeyValueMap = paramKeyValueMap;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("createdAtMs", createdAtMs);
            json.put("eventId", eventId);
            json.put("eventDurationSecs", eventDurationSecs);

            JSONObject paramKeyValueJson = new JSONObject();// paramKeyValueMap对应的json
            // Entries are copied one by one. A null map and an empty map both give an empty
            // object, so the paramKeyValueMap key is always written.
            if (paramKeyValueMap != null && paramKeyValueMap.size() > 0) {
                for (Map.Entry<String, String> entry : paramKeyValueMap
                        .entrySet()) {
                    paramKeyValueJson.put(entry.getKey(), entry.getValue());
                }
            }

            json.put("paramKeyValueMap", paramKeyValueJson);
        } catch (Exception e) {
            LogUtils.oe(TAG + " toJSONObject", e);
        }
        return json;
    }
}
