package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * The data of the EMM calls. A request carries its JSON as the form field "data"; the server answers
 * {"code":0,"msg":"...","data":...} (code 0 is success), which page script gets in the older form
 * {"status":"ok"|"fail","info":...}.
 */
public class EMMDataMgr {

    /** The request's JSON as the form field "data". */
    public static JSONObject putDataToJsonObj(JSONObject json) {
        JSONObject form = new JSONObject();
        try {
            form.put("data", json == null ? "{}" : json.toString());
        } catch (JSONException e) {
            LogUtils.oe("putDataToJsonObj", e);
        }
        return form;
    }

    /** The server's answer as {"status","info"}: info is its data on success, else its message. */
    public static String changeToV3Result(String response) {
        JSONObject v3 = new JSONObject();
        try {
            JSONObject res = new JSONObject(response);
            boolean ok = res.optInt("code", -1) == 0;
            v3.put("status", ok ? "ok" : "fail");
            v3.put("info", ok ? res.opt("data") : res.optString("msg"));
        } catch (JSONException e) {
            LogUtils.oe("changeToV3Result", e);
            return response;
        }
        return v3.toString();
    }

    /** A member of the info object of a {"status","info"} answer, or "". */
    public static String parseValueFromV3Result(String response, String key) {
        try {
            JSONObject info = new JSONObject(response).optJSONObject("info");
            return info == null ? "" : info.optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static String parseAccessToken(String response) {
        return parseValueFromV3Result(response, "accessToken");
    }

    /** The start report's answer: its code, and its data (or message where it failed); -1 where there is none. */
    public static WidgetStartUpVO changeToWidgetStartUpInfo(String response) {
        WidgetStartUpVO vo = new WidgetStartUpVO();
        try {
            JSONObject res = new JSONObject(response);
            vo.setErrorCode(res.optInt("code", -1));
            Object data = res.opt("data");
            vo.setResult(EMMUtils.isWidgetStartRepotSuccess(res.optInt("code", -1)) && data != null ? data.toString() : res.optString("msg"));
        } catch (Exception e) {
            vo.setErrorCode(-1);
            vo.setResult(response == null ? "" : response);
        }
        return vo;
    }

    public static EMMStartReportResVO parseStartReportJsonResult(String result) {
        return DataHelper.gson.fromJson(result, EMMStartReportResVO.class);
    }

    public static AppCanCertVO parseCertInfoJson(String json) {
        return DataHelper.gson.fromJson(json, AppCanCertVO.class);
    }

    public static LoginPropertyOptionVO parseLoginPropertyInfo(String json) {
        return DataHelper.gson.fromJson(json, LoginPropertyOptionVO.class);
    }

    /**
     * The file that a script path names: file:// and absolute paths as they are, wgt:// in the widget's folder,
     * box:// and res:// in the app's files; "" for any other form.
     */
    public static String parsePath(Context context, EMMWWidgetData widgetData, String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        if (path.startsWith("/")) {
            return path;
        }
        if (path.startsWith("wgt://")) {
            return new File(widgetData.m_widgetPath, path.substring("wgt://".length())).getPath();
        }
        if (path.startsWith("box://")) {
            return new File(context.getFilesDir(), path.substring("box://".length())).getPath();
        }
        if (path.startsWith("res://")) {
            return new File(widgetData.m_widgetPath, "wgtRes/" + path.substring("res://".length())).getPath();
        }
        return "";
    }

    /** Keeps each grid of the list {"status","info":[{jwtKey,url,...}]} under its jwtKey, for EMMUtils.getGridHost. */
    public static void saveGridListInfo(Context context, String gridList) {
        try {
            JSONArray grids = new JSONObject(gridList).optJSONArray("info");
            if (grids == null) {
                return;
            }
            SharedPrefUtils.remove(context, "gridlist", "currentGridIP");
            for (int i = 0; i < grids.length(); i++) {
                JSONObject grid = grids.getJSONObject(i);
                SharedPrefUtils.putString(context, "gridlist", grid.optString("jwtKey"), grid.toString());
            }
        } catch (JSONException e) {
            LogUtils.oe("saveGridListInfo", e);
        }
    }

    /**
     * The app's switches. They come from the app-status switches that the app store plug-in holds (the app's
     * encoded "appstatus" setting, read there), with the widget patch update under the incremental update switch.
     */
    public static AppStatusVO getAppStatus(Context context, String appId) {
        AppStatusVO status = new AppStatusVO();
        status.startReport = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getStartReport();
        status.widgetStatus = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getWidgetStatus();
        status.appUpdate = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getAppUpdate();
        status.widgetParam = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getWidgetParam();
        status.widgetPush = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getWidgetPush();
        status.widgetAnalytics = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getWidgetAnalytics();
        status.checkRoot = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.getCheckRoot();
        status.isCertificate = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isCertificate();
        status.isPatchUpdate = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isIncreUpdate();
        status.isForceConnected = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isForceConnected();
        status.isCheckAppSign = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isCheckAppSign();
        status.isCheckService = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isCheckService();
        status.isOfflineLogin = org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO.isOfflineLogin();
        return status;
    }
}
