/*
 * Converts between server JSON and the app store's value objects, and builds request parameters.
 * parseAppBean is the core reader: parseAppDetailData, parseAppList and parseAppListWithKey all
 * feed their objects through it, and appBeanToJsonStr writes the same keys back out.
 * changeToV3Result reshapes raw {ret, data, msg} replies into a {status, ...} form. The option and
 * user-info parsers write into static setters on AppStoreOptionVO, AppTileOptionVO and UserInfoVO,
 * so their results are shared state that later reads depend on. Most methods catch JSON errors and
 * return an empty, partly filled or null result instead of throwing.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewFrameConfig;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AutoDownloadAppOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppVersionVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.SubmitAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;

public class AppStoteDataParser implements AppStoreConstant {
	/**
	 * 将AppBean对象转换成JSONObject的String类型
	 * @param bean
	 * @return
	 */
	public static String appBeanToJsonStr(AppBean bean) {
		// Keys mirror the ones parseAppBean reads, so a bean written here can be parsed back.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("appCategoryName", getAppCategory(bean.getType()));
			jObj.put("id", bean.getIndexId());
			jObj.put("appId", bean.getAppId());
			jObj.put("appKey", bean.getAppKey());
			jObj.put("curVersion", bean.getCurVersion());
			jObj.put("appId", bean.getId());
			jObj.put("name", bean.getAppName());
			jObj.put("pkgUrl", bean.getDownloadUrl());
			jObj.put("iconLoc", bean.getIconLoc());
			jObj.put("mainApp", bean.getMainApp());
			jObj.put("appId", bean.getWgtAppId());
			jObj.put("description", bean.getAppDiscription());
			jObj.put("updateTime", bean.getUpdateTime());
			jObj.put("downloadCnt", bean.getDownloadNum());
			ArrayList<String> shortImgList = bean.getShortImgList();
			for (int i = 0; i < shortImgList.size(); i++) {
				// Screenshot keys are numbered from 1 (shortImg1, shortImg2, …), matching what
				// parseShortImgList reads.
				jObj.put("shortImg" + (i + 1), shortImgList.get(i));
			}
			jObj.put("installVersion", bean.getInstallVersion());
			jObj.put("maxVersion", bean.getMaxVersion());
			jObj.put("creator", bean.getAppCreator());
			jObj.put("starLevel", bean.getStartLevel());
			// appSize holds megabytes as text and is turned back into bytes, e.g. "1.5" gives
			// 1.5*1024*1024 = 1572864.0. If appSize is not numeric, the NumberFormatException
			// skips this key and every key after it.
			jObj.put("pkgSize", Float.parseFloat(bean.getAppSize()) * 1024 * 1024);
			jObj.put("pkgName", bean.getPackageName());
			jObj.put("username", bean.getAppEvaluteCreator());
			jObj.put("createdTime", bean.getAppEvaluteCreateTime());
			jObj.put("evaluteInfo", bean.getAppEvaluteInfo());
			jObj.put("isOmmApp", bean.getIsOMMApp());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
	/**
	 * Maps a type index to its category name: 1 gives "Web" and 4 gives "AppCanNative". Type 0, or
	 * any value of 5 or more, gives the empty string.
	 */
	private static String getAppCategory(int type){
		String[] typeStrs = {"","Web","Native","AppCanWgt","AppCanNative"};
		String typeStr = "";
		if(type<typeStrs.length){
			typeStr = typeStrs[type];
		}
		return typeStr;
	}
	/**
	 * Inverse of getAppCategory, matched case-insensitively, so "native" gives 2. The loop starts
	 * at 1, so an empty category is never matched to index 0. Unknown names give -1.
	 */
	private static int getAppType(String category){
		String[] typeStrs = {"","Web","Native","AppCanWgt","AppCanNative"};
		int type = -1;//错误的类型
		for(int i=1;i<typeStrs.length;i++){//遍历，如果有，则返回type
			if(typeStrs[i].equalsIgnoreCase(category)){
				type = i;
				break;
			}
		}
		return type;
	}
	/**
	 * 解析json文件将数据存入javaBean
	 * @param jObj
	 * @return
	 */
	public static AppBean parseAppBean(JSONObject jObj) {
		AppBean mBean = new AppBean();
		//解析类型
		String categoryJsonKey = "";
		// "appCategoryName" takes priority when both category keys are present.
		if(jObj.has("appCategoryName")){
			categoryJsonKey = "appCategoryName";
		} else if (jObj.has("appCategory")) {
			categoryJsonKey = "appCategory";
		}
		if(jObj.has(categoryJsonKey)){
			String category = jObj.optString(categoryJsonKey);
			int type = getAppType(category);
			// An unrecognised category rejects the whole object with null. parseAppList skips such
			// entries, and parseAppDetailData returns null for them.
			if(type==-1){
				LogUtils.logDebugO("appId:"+jObj.optString("appId")+" has error type:"+category);
				return null;//过滤错误的类型
			}else{
				mBean.setType(type);
			}
		}
		mBean.setIndexId(jObj.optString("id"));
		mBean.setAppId(jObj.optString("appId"));
		mBean.setAppKey(jObj.optString("appKey"));
		mBean.setCurVersion(jObj.optString("curVersion"));
		// The single "appId" value fills appId, id and wgtAppId alike.
		mBean.setId(jObj.optString("appId"));
		mBean.setAppName(jObj.optString("name"));
		mBean.setDownloadUrl(jObj.optString("pkgUrl"));
		mBean.setIconLoc(jObj.optString("iconLoc"));
		mBean.setMainApp(jObj.optString("mainApp"));
		mBean.setWgtAppId(jObj.optString("appId"));
		mBean.setAppDiscription(jObj.optString("description"));
		mBean.setUpdateTime(jObj.optString("updateTime"));
		mBean.setDownloadNum(jObj.optInt("downloadCnt"));

		mBean.setShortImgList(parseShortImgList(jObj));
		mBean.setInstallVersion(jObj.optString("installVersion"));
		mBean.setMaxVersion(jObj.optString("maxVersion"));
		mBean.setNewApp(0);
		mBean.setAppCreator(jObj.optString("creator"));
		mBean.setStartLevel(jObj.optString("starLevel"));
		// pkgSize is in bytes, and optInt falls back to 0 for a missing or non-numeric value. The
		// value is truncated to one decimal of megabytes, e.g. 1600000 / 1048576 = 1.525…, times
		// 10 = 15.25, truncated to 15, divided by 10 gives "1.5". A negative size leaves appSize
		// unset.
		int pkgSize = jObj.optInt("pkgSize",0);
		if(pkgSize>0){
			//保留一位小数（截断）,1 048 576 Byte=1M
			mBean.setAppSize(String.valueOf((int)((pkgSize/(1024.0 * 1024.0))*10)/10.0));
		}else if(pkgSize == 0){
			mBean.setAppSize(String.valueOf(0));
		}

		// Only type 1 (Web) gets state 1; every other type gets state 0.
		if (mBean.getType() == 1) {
			mBean.setState(1);
		} else {
			mBean.setState(0);
		}
		// Only types that AppUtils reports as native keep the server's pkgName; all others get the
		// fixed marker "wgt".
		if(AppUtils.isNativeApp(mBean.getType())){
			mBean.setPackageName(jObj.optString("pkgName"));
		}else{
			mBean.setPackageName("wgt");
		}

		// Evaluation fields are read only when evaluteInfo is present, so beans from plain
		// listings keep their defaults.
		if (jObj.has("evaluteInfo")) {
			mBean.setAppEvaluteCreator(jObj.optString("username"));
			mBean.setAppEvaluteCreateTime(jObj.optString("createdTime"));
			mBean.setAppEvaluteInfo(jObj.optString("evaluteInfo"));
		}
		mBean.setIsOMMApp(jObj.optString("isOmmApp"));
		mBean.setTilesList(parseTilesList(jObj));
		return mBean;
	}

	/**
	 * @param jObj
	 * @return 返回AppTileBean集合
	 */
	private static ArrayList<AppTileBean> parseTilesList(JSONObject jObj) {
		// Returns an empty list, never null, when tileList is absent.
		ArrayList<AppTileBean> tileList = new ArrayList<AppTileBean>();
		try {
			String appName = jObj.optString("name");
			String appKey = jObj.optString("appKey");
			if (jObj.has("tileList")) {
				JSONArray array = jObj.optJSONArray("tileList");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject tilesJobj = array.optJSONObject(i);
					// The parent's appKey is written into each tile object before its text is
					// saved, so the stored jsonStr carries it. This also changes the tile objects
					// inside the caller's JSONObject.
					tilesJobj.put("appKey", appKey);
					AppTileBean mATB = new AppTileBean();
					mATB.setJsonStr(tilesJobj.toString());
					mATB.setAppId(tilesJobj.optString("appId"));
					mATB.setAppName(appName);
					mATB.setId(tilesJobj.optString("id"));
					mATB.setTileName(tilesJobj.optString("tilesname"));
					mATB.setIcon(tilesJobj.optString("icon"));
					mATB.setLinkUrl(tilesJobj.optString("tabUrl"));
					mATB.setStartPage(tilesJobj.optString("startPage"));
					mATB.setVersion(tilesJobj.optString("version"));
					// defaultTab is kept as the string "false" when absent, not as a boolean.
					mATB.setDefaultTab(tilesJobj.optString("defaultTab","false"));
					// Every tile starts with the "not_set" home-page marker.
					mATB.setAddHomePage("not_set");
					tileList.add(mATB);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tileList;
	}

	/**
	 * @param jObj
	 * @return 返回图片连接的集合
	 */
	private static ArrayList<String> parseShortImgList(JSONObject jObj) {
		ArrayList<String> shortImgList = new ArrayList<String>();
		String shortImgUrl = "shortImg";
		// Only shortImg1 to shortImg4 are read. Empty ones are skipped, so the list holds 0 to 4
		// URLs with any gaps closed up.
		for (int i = 0; i < 4; i++) {
			String imgUrl = jObj.optString(shortImgUrl + (i + 1));
			if (!TextUtils.isEmpty(imgUrl)) {
				shortImgList.add(imgUrl);
			}
		}
		return shortImgList;
	}

	/**
	 * 解析json文件将数据存入javaBean
	 * @param jsonKey
	 * @param jsonStr
	 * @return
	 */
	public static AppBean parseAppDetailData(String jsonKey, String jsonStr) {
		AppBean mBean = new AppBean();
		try {
			// Any failure, including a missing jsonKey or invalid JSON, is caught below and turns
			// the result into null.
			mBean = parseAppBean(new JSONObject(jsonStr).getJSONObject(jsonKey));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("parseAppDetailData",e);
			LogUtils.logDebugO("parseAppDetailData appStr:"+jsonStr);
			mBean = null;
		}

		return mBean;
	}

	/**
	 * 解析json数组文件将数据存入ArrayList
	 * @param appListStr
	 * @return
	 */
	public static ArrayList<AppBean> parseAppList(String appListStr) {
		// Null means the input was empty. A non-empty input always yields a list, which stays
		// empty if the array text is invalid.
		ArrayList<AppBean> appList = null;
		if (!TextUtils.isEmpty(appListStr)) {
			try {
				appList = new ArrayList<AppBean>();
				JSONArray array = new JSONArray(appListStr);
				for (int i = 0; i < array.length(); i++) {
					// If a later element is not an object, the exception ends the loop and the
					// beans parsed so far are returned.
					AppBean appBean = parseAppBean(array.getJSONObject(i));
					if(appBean == null){
						continue;
					}
					appList.add(appBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return appList;
	}


	public static ArrayList<AppBean> parseAppListWithKey(String key, String appListStr) {
		ArrayList<AppBean> appList = null;
		if (TextUtils.isEmpty(appListStr) || TextUtils.isEmpty(key)) {
			return appList;
		}
		try {
			JSONObject jObj = new JSONObject(appListStr);
			// optString turns an array value into its JSON text, which parseAppList parses again.
			// A missing key gives an empty string, so the result is null.
			String adListStr = jObj.optString(key);
			appList = parseAppList(adListStr);
		} catch (Exception e) {
			LogUtils.oe("parseAppListWithKey",e);
			e.printStackTrace();
		}
		return appList;
	}

	/**
	 * 解析json广告文件将数据存入ArrayList
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<AppBean> parseAdJsonArray(String jsonStr) {
		ArrayList<AppBean> advList = null;
		// Empty input gives null. Otherwise the result is a list, which stays empty when advList
		// is absent or empty.
		if (TextUtils.isEmpty(jsonStr)) {
			return advList;
		}
		advList = new ArrayList<AppBean>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONArray adArray = jObj.optJSONArray("advList");
			if (adArray != null && adArray.length() > 0) {
				advList = new ArrayList<AppBean>();
				for (int i = 0, length = adArray.length(); i < length; i++) {
					jObj = adArray.getJSONObject(i);
					AppBean mAppBean = new AppBean();
					// An entry with imageUrl yields one bean carrying its link.
					if (jObj.has("imageUrl")) {
						mAppBean.setNewAdVersion(true);
						mAppBean.setAdvImageUrl(jObj.optString("imageUrl"));
						mAppBean.setAdvImageLink(jObj.optString("imageAdsLink"));
						advList.add(mAppBean);
					} else {
						// An entry without imageUrl is expanded into three beans from image1Url to
						// image3Url. The method then returns at once, so any later entries are
						// ignored.
						AppBean mAppBean1 = new AppBean();
						mAppBean1.setNewAdVersion(false);
						mAppBean1.setAdvImageUrl(jObj.optString("image1Url"));
						advList.add(mAppBean1);

						AppBean mAppBean2 = new AppBean();
						mAppBean2.setNewAdVersion(false);
						mAppBean2.setAdvImageUrl(jObj.optString("image2Url"));
						advList.add(mAppBean2);

						AppBean mAppBean3 = new AppBean();
						mAppBean3.setNewAdVersion(false);
						mAppBean3.setAdvImageUrl(jObj.optString("image3Url"));
						advList.add(mAppBean3);
						return advList;
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return advList;
	}

	/**
	 * 传入JSONObject对象，返回jsonObj=xxx
	 */
	public static String getJsonObj(JSONObject jObj) {
		// A null object yields the literal "jsonObj={}". Otherwise the JSON text is URI-encoded,
		// e.g. {"a":1} becomes jsonObj= followed by its encoded form.
		return "jsonObj=" + (jObj != null ? AppStoteHttpURLConnection.uriEncode(jObj.toString(), "")
				: "{}");
	}

	/**
	 * 将softToken封装成JSONObject
	 * 
	 * @param context
	 * @return
	 */
	public static JSONObject changeSoftTokenToJson(Context context) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("softToken", AppStoreTokenUtils.getSoftToken(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * 将JSONObject转换成格式类型的数据 key1=value1&key2=value2
	 * 
	 * @param obj
	 * @return
	 */
	public static String jsonToFromString(JSONObject obj) {
		// Each key and value is URI-encoded and joined as key=value&…, e.g. {"a":"1","b":"2"}
		// gives "a=1&b=2". A null or empty object gives "".
		StringBuilder sb = new StringBuilder();
		if (obj != null) {
			for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
				String key = iter.next();
				String value = obj.optString(key);
				sb.append(AppStoteHttpURLConnection.uriEncode(key, "") + "=")
						.append(AppStoteHttpURLConnection.uriEncode(value, "") + "&");
			}
			if (sb.length() >= 1) {
				// Removes the trailing '&' left by the last pair; with no pairs there is nothing
				// to remove.
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		return sb.toString();
	}

	/**
	 * 向JSONObject增加参数
	 * 
	 * @param obj
	 * @param dataJsonObj
	 * @return
	 */
	public static JSONObject parserExtraKeyValues(JSONObject obj,
			String dataJsonObj) {
		// The caller's object is changed in place and also returned. Matching keys are overwritten
		// by dataJsonObj.
		if (obj == null || TextUtils.isEmpty(dataJsonObj)) {
			return obj;
		}
		try {
			JSONObject jObj = new JSONObject(dataJsonObj);
			for (Iterator<String> iter = jObj.keys(); iter.hasNext();) {
				String key = iter.next();
				// optString stores every value as text, so numbers and nested objects arrive as
				// strings.
				String value = jObj.optString(key);
				obj.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 向JSONObject增加jsonObj的json数据
	 * 
	 * @param dataJsonObj
	 * @return
	 */
	public static JSONObject putDataToJsonObj(JSONObject dataJsonObj) {
		JSONObject obj = new JSONObject();

		try {
			// The nested object is stored as a string value, so when serialised it appears as
			// escaped JSON text under "jsonObj", not as an object.
			obj.put("jsonObj", dataJsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static GetAppVersionVO parseGetAppVersionVO(String jsonStr) {
		GetAppVersionVO versionVO = new GetAppVersionVO();
		try {
			// Invalid JSON leaves a VO with no fields set, as do absent keys.
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj.has("appId")) {
				versionVO.appId = jObj.optString("appId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return versionVO;
	}

	public static GetAppEvaluteVO parseGetAppEvaluteVO(String jsonStr) {
		GetAppEvaluteVO evaluteVO = new GetAppEvaluteVO();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj.has("appId")) {
				evaluteVO.setAppId(jObj.optString("appId"));
			}

			if (jObj.has("indexId")) {
				// The request's indexId is stored as the start index.
				evaluteVO.setStartIndex(jObj.optString("indexId"));
			}

			if (jObj.has("action")) {
				evaluteVO.setAction(jObj.optString("action"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return evaluteVO;
	}

	public static SubmitAppEvaluteVO parseSubmitAppEvaluteVO(String jsonStr) {
		SubmitAppEvaluteVO evaluteVO = new SubmitAppEvaluteVO();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			if (jObj.has("appId")) {
				evaluteVO.setAppId(jObj.optString("appId"));
			}
			if (jObj.has("userName")) {
				evaluteVO.setUserName(jObj.optString("userName"));
			}
			if (jObj.has("evaluteInfo")) {
				evaluteVO.setEvaluteInfo(jObj.optString("evaluteInfo"));
			}
			if (jObj.has("starLevel")) {
				evaluteVO.setStarLevel(jObj.optString("starLevel"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return evaluteVO;
	}

	/**
	 * 封装响应数据
	 * 
	 * @return
	 */
	private static String changeToV3Result(String result_s, String key) {
		JSONObject result_obj = new JSONObject();
		try {
			JSONObject jObj = new JSONObject(result_s);
			// A missing ret counts as -1, which is treated as a failure.
			int ret = jObj.optInt("ret", -1);
			if (ret == 0) {// 请求成功
				result_obj.put("status", "ok");
				String dateStr = jObj.optString("data", "");
				// Empty data, or data equal to the text "null", leaves only status "ok".
				if (!TextUtils.isEmpty(dateStr) && !"null".equals(dateStr)) {
					if (dateStr.startsWith("[")) {
						// Array data goes under the caller's key, e.g. ret 0 with data "[1]" and
						// key "list" gives {"status":"ok","list":[1]}.
						result_obj.put(key, new JSONArray(dateStr));
					} else {
						JSONObject dObj = new JSONObject(dateStr);
						// Objects holding one of these list keys are flattened: each of their keys
						// is copied to the top level instead of being nested under key.
						if (dObj.has("advList") || dObj.has("appList")
								|| dObj.has("evaluteList")
								|| dObj.has("appTypeList")) {
							for (Iterator<String> iter = dObj.keys(); iter
									.hasNext();) {
								String key1 = iter.next();
								String value = dObj.optString(key1);
								// Values whose text starts with "[" are parsed into real arrays;
								// others keep their original value.
								if (value.startsWith("[")) {
									result_obj
											.put(key1, new JSONArray(value));
								} else {
									result_obj.put(key1, dObj.opt(key1));
								}
							}
						} else {
							result_obj.put(key, new JSONObject(dateStr));
						}
					}
				}
			} else {// 请求失败
				// Failures carry the server's msg as info, or "" when it is absent.
				result_obj.put("status", "fail");
				result_obj.put("info", jObj.optString("msg", ""));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If result_s is not valid JSON, this is "{}"; a later parse error returns whatever was
		// built so far.
		return result_obj.toString();
	}
	public static HttpRequrstResultVO changeToV3Result(HttpRequrstResultVO requrstResultVO,String jsonKey){
		 // Rewrites the result in place on the same VO, and only when there is a non-empty result
		 // to convert.
		 if(requrstResultVO!=null){
			 String result = requrstResultVO.getResult();
			 if(!TextUtils.isEmpty(result)){
				 requrstResultVO.setResult(changeToV3Result(result, jsonKey));
			 }
		 }
		return requrstResultVO;
	}

	/**
	 * 解析文档
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<AppBean> parseMCMDocumentInfoJsonArray(String jsonStr) {
		ArrayList<AppBean> documentList = null;
		if (TextUtils.isEmpty(jsonStr)) {
			return documentList;
		}
		documentList = new ArrayList<AppBean>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			// status and info are required; getString throws when either is missing, so the catch
			// returns an empty list.
			String status = jObj.getString("status");
			String info = jObj.getString("info");
			// A status other than "ok" returns null and logs info, unlike the empty list returned
			// for a malformed reply.
			if(!"ok".equalsIgnoreCase(status)){
				documentList = null;
				LogUtils.logError("MCM Title:"+info);
				return documentList;
			}
			String data = jObj.getString("data");
			if(!TextUtils.isEmpty(data)){
				//获取data下的数组
				JSONArray dataArray = new JSONArray(data);
				for(int i=0;i<dataArray.length();i++){
					JSONObject itemJobj = dataArray.getJSONObject(i);
					String programaName = itemJobj.getString("programaName");
					String title = itemJobj.getString("title");
					AppBean mBean = new AppBean();
					// The display title is the section name in corner brackets followed by the
					// title, e.g. "【News】Notice".
					mBean.setMcmDocumentTitle("【"+programaName+"】"+title);
					mBean.setMcmDocumentTitleJsonData(itemJobj.toString());
					documentList.add(mBean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return documentList;
	}
	
	public static void parseUserInfo(String jsonStr){
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			// These calls set shared static user fields. A missing key stores "undefined_null",
			// and invalid JSON leaves the previous values unchanged.
			UserInfoVO.setTenantAccount(jObj.optString("tenantAccount", "undefined_null"));
			UserInfoVO.setDomainName(jObj.optString("domainName", "undefined_null"));
			UserInfoVO.setUserName(jObj.optString("loginName", "undefined_null"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static void parseAppStoreOption(String jsonStr){
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Each flag falls back to its current value, so keys left out of jsonStr keep whatever was
		// set before. Invalid JSON changes nothing.
		AppStoreOptionVO.setShowMCMDocument(jObj.optBoolean("IS_SHOW_MCM_DOCUMENT", AppStoreOptionVO.isShowMCMDocument()));
		AppStoreOptionVO.setShowAdView(jObj.optBoolean("IS_SHOW_AD_VIEW", AppStoreOptionVO.isShowAdView()));
		AppStoreOptionVO.setShowAddBtn(jObj.optBoolean("IS_SHOW_ADD_APP_ICON", AppStoreOptionVO.isShowAddBtn()));
		AppStoreOptionVO.setCanDelApp(jObj.optBoolean("CAN_DEL_SUB_WIDGET", AppStoreOptionVO.isCanDelApp()));
		AppStoreOptionVO.setShowAddBtnFirst(jObj.optBoolean("IS_ADD_APP_ICON_FIRST", AppStoreOptionVO.isShowAddBtnFirst()));
		AppStoreOptionVO.setShowAllAppsInMain(jObj.optBoolean("IS_SHOW_ALL_APPS_IN_MAIN", AppStoreOptionVO.isShowAllAppsInMain()));
		AppStoreOptionVO.setShowDiscuss(jObj.optBoolean("IS_SHOW_DISCUSS", AppStoreOptionVO.isShowDiscuss()));
		AppStoreOptionVO.setShowClassificationAppList(jObj.optBoolean("IS_SHOW_CLASSIFICATION_APP_LIST", AppStoreOptionVO.isShowClassificationAppList()));
		AppStoreOptionVO.setShowAllViewsInWeb(jObj.optBoolean("IS_SHOW_ALL_VIEWS_IN_WEB", AppStoreOptionVO.isShowAllViewsInWeb()));
		AppStoreOptionVO.setOnAppClickCbToWeb(jObj.optBoolean("ON_APP_CLICK_CB_TO_WEB", AppStoreOptionVO.isOnAppClickCbToWeb()));
	}
	public static void parseTileOption(String jsonStr){
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Same merge rule as parseAppStoreOption: absent keys keep their current tile settings.
		AppTileOptionVO.setShowAllTileInMain(jObj.optBoolean("SHOW_ALL_TILES_IN_HOME", AppTileOptionVO.isShowAllTileInMain()));
		AppTileOptionVO.setShowAllTileInOnePage(jObj.optBoolean("SHOW_ALL_TILES_IN_ONE_PAGE", AppTileOptionVO.isShowAllTileInOnePage()));
	}
	public static ViewFrameConfig parseViewFrameConfig(String jsonStr){
		ViewFrameConfig viewFrame = new ViewFrameConfig();
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject jObj = new JSONObject(jsonStr);
				JSONObject appListViewFrame = jObj.optJSONObject("appListViewFrame");
				if(appListViewFrame!=null){
					// x, y, width and height must be numeric; a missing one reads as "" and fails
					// to parse. Fields assigned before the failure stay set, while isInit stays at
					// its default.
					viewFrame.x = Float.parseFloat(appListViewFrame.optString("x"));
					viewFrame.y = Float.parseFloat(appListViewFrame.optString("y"));
					viewFrame.width = Float.parseFloat(appListViewFrame.optString("width"));
					viewFrame.height = Float.parseFloat(appListViewFrame.optString("height"));
					// Only scale has a default, "0", so it may be omitted.
					viewFrame.scale = Float.parseFloat(appListViewFrame.optString("scale","0"));
					// isInit is set last, so it becomes true only once all five values have
					// parsed.
					viewFrame.isInit = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return viewFrame;
	}
	public static AutoDownloadAppOptionVO parseAutoDownloadAppOption(String jsonStr) {
		AutoDownloadAppOptionVO autoDownAppOpVO = new AutoDownloadAppOptionVO();
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(jsonStr);
			// Defaults are off, "WIFI" and off. Invalid JSON returns the VO exactly as
			// constructed.
			autoDownAppOpVO.setIsAutoDownloadApp(jObj.optBoolean("isAutoDownloadApp",false));
			autoDownAppOpVO.setAutoDownloadNetwork(jObj.optString("autoDownloadNetwork","WIFI"));
			autoDownAppOpVO.setIsWantTile(jObj.optBoolean("isWantTile",false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return autoDownAppOpVO;
	}

	public static EMMStartUpVO parseEmmStartUpInfo(String jsonStr){
		if(TextUtils.isEmpty(jsonStr)){
			return null;
		}
		EMMStartUpVO emmStartUpVO = new EMMStartUpVO();
		// The raw text is kept even if it then fails to parse, in which case the other fields stay
		// at their defaults.
		emmStartUpVO.setJsonStr(jsonStr);
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(jsonStr);
			emmStartUpVO.setWidgetStatus(jObj.optString("widgetStatus"));
			emmStartUpVO.setNewAppUrl(jObj.optString("newAppUrl"));
			emmStartUpVO.setNeedConfirm(jObj.optBoolean("needConfirm"));
			emmStartUpVO.setForceUpdate(jObj.optBoolean("forceUpdate"));
			emmStartUpVO.setUpdateHints(jObj.optString("updateHints"));
			emmStartUpVO.setCloseHints(jObj.optString("closeHints"));
			emmStartUpVO.setStrategyId(jObj.optString("strategyId"));
			emmStartUpVO.setPkgType(jObj.optString("pkgType"));
			// The server's "version" key is stored as the new version.
			emmStartUpVO.setNewVersion(jObj.optString("version"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emmStartUpVO;
	}
}
