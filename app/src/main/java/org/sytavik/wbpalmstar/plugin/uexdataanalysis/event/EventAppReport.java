/*
 * Collects one app's analytics into a single report: an EventBase holding the app, tenant, device,
 * version, channel and platform identity, plus five ordered lists for startup, page, custom, usage
 * and error events. A report is either built from identity through createBaseEvent and then filled
 * with addEvent calls, or rebuilt from JSON by initWithJSONObject, which is the only method here
 * that creates the five lists. addEvent with another report merges its lists only when both share
 * an appId. toJSONObject starts from the identity object and adds one array per non-null list,
 * which gives the upload payload its shape.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * 要求发送到服务器的数据有:<br/>
 * 基本信息、启动日志、页面日志、自定义事件日志、访问日志、错误日志
 *
 * @see EventBase
 * @see EventStartup
 * @see EventPage
 * @see EventCustom
 * @see EventUsage
 * @see EventError
 */
public class EventAppReport implements IAppEvent {

    public static final String TAG = "EventAppReport";

    /**
     * The identity is written once, at the top level of the report JSON, because the child events
     * serialize only their own fields.
     */
    private EventBase baseEvent;// 必须要有的基本信息

    /**
     * Each of the five lists stays null until initWithJSONObject assigns it. toJSONObject skips a
     * null list, while every addEvent method calls add on the list directly.
     */
    private ArrayList<EventStartup> appStartupLogs;

    private ArrayList<EventPage> appPageLogs;

    private ArrayList<EventCustom> appEventLogs;

    // 访问日志，即应用使用时长流量
    private ArrayList<EventUsage> appUsageLogs;

    private ArrayList<EventError> appErrorLogs;// 错误日志

    public EventAppReport() {
    }

    /**
     * Private, so callers go through createBaseEvent. Only baseEvent is set here.
     */
    private EventAppReport(String appId, String tenantId, String deviceId,
                           String appVersion, String appChannel, String appPlatform) {

        baseEvent = new EventBase(appId, tenantId, deviceId, appVersion, appChannel, appPlatform);
    }

    public static EventAppReport createBaseEvent(String appId, String tenantId,
                                                 String deviceId, String appVersion, String appChannel, String appPlatform) {
        return new EventAppReport(appId, tenantId, deviceId, appVersion,
                appChannel, appPlatform);
    }

    /**
     * Appends every event of the other report to the matching list of this one, keeping their
     * order, but only when both base appIds are equal. Otherwise it logs and changes nothing. The
     * other report's identity is not copied. Both reports need non-null base events and lists, and
     * a null host appId throws at the equals call.
     */
    public void addEvent(EventAppReport event) {

        String eventAppId = event.getBaseEvent().getAppId();
        String hostAppId = getBaseEvent().getAppId();

        if (!hostAppId.equals(eventAppId)) {
            LogUtils.o("add Event has wrong appId as hostEvent");
            return;
        }

        appErrorLogs.addAll(event.appErrorLogs);
        appEventLogs.addAll(event.appEventLogs);
        appPageLogs.addAll(event.appPageLogs);
        appStartupLogs.addAll(event.appStartupLogs);
        appUsageLogs.addAll(event.appUsageLogs);
    }

