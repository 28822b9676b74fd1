/*
 * Tracks gray-release upgrade strategies per app and tells the server to release them.
 * saveGrayReleaseStrategyId writes two mirror preference files for an app:
 * "isInstallGrayReleaseApp"+appId maps a version to its strategy id, and "upgradeStrategyId"+appId
 * maps the strategy id back to the version. checkGrayReleaseNewVersion first drops the pair for
 * the version now running, then asks the server to release the strategy ids still listed.
 * freeGrayReleaseVersion sends each request on an AsyncTask and deletes the pair only when the
 * server answers status "ok", so unreleased strategies stay listed for the next check.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class GrayRelease {

    /**
     * 检查灰度升级新版本，并且对已经安装了的老版本进行释放灰度
     */
    public static void checkGrayReleaseNewVersion(
            Context context,
            EMMWWidgetData mWidgetData) {
        EMMStartReportResVO emmStatus;

        // Looks up the strategy id recorded for the running version m_ver; a non-empty result
        // means that gray version is the one installed.
        String sp_key_is_install_gray_release = SharedPrefUtils.getString(
                        context,
                        "isInstallGrayReleaseApp" + mWidgetData.m_appId,
                        mWidgetData.m_ver, "");

        if(!TextUtils.isEmpty(sp_key_is_install_gray_release)){
            // Both mirror entries are removed locally without a server call, which keeps this
            // strategy out of the release loop below.
            SharedPrefUtils.remove(
                    context,
                    "isInstallGrayReleaseApp" + mWidgetData.m_appId,
                    mWidgetData.m_ver);

            SharedPrefUtils.remove(context,
                    "upgradeStrategyId" + mWidgetData.m_appId,
                    sp_key_is_install_gray_release);
        }

        //释放老的灰度版本
        Map<String, String> keyPairs = SharedPrefUtils.getAll(
                context,
                "upgradeStrategyId" + mWidgetData.m_appId
        );
        // getAll may return null when nothing is stored. Only the keys, which are strategy ids,
        // are used, and empty keys are skipped.
        if(keyPairs != null){
            for(int i = 0 ;i < keyPairs.size();i++){
                for (Map.Entry<String, String> entrySet : keyPairs.entrySet()) {
                    String key = entrySet.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    // The status object is built from the strategy key and the current version
                    // m_ver.
                    emmStatus = new EMMStartReportResVO(key, mWidgetData.m_ver);
                    freeGrayReleaseVersion(context, mWidgetData, emmStatus);
                }
            }
        }
    }

    /**
     * 删除灰度升级策略
     *
     * @param status
     */
    private static void delGrayReleaseStrategyId(Context context, EMMStartReportResVO status, String fileNameAppId) {
        // Removes both mirror entries using the version and strategy id carried by status, undoing
        // saveGrayReleaseStrategyId.
        SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + fileNameAppId,
                status.newVersion);
        SharedPrefUtils.remove(context, "upgradeStrategyId" + fileNameAppId,
                status.strategyId);
    }

    /**
     * 释放灰度升级版本
     *
     * @param context
     * @param mWidgetData
     * @param status
     */
    public static void freeGrayReleaseVersion(final Context context, final EMMWWidgetData mWidgetData, final EMMStartReportResVO status) {
        // Without a strategy id there is nothing to release, and no task is started.
        if (TextUtils.isEmpty(status.strategyId)) {
            return;
        }
        // The network call runs in doInBackground, off the UI thread. onPostExecute runs on the UI
        // thread, and execute() must be called from it.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                return freeGrayReleaseVersionReport(context, mWidgetData, status.strategyId);
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    String status1 = StringUtils.getString(result, "status");

                    // Any result other than status "ok", including an empty result from a failed
                    // request, keeps the stored pair.
                    if ("ok".equals(status1)) {
                        delGrayReleaseStrategyId(context, status, mWidgetData.m_appId);
                    }
                }
            }
        }.execute();
    }

    /**
     * 灰度版本释放
     *
     * @param context
     * @param mWidgetData
     * @param strategyId
     * @return
     */
    private static String freeGrayReleaseVersionReport(Context context, EMMWWidgetData mWidgetData, String strategyId) {
        String result = "";
        if (!TextUtils.isEmpty(strategyId)) {
            // The strategy id replaces the {strategyId} token in the update-strategy URL template.
            String url = EMMURLMgr.getUrlUpdateStrategy().replace("{strategyId}", strategyId);
            LogUtils.logDebug("updateStrategyReport url:" + url);

            JSONObject data = new JSONObject();
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added.
            try {
                data.put("appId", mWidgetData.m_appId);
                data.put("softToken", EMMTokenUtils.getSoftToken(context, mWidgetData));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs on the background thread; its string result goes back to onPostExecute for
            // the status check.
            result = EMMHttpURLConnection.sendPostRequestByFrom(context, mWidgetData, url, data,
                    false).getResult();
        }
        LogUtils.logDebug("updateStrategyReport appId:" + mWidgetData.m_appId
                + " strategyId:" + strategyId + " result:" + result);

        return result;
    }

    /**
     * 保存灰度策略id
     */
    public static void saveGrayReleaseStrategyId(Context context, EMMStartReportResVO status, String appId) {
        if (TextUtils.isEmpty(status.strategyId)) {
            return;
        }

        // Both directions are written, version to strategyId and strategyId to version, so the
        // pair can be found from either side and removed together.
        SharedPrefUtils.putString(context, "isInstallGrayReleaseApp"
                        + appId,
                status.newVersion, status.strategyId);
        SharedPrefUtils.putString(context, "upgradeStrategyId" + appId,
                status.strategyId, status.newVersion);
    }

}
