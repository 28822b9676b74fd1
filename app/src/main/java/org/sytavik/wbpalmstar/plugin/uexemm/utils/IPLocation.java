/*
 * Resolves the device's coarse location from its public IP and stores it as a comma-separated
 * "country,region,city" string for the given app id through EMMUtils.setReportAddress.
 * getIPLocation picks the source: the keyed map API when the EMM config holds a location key,
 * otherwise the fallback service. Each lookup runs on a new thread and returns nothing to the
 * caller, so the stored address appears only later. Any network or JSON error is printed and
 * setReportAddress is not called, so the earlier stored address stays.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;

public class IPLocation {
	private static final String TAOBAO_IP_LOCATION_URL = "http://url.taobao.com/service/getIpInfo2.php?url=myip";
	/**
	 * The {ak} placeholder is filled per request by String.replace, which returns a new string, so
	 * this template keeps its placeholder for later calls.
	 */
	private static String BAIDU_IP_LOCATION_URL = "http://api.map.baidu.com/location/url?ak={ak}";

	public static void getIPLocation(final Context context, final String appId){
		String baiduLocationAK = EMMAgent.getEMMConfig().baiduLocationAK;
		// A null or empty key selects the fallback service, whose URL the app's ip_location_url
		// setting can replace.
		if (TextUtils.isEmpty(baiduLocationAK)) {
			getIPLocationFromTaobao(context, appId);
		}else{
			getIPLocationFromBaidu(context, appId, baiduLocationAK);
		}
	}

	private static void getIPLocationFromBaidu(final Context context, final String appId, final String baiduLocationAK){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String api = BAIDU_IP_LOCATION_URL.replace("{ak}", baiduLocationAK);
					HttpRequrstResultVO httpUtil = EMMHttpURLConnection.sendGetRequest(context, null, api);
					String result = httpUtil.getResult();
					LogUtils.logDebugO("IPLocation result: " + result);
					JSONObject retJson = new JSONObject(result);
					// getJSONObject throws when content or address_detail is missing, which ends
					// the thread in the catch with nothing stored.
					JSONObject content = retJson.getJSONObject("content");
					JSONObject address_detail = content.getJSONObject("address_detail");
					String region = address_detail.optString("province");
					String city = address_detail.optString("city");
					StringBuilder addressBuilder = new StringBuilder();
					// Only province and city come from the response, so a fixed country word fills
					// the first field; optString gives "" for a missing field, so province P with
					// no city stores "<country>,P,".
					addressBuilder.append("中国").append(",").append(region).append(",").append(city);
					String address = addressBuilder.toString();
					LogUtils.logDebugO("baidu IPLocation address: " + address);
					EMMUtils.setReportAddress(context, appId, address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** The IP location service: the app's setting ip_location_url where it has one. */
	private static String locationUrl() {
		String url = EUExUtil.getString("ip_location_url");
		return TextUtils.isEmpty(url) ? TAOBAO_IP_LOCATION_URL : url;
	}

	public static void getIPLocationFromTaobao(final Context context, final String appId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequrstResultVO httpUtil = EMMHttpURLConnection.sendGetRequest(context, null, locationUrl(), " ");
					String result = httpUtil.getResult();
					LogUtils.logDebugO("IPLocation result: " + result);
					JSONObject retJson = new JSONObject(result);
					// A reply without "data" throws JSONException and nothing is stored; missing
					// fields become empty, so country X, no region and city Y store "X,,Y".
					JSONObject content = retJson.getJSONObject("data");
					String country = content.optString("country");
					String region = content.optString("region");
					String city = content.optString("city");
					StringBuilder addressBuilder = new StringBuilder();
					addressBuilder.append(country).append(",").append(region).append(",").append(city);
					String address = addressBuilder.toString();
					LogUtils.logDebugO("taobao IPLocation address: " + address);
					EMMUtils.setReportAddress(context, appId, address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