    /**
     * 根据事件类型自动添加事件<br/>
     * 若新的页面事件与最后一个页面事件相同，则替换最后一个
     *
     * @param event 事件为以下几种类型的其中一种:<br/>
     *              EventStartup、EventCustom、EventPage、EventUsage、EventError
     * @see EventStartup
     * @see EventCustom
     * @see EventPage
     * @see EventUsage
     * @see EventError
     */
    public void addEvent(EventBase event) {

        // Dispatches on the runtime type. Any other type, including a plain EventBase, is logged
        // and dropped.
        if (event instanceof EventStartup) {
            appStartupLogs.add((EventStartup) event);
        } else if (event instanceof EventCustom) {
            appEventLogs.add((EventCustom) event);
        } else if (event instanceof EventPage) {
            // A page event equal to the last stored one (same visitIndex, per EventPage.equals)
            // replaces it in place, so repeated reports of one visit keep a single entry. Example:
            // stored visitIndexes [1, 2] and a new event with 2 replace index 1, while 3 is
            // appended as a third entry. On an empty list, position is -1 and the event is
            // appended. Only the last entry is compared.
            EventPage max = null;
            int position = appPageLogs.size() - 1;
            if (position >= 0) {
                max = appPageLogs.get(position);
            }
            if (max != null && max.equals((EventPage) event)) {
                appPageLogs.remove(position);
                appPageLogs.add(position, (EventPage) event);
            } else {
                appPageLogs.add((EventPage) event);
            }
        } else if (event instanceof EventUsage) {
            appUsageLogs.add((EventUsage) event);
        } else if (event instanceof EventError) {
            appErrorLogs.add((EventError) event);
        } else {
            LogUtils.o("event type is unknown");
        }
    }

    /**
     * Java picks an overload by the argument's static type, so a caller holding an EventCustom
     * reference lands here and not in the EventBase dispatcher.
     */
    public void addEvent(EventCustom event) {
        appEventLogs.add(event);
    }

    public void addEvent(EventError event) {
        appErrorLogs.add(event);
    }

    /**
     * Unlike the EventBase overload, this one always appends, even when the last page event has
     * the same visitIndex.
     */
    public void addEvent(EventPage event) {
        appPageLogs.add(event);
    }

    public void addEvent(EventStartup event) {
        appStartupLogs.add(event);
    }

    public void addEvent(EventUsage event) {
        appUsageLogs.add(event);
    }

    public EventBase getBaseEvent() {
        return baseEvent;
    }

    /**
     * Rebuilds the whole report, replacing the base and all five lists with fresh objects, so
     * earlier contents are discarded. Identity keys are read from the top level of the same
     * object. A missing list key leaves an empty list. A present key whose value is not an array
     * throws out of the method, and the lists after it keep their old values.
     */
    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        // EventBase
        baseEvent = new EventBase();
        baseEvent.initWithJSONObject(jsonObject);

        // EventStartup
        appStartupLogs = new ArrayList<EventStartup>();
        if (jsonObject.has("appStartupLogs")) {
            JSONArray appStartupLogsJsonArr = jsonObject.getJSONArray("appStartupLogs");
            for (int i = 0, j = appStartupLogsJsonArr.length(); i < j; i++) {
                JSONObject appStartupLogJson = appStartupLogsJsonArr.getJSONObject(i);
                EventStartup appStartupLog = new EventStartup();
                // Each child's init logs its own parse failures instead of throwing, so a
                // malformed element is still added with the fields read before the failure and
                // defaults for the rest.
                appStartupLog.initWithJSONObject(appStartupLogJson);
                // The list is fresh and i equals its current size, so add(i, …) appends and JSON
                // order is kept.
                appStartupLogs.add(i, appStartupLog);
            }
        }

        // EventPage
        appPageLogs = new ArrayList<EventPage>();
        if (jsonObject.has("appPageLogs")) {
            JSONArray appPageLogsJsonArr = jsonObject.getJSONArray("appPageLogs");
            for (int i = 0, j = appPageLogsJsonArr.length(); i < j; i++) {
                JSONObject appPageLogJson = appPageLogsJsonArr.getJSONObject(i);
                EventPage appPageLog = new EventPage();
                appPageLog.initWithJSONObject(appPageLogJson);
                appPageLogs.add(i, appPageLog);
            }
        }

        // EventCustom
        appEventLogs = new ArrayList<EventCustom>();
        if (jsonObject.has("appEventLogs")) {
            JSONArray appEventLogsJsonArr = jsonObject.getJSONArray("appEventLogs");
            for (int i = 0, j = appEventLogsJsonArr.length(); i < j; i++) {
                JSONObject appEventLogJson = appEventLogsJsonArr.getJSONObject(i);
                EventCustom appEventLog = new EventCustom();
                appEventLog.initWithJSONObject(appEventLogJson);
                appEventLogs.add(i, appEventLog);
            }
        }

