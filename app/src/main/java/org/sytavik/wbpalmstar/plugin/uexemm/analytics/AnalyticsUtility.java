/*
 * Gathers pending analytics records for one widget into a single text block, with each record
 * ended by "\r", and keeps unsent text in per-app shared preferences. collectReportData drains the
 * view list and event map kept for the app's id by AnalyticsAgent and AnalyticsThread.
 * getReportData reads the stored backlog and empties it, and saveReportData appends text back onto
 * it. The four-argument saveReportData appends only when the server reply does not report
 * "success". The time of the last successful report is stored in the same preferences file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class AnalyticsUtility {

    /**
     * Scratch buffer shared by every call to the three-argument saveReportData; it is emptied
     * before and after each use, so no text carries over from one call to the next.
     */
    private static StringBuilder reportDataBuilder = new StringBuilder();

    /**
     * Returns every drained record as one string, or "" when nothing is pending. The view list and
     * event map for mCurrentWData.m_appId are emptied as they are read, so each record is returned
     * only once.
     */
    public static String collectReportData(EMMWWidgetData mCurrentWData) {

        StringBuilder data = new StringBuilder();
        int wgtType = mCurrentWData.m_wgtType;
        ArrayList<String> showViewList = AnalyticsAgent.sShowViewListMap.get(mCurrentWData.m_appId);
        HashMap<String, Event> sEventMap = AnalyticsThread.sEventMap.get(mCurrentWData.m_appId);
        if (null != showViewList) {
            // Copying and clearing happen under one lock on the list, so no other code
            // synchronized on it can run between the two steps.
            synchronized (showViewList) {
                if (showViewList.size() != 0) {
                    for (String str : showViewList) {
                        data.append(str).append("\r");
                    }
                    showViewList.clear();
                }
            }
        }
        // Start and end view entries are paired only for widget type 0; other types report the
        // view list and events only.
        if (wgtType == 0) {
            try {
                for (int i = 0; i < AnalyticsAgent.endViewList.size(); i++) {
                    String[] endList = AnalyticsAgent.endViewList.get(i);
                    try {
                        for (int j = 0; j < AnalyticsAgent.startViewList.size(); j++) {
                            String[] startList = AnalyticsAgent.startViewList.get(j);
                            if (endList[0].equals(startList[1])) {
                                AnalyticsAgent.startViewList.remove(j);
                                // Removing index i shifts the next end entry into slot i, so i is
                                // decremented and the loop's i++ revisits that slot. The break
                                // stops the inner loop right after removing j, so the shifted
                                // start list is never walked further.
                                AnalyticsAgent.endViewList.remove(i--);
                                // Field order of a paired record:
                                // "0;start[0];start[1];start[2];end[2];start[3];end[1];start[4]".
                                data.append(0).append(";").append(startList[0])
                                        .append(";").append(startList[1]).append(";")
                                        .append(startList[2]).append(";").append(endList[2])
                                        .append(";").append(startList[3]).append(";")
                                        .append(endList[1]).append(";").append(startList[4])
                                        .append("\r");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.oe("cyclic startViewList ：", e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e1) {
                LogUtils.oe("cyclic endViewList ：", e1);
                e1.printStackTrace();
            }
        }
        if (null != sEventMap) {
            synchronized (sEventMap) {
                Event event;
                Set<String> keySet = sEventMap.keySet();
                Iterator<String> iterator = keySet.iterator();
                try {
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        event = sEventMap.get(key);
                        // Each event becomes "type;name;clicks;totalTime", where name is the key
                        // up to its first ";" (key "btn;3" gives "btn"). A non-empty m_dict adds
                        // ";[dict]".
                        data.append(event.m_type).append(";").append(key.split(";")[0]).append(";")
                                .append(event.m_clickNum).append(";").append(event.m_totalTime);
                        if (event.m_dict != null && event.m_dict.length() > 0) {
                            data.append(";[").append(event.m_dict).append("]");
                        }
                        data.append("\r");
                    }
                } catch (Exception e) {
                    LogUtils.oe("cyclic iterator ：", e);
                    e.printStackTrace();
                }
                // The map is cleared even when an exception stopped the loop early, so events not
                // yet appended are discarded.
                sEventMap.clear();
            }
        }
        return data.toString();
    }

    /**
     * Joins the entries as "key:value" separated by ",". For example {a=1, b=2} gives "a:1,b:2" in
     * the map's iteration order, and a null or empty map gives "".
     */
    public static String getMapToString(Map map) {
        String str = "";
        if (map != null) {
            for (Object key : map.keySet()) {
                if ("".equals(str)) {
                    str = key + ":" + map.get(key);
                } else {
                    str = str + "," + key + ":" + map.get(key);
                }
            }
        }
        return str;
    }

    public static void setReportTime(Context context, String appId) {
        // The preferences file is "app" when appId is null or empty, otherwise "saveData" followed
        // by appId ("42" gives "saveData42"). Every method here uses the same rule, so all data
        // for one app lives in one file.
        String fileName = TextUtils.isEmpty(appId) ? "app" : "saveData" + appId;
        SharedPrefUtils.putString(context, fileName, "reportTime", SystemTime.getNowTime());
    }

    public static String getReportTime(Context context, String appId) {
        return SharedPrefUtils.getString(context,
                TextUtils.isEmpty(appId) ? "app" : "saveData" + appId, "reportTime", null);
    }

    /**
     * The read and the reset happen in one call, so the caller owns the returned text and must
     * save it back if sending it fails.
     */
    public static String getReportData(Context context, String appId) {
        String fileName = TextUtils.isEmpty(appId) ? "app" : "saveData" + appId;
        String oldData = SharedPrefUtils.getString(context, fileName, "reportData", "");
        SharedPrefUtils.putString(context, fileName, "reportData", "");
        return oldData;
    }

    /**
     * Returns the reply's "status", or null when result is null, empty, not JSON, or has no
     * "status" key (getString throws JSONException in that case). src goes back into the backlog
     * whenever the status is not "success". For example, {"status":"success"} stores nothing,
     * while {"status":"fail"} stores src and returns "fail".
     */
    public static String saveReportData(Context context, String appId, String src,
                                        String result) {
        String status = null;
        if (result != null && result .length() > 0) {
            try {
                JSONObject target = new JSONObject(result);
                status = target.getString("status");
                if (!"success".equals(status)) {
                    saveReportData(context, appId, src);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                saveReportData(context, appId, src);
            }
        } else {
            saveReportData(context, appId, src);
        }
        return status;
    }

    /**
     * Appends src after the stored backlog; a null or empty src leaves the storage untouched. A
     * stored "a\r" with src "b\r" becomes "a\rb\r".
     */
    public static void saveReportData(Context context, String appId, String src) {
        if (!TextUtils.isEmpty(src)) {
            String fileName = TextUtils.isEmpty(appId) ? "app" : "saveData" + appId;
            String oldData = SharedPrefUtils.getString(context, fileName, "reportData", "");
            reportDataBuilder.delete(0, reportDataBuilder.length());
            reportDataBuilder.append(oldData);
            reportDataBuilder.append(src);
            LogUtils.logDebug("oldData + data == " + reportDataBuilder.toString());
            SharedPrefUtils.putString(context, fileName, "reportData", reportDataBuilder.toString());
            reportDataBuilder.delete(0, reportDataBuilder.length());
        }
    }
}