        // EventUsage
        appUsageLogs = new ArrayList<EventUsage>();
        if (jsonObject.has("appUsageLogs")) {
            JSONArray appUsageLogsJsonArr = jsonObject.getJSONArray("appUsageLogs");
            for (int i = 0, j = appUsageLogsJsonArr.length(); i < j; i++) {
                JSONObject appUsageLogJson = appUsageLogsJsonArr.getJSONObject(i);
                EventUsage appUsageLog = new EventUsage();
                appUsageLog.initWithJSONObject(appUsageLogJson);
                appUsageLogs.add(i, appUsageLog);
            }
        }

        // EventError
        appErrorLogs = new ArrayList<EventError>();
        if (jsonObject.has("appErrorLogs")) {
            JSONArray appErrorLogsJsonArr = jsonObject.getJSONArray("appErrorLogs");
            for (int i = 0, j = appErrorLogsJsonArr.length(); i < j; i++) {
                JSONObject appErrorLogJson = appErrorLogsJsonArr.getJSONObject(i);
                EventError appErrorLog = new EventError();
                appErrorLog.initWithJSONObject(appErrorLogJson);
                appErrorLogs.add(i, appErrorLog);
            }
        }
    }

    public void setBaseEvent(EventBase baseEvent) {
        this.baseEvent = baseEvent;
    }

    @Override
    public JSONObject toJSONObject() {
        // The identity object becomes the root, so the identity keys and the list arrays sit at
        // one level. A null baseEvent throws here, before the try.
        JSONObject jsonObject = baseEvent.toJSONObject();// 父类属性

        try {
            // A null list is left out entirely, while an empty list gives an empty array.
            if (appStartupLogs != null) {
                JSONArray appStartupLogsJsonArr = new JSONArray();
                for (int i = 0, j = appStartupLogs.size(); i < j; i++) {
                    JSONObject appStartupLogJson = appStartupLogs.get(i).toJSONObject();
                    appStartupLogsJsonArr.put(appStartupLogJson);
                }
                jsonObject.put("appStartupLogs", appStartupLogsJsonArr);
            }

            if (appPageLogs != null) {
                JSONArray appPageLogsJsonArr = new JSONArray();
                for (int i = 0, j = appPageLogs.size(); i < j; i++) {
                    JSONObject appPageLogJson = appPageLogs.get(i).toJSONObject();
                    appPageLogsJsonArr.put(appPageLogJson);
                }
                jsonObject.put("appPageLogs", appPageLogsJsonArr);
            }

            if (appEventLogs != null) {
                JSONArray appEventLogsJsonArr = new JSONArray();
                for (int i = 0, j = appEventLogs.size(); i < j; i++) {
                    JSONObject appEventLogJson = appEventLogs.get(i).toJSONObject();
                    appEventLogsJsonArr.put(appEventLogJson);
                }
                jsonObject.put("appEventLogs", appEventLogsJsonArr);
            }

            if (appUsageLogs != null) {
                JSONArray appUsageLogsJsonArr = new JSONArray();
                for (int i = 0, j = appUsageLogs.size(); i < j; i++) {
                    JSONObject appUsageLogJson = appUsageLogs.get(i).toJSONObject();
                    appUsageLogsJsonArr.put(appUsageLogJson);
                }
                jsonObject.put("appUsageLogs", appUsageLogsJsonArr);
            }

            if (appErrorLogs != null) {
                JSONArray appErrorLogsJsonArr = new JSONArray();
                for (int i = 0, j = appErrorLogs.size(); i < j; i++) {
                    JSONObject appErrorLogJson = appErrorLogs.get(i).toJSONObject();
                    appErrorLogsJsonArr.put(appErrorLogJson);
                }
                jsonObject.put("appErrorLogs", appErrorLogsJsonArr);
            }
        } catch (Exception e) {
            LogUtils.oe(TAG + " toJSONObject", e);
            e.printStackTrace();
        }
        return jsonObject;
    }
}
