/*
 * Fetches app-store data over HTTP for the plugin: app lists, tile lists, categories, app details,
 * version info and reviews, plus install, uninstall and update-check reports. Most public methods
 * build a JSON parameter object with the soft token, and with access or JWT credentials where
 * needed. They pick the store URL or swap its host for a grid host, send the request on an
 * AsyncTask, and hand the result to EUExAppStoreMgr or an HttpRequestMgr callback. App-list
 * requests all pass through downloadAppListInfo, whose results get per-app install state in
 * getAppListInfoCallBack. For host type "3" two list requests run in parallel and the static
 * fields below merge their answers, so only one such pair can be in flight at a time.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppListVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppVersionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetTilesVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.SubmitAppEvaluteVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * All members are static, so the class is used without creating instances.
 */
public class AppHttpDataManager implements AppStoreConstant {

	/**
	 * Merged list built by addAppListInfo when the second reply of a paired host-type "3" request
	 * arrives; being static, it is shared by every caller.
	 */
	static private JSONArray headquartersGridAppList;//用于存放大企列表、格子列表数据的完整ApplList
	/**
	 * Raw list text of whichever paired request finished first, held until its partner arrives.
	 */
	static private String headquartersGridMsg = "";//用于存放第一次返回的列表数据
	/**
	 * 0 while no paired reply is waiting and 1 after the first arrives; reset to 0 after the
	 * merge. It is read and written only inside synchronized (AppHttpDataManager.class).
	 */
	static private int addAppListCount = 0;//用于记录两个列表中已返回的请求数


	/**
	 *
	 * @param appBean：需要通报的应用信息bean
	 * @return：返回通报结果
	 */
	public static String appInstallReport(Context context,AppBean appBean,WWidgetData widgetData) {
		// A report is sent only when AppDownLoadDb.isInstallReport is true for this download URL;
		// otherwise an empty string comes back without any network call.
		boolean isInstallFinish = AppDownLoadDb.isInstallReport(context, appBean.getDownloadUrl());
		if (!isInstallFinish) {
			return "";
		}else{
			String urlReportAppVersion = AppStoreURLMgr.getUrlReportAppVersion();
			// Service type 1 marks an app served from a grid host, so the store host inside the
			// URL is replaced by the host derived from that app's stored JWT key. The same swap
			// recurs in checkUpdata and getAppDetail.
			if(AppStoreUtils.getServiceTypeForAppid(context,appBean.getAppId()) == 1){
				String jwtKey = AppStoreUtils.getJwtKeyForAppid(context,appBean.getAppId());
				urlReportAppVersion = urlReportAppVersion.replace(AppStoreURLMgr.getAppStoreHost(),
						AppStoreUtils.getGridHost(context,jwtKey));
			}
			JSONObject json = new JSONObject();
			try {
				json.put("version", AppUtils.getAppInstallVersion(appBean));
				json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
				json.put("accessToken", AppStoreTokenUtils.getAccessTokenByAppId(widgetData.m_appId, context));
				json.put("appId", appBean.getAppId());
				json.put("isOmmApp", appBean.getIsOMMApp());
				// Blocking POST on the calling thread; inside this class it is only called from
				// doInBackground. The "info" field of the reply is what is returned.
				HttpRequrstResultVO result = AppStoteHttpURLConnection.sendPostRequestByFrom(context,widgetData,
						urlReportAppVersion,AppStoteDataParser.putDataToJsonObj(json));
				return AppStoteDataParser.changeToV3Result(result, "info").getResult();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only when building the JSON body fails.
			return "";
		}

	}

	/**
	 *
	 * @param subdAppIds：以逗号分隔的应用包名列表
	 * @return：返回通报结果
	 */
	public static String appUninstallReport(Context context,WWidgetData widgetData,String subdAppIds) {
		// Stays empty if the body cannot be built. The request is sent synchronously, so this must
		// run off the main thread, as it does in downloadAppListInfo.
		String result = "";
		JSONObject json = new JSONObject();
		try {
			String urlReportAppDel = AppStoreURLMgr.getUrlReportAppDel();
			json.put("accessToken", AppStoreTokenUtils.getAccessTokenByAppId(widgetData.m_appId,context));
			json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
			// The comma-separated app ids go up as one string under subAppIds.
			json.put("subAppIds", subdAppIds);
			HttpRequrstResultVO httpBack = AppStoteHttpURLConnection.sendPostRequestByFrom(context,widgetData,urlReportAppDel,
					AppStoteDataParser.putDataToJsonObj(json));
			result = AppStoteDataParser.changeToV3Result(httpBack, "info").getResult();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 检查已安装应用更新(已更新过的应用)
	 * @param context
	 * @param widgetData
	 * @param bean
	 */
	public static void checkUpdata(final Context context,final EUExAppStoreMgr mes,final WWidgetData widgetData,final AppBean bean,final AppStoteHttpURLConnection.HttpRequestMgr requestMgr) {
		// For an app that is not installed, the callback fires at once with 0 and no request is
		// sent.
		boolean isAppInstalled = AppUtils.isAppInstalled(context, bean);
		if (isAppInstalled) {
			JSONObject json = new JSONObject();
			try {
				json.put("subAppId", bean.getAppId());
				json.put("accessToken", AppStoreTokenUtils.getAccessTokenByAppId(widgetData.m_appId,context));
				json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
				json.put("version", AppUtils.getAppInstallVersion(bean));
			} catch (JSONException e) {}
			new AsyncTask<Object, Void, String>() {
				@Override
				protected void onPreExecute() {
				}
				@Override
				protected String doInBackground(Object... params) {
					JSONObject reqJson = (JSONObject)params[0];
					String urlCheckUpdate = AppStoreURLMgr.getUrlCheckUpdate();
					// The host lookup uses EUExUtil.mContext, while the request itself uses the
					// passed context.
					if(AppStoreUtils.getServiceTypeForAppid(EUExUtil.mContext,bean.getAppId()) == 1){
						String jwtKey = AppStoreUtils.getJwtKeyForAppid(EUExUtil.mContext,bean.getAppId());
						urlCheckUpdate = urlCheckUpdate.replace(AppStoreURLMgr.getAppStoreHost(),
								AppStoreUtils.getGridHost(EUExUtil.mContext,jwtKey));
					}
					HttpRequrstResultVO result = AppStoteHttpURLConnection.sendPostRequestByFrom(context,widgetData, urlCheckUpdate,
							AppStoteDataParser.putDataToJsonObj(reqJson));
					return AppStoteDataParser.changeToV3Result(result, "info").getResult();
				}

				@Override
				protected void onPostExecute(String result) {
					// Runs on the main thread, so requestMgr receives the info string there.
					requestMgr.onRequestComplete(result);
				}
			}.execute(json);
		}else {
			mes.cbCheckUpdate(0, null);
		}
	}

	/**
	 * 下载列表并返回JS回调方法
	 *
	 * 以下情况均返回"fail"<br>
	 * 1.无网络<br>
	 * 2.请求失败<br>
	 * @param isInstall 标识是否为已安装应用请求，是则请求内数据时需要提交报告
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void downloadAppListInfo(final Context mContext,
											final String reqUrl,
											final EUExAppStoreMgr mEUExAppStoreMgr,
											final int type,
											final String key,
											final boolean isInstall,
											final WWidgetData mWidgetData,
											final JSONObject jsonParams,
											final int appSrc,
											final String storeHostType,
											final JSONObject serviceJson,
											final String opId) {

		// Offline: the JS callback gets "fail" with the network error text and no task is started.
		if (!NetworkUtils.isOnline(mContext)) {
			getAppListInfoCallBack(mContext, mEUExAppStoreMgr, type, "fail", EUExUtil.getString("plugin_appstore_hint_error_network"), isInstall, opId);
		}else{
			// Runs on its own cached thread pool instead of the default serial executor, so the
			// two requests issued for host type "3" proceed at the same time. Every JS callback in
			// this task is made from doInBackground, off the main thread.
			new AsyncTask<Void, Void, Void>(){
				// Count of report sub-tasks still pending. It is incremented in their
				// onPreExecute, which runs synchronously inside execute(), and decremented in
				// onPostExecute, which runs on the main thread.
				private volatile int reportCount = 0;
				// Set once any install report is started; the task then re-fetches the list and
				// skips the normal callback path further down.
				boolean isGetAgain = false;

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected Void doInBackground(Void... params) {
					String appListInfo = "";
					String jsonStatus = "";
					String httpResult = AppStoteHttpURLConnection.downLoadAppList(reqUrl,
							mContext, mWidgetData, jsonParams).getResult();
					if (!TextUtils.isEmpty(httpResult)) {
						try {
							JSONObject json = new JSONObject(httpResult);
							// A missing status counts as "fail". On "ok" the payload is read from
							// the field named by key; otherwise the "info" text is taken as the
							// message.
							jsonStatus = json.optString("status","fail");
							appListInfo = json.optString("ok".equals(jsonStatus) ? key : "info");
							// Installed-list mode keeps only apps that are installed or
							// mid-upgrade and marks them with state "1".
							if (isInstall && "ok".equals(jsonStatus)) {
								JSONArray jsonArray = new JSONArray(appListInfo);
								JSONArray appInstalledList = new JSONArray();
								for (int i = 0; i < jsonArray.length(); i++) {
									final JSONObject jsonItem = jsonArray.getJSONObject(i);
									AppBean appBean = AppStoteDataParser.parseAppBean(jsonItem);
									// Items whose parsed type is -1 are skipped, so they never
									// reach the filtered list.
									if(appBean.getType() != -1){
										boolean appInstalled = AppUtils.isAppInstalled(mContext, appBean);
										boolean appDownloading = !appInstalled && isAppFullPackageDownloading(mContext, appBean.getDownloadUrl());
										if (appInstalled || appDownloading) {
											jsonItem.put("state", "1");
											appInstalledList.put(jsonItem);
										} else if(appSrc == 0){
											//对于未安装且未在下载的应用向API请求卸载报告
											new AsyncTask<Object, Object, Object>(){
												@Override
												protected Object doInBackground(Object... params) {
													// Only with appSrc 0: an app the server lists but
													// the device neither has nor is upgrading gets a
													// fire-and-forget uninstall report, and its result
													// is discarded.
													return appUninstallReport(mContext,mWidgetData, jsonItem.optString("appId"));
												}
												@Override
												protected void onPreExecute() {
													synchronized (AppHttpDataManager.class) { reportCount++; }
												}
												@Override
												protected void onPostExecute(Object result) {
													synchronized (AppHttpDataManager.class) { reportCount--; }
												}
											}.execute();
										}
									}
								}
								// Runs once per device, because the flag is cleared after this
								// block. Each widget directory holding a config file whose name
								// matches no appId in the filtered list gets an install report.
								if (AppStoreUtils.isFirstGetInstallAppList(mContext) && appSrc == 0) {
									//对于从已安装获取列表的，第一次需要对已存在的widget进行安装通知
									File [] filesArr = FileUtils.getListFilesFromDir(AppStoreUtils.getWidgetSavePath());
									if (filesArr != null) {
										for (int i = 0; i < filesArr.length; i++) {
											// Stays false for plain files and for directories
											// without a config file.
											boolean isReport = false;
											if (filesArr[i].isDirectory() && FileUtils.isExistConfigFile(filesArr[i])) {
												JSONObject appItem = null;
												// isReport ends true only if the loop finishes
												// without a match: each mismatch sets it true, while
												// a match resets it to false and breaks. Example:
												// directory "a" checked against ids [b, a] goes
												// true, then false, so no report is sent.
												if (appInstalledList.length() != 0) {
													for (int j = 0; j < appInstalledList.length(); j++) {
														appItem = appInstalledList.getJSONObject(j);
														String appId = appItem.optString("appId");
														if (filesArr[i].getName().equals(appId)) {
															isReport = false;
															break;
														}
														isReport = true;
													}
												}else {
													// The filtered list is empty, so every directory
													// with a config file is reported.
													isReport = true;
												}

											}
											if (isReport) {
												new AsyncTask<Object, Object, Object>(){
													@Override
													protected Object doInBackground(Object... params) {
														String packageName = (String) params[0];
														// The directory name is used as the appId of the
														// install report bean.
														AppBean installReportAppBean = AppBean.getInstallReportAppBeanByAppId(packageName);
														return appInstallReport(mContext,installReportAppBean,mWidgetData);
													}
													@Override
													protected void onPreExecute() {
														// onPreExecute runs inside execute() on this
														// background thread, so isGetAgain is already true
														// when it is checked below.
														isGetAgain = true;
														synchronized (AppHttpDataManager.class) { reportCount++; }
													}
													@Override
													protected void onPostExecute(Object result) {
														synchronized (AppHttpDataManager.class) { reportCount--; }
													}
												}.execute(filesArr[i].getName());
											}
										}
									}
									AppStoreUtils.setFirstGetInstallAppList(mContext, false);
									//发送完安装请求，需要再次从服务器端拉取已安装列表
									if (isGetAgain) {
										int count = 0;
										// Waits for pending reports for at most 10 × 200 ms, about
										// two seconds, then re-fetches whether or not they have
										// all finished.
										while (reportCount != 0 && count < 10) {
											try {
												Thread.sleep(200);
												count++;
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										// The re-fetched list goes to the callback unfiltered;
										// state tags are added there for type 0.
										String httpResult1 = AppStoteHttpURLConnection.downLoadAppList(reqUrl,
												mContext, mWidgetData, jsonParams).getResult();
										try {
											JSONObject json1 = new JSONObject(httpResult1);
											jsonStatus = json1.optString("status","fail");
											appListInfo = json1.optString("ok".equals(jsonStatus) ? key : "info");
										} catch (JSONException e2) {
											e2.printStackTrace();
											// A reply that cannot be parsed, including an empty
											// one, is reported as a network failure.
											jsonStatus = "fail";
											appListInfo = EUExUtil.getString("plugin_appstore_hint_error_network");
										}
										getAppListInfoCallBack(mContext,mEUExAppStoreMgr,type,"ok".equals(jsonStatus)?"ok":"fail", appListInfo,isInstall, opId);
									}
								}
								// Only the filtered list is passed on; after a re-fetch this value
								// is not used.
								appListInfo = appInstalledList.toString();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						// An empty HTTP reply is treated as a network failure.
						appListInfo = EUExUtil.getString("plugin_appstore_hint_error_network");
						jsonStatus = "fail";
					}
					// Skipped after a re-fetch, since the callback has already been made above.
					if(!isGetAgain){
						setAppServiceInfo(appListInfo);
						//对于大企下的格子样式和大企只能进入大企应用列表，所以需要异步请求之后，合并再返回
						if("3".equals(storeHostType)){
							// Pairs the two concurrent host-type "3" requests from getAppList. The
							// first to finish stores its raw list; the second appends its items
							// after the first's and makes the single callback, using its own
							// status. Example: store reply [A,B] followed by grid reply [C] gives
							// [A,B,C].
							synchronized (AppHttpDataManager.class) {
								if(addAppListCount == 0){
									//第一次请求,保存请求的数据
									addAppListCount++;
									headquartersGridMsg=appListInfo;
								}else if(addAppListCount == 1){
									//第二次请求,数据合并并返回
									addAppListInfo(headquartersGridMsg, appListInfo);
									getAppListInfoCallBack(mContext, mEUExAppStoreMgr, type,
											"ok".equals(jsonStatus)?"ok":"fail",
											headquartersGridAppList.toString(), isInstall, opId);
									// Reset so the next pair starts from an empty slot.
									addAppListCount = 0;
								}
							}
						}else{
							//不是大企的直接返回
							getAppListInfoCallBack(mContext, mEUExAppStoreMgr, type,
									"ok".equals(jsonStatus)?"ok":"fail", appListInfo,isInstall, opId);
						}

					}
					return null;
				}

				/**
				 * 设置应用列表中每个应用的服务配置信息（后台配置）
				 * @param appListInfo
				 */
				private void setAppServiceInfo(String appListInfo) {
					try {
						// Does nothing when serviceJson is null, as with getCategoryList.
						// Otherwise the same serviceType and jwtKey record is stored against every
						// appId in the list.
						if (serviceJson != null) {
							// Non-array text, such as an error message, throws here and nothing is
							// stored.
							JSONArray jsonArray = new JSONArray(appListInfo);
							for (int i = 0;i < jsonArray.length();i++) {
								JSONObject jsonItem = new JSONObject(jsonArray.get(i).toString());
								String appId = jsonItem.optString("appId");
								AppStoreUtils.setAppServiceInfo(mContext, appId, serviceJson);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				protected void onPostExecute(Void result) {
					// All results were delivered in doInBackground, so nothing remains to do here.
					if(isCancelled()){
						return;
					}
				}

				/**
				 * 将应用商店应用列表返回的数据加入大企应用列表
				 * @param headquartersGridMsg：大企应用列表
				 * @param appListInfo：应用商店列表
				 */
				private void addAppListInfo(String headquartersGridMsg, String appListInfo) {
					try {
						// The shared array is rebuilt from the first reply each time, so entries
						// from an earlier pair are not carried over.
						headquartersGridAppList = new JSONArray(headquartersGridMsg);
						JSONArray applList = new JSONArray(appListInfo);
						for (int i = 0;i < applList.length();i++) {
							headquartersGridAppList.put(applList.get(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}


	/**
	 * 获取应用详情
	 */
	public static String getAppDetail(String appid,Context context,WWidgetData mWidgetData){
		// Synchronous. It returns the raw response text, with the store host swapped for the grid
		// host when the app's service type is 1.
		String urlAppDetial = AppStoreURLMgr.getUrlAppDetial();
		if(AppStoreUtils.getServiceTypeForAppid(context,appid)==1){
			String jwtKey = AppStoreUtils.getJwtKeyForAppid(context,appid);
			String gridHost = AppStoreUtils.getGridHost(context,jwtKey);
			urlAppDetial = urlAppDetial.replace(AppStoreURLMgr.getAppStoreHost(), gridHost);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
			json.put("appId", appid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AppStoteHttpURLConnection.downLoadAppList(context,mWidgetData,urlAppDetial,json,"appDetail").getResult();
	}
	/**
	 * 通过appid 获取应用详情
	 * @param appid
	 * @param context
	 */
	public static void getAppDetailForAppId(final Context context,final WWidgetData mWidgetData,final String appid,final EUExAppStoreMgr mEUExAppStoreMgr){
		if (!NetworkUtils.isOnline(context)) {
			ViewUtils.showToast(context,EUExUtil.getString("plugin_appstore_not_force"),
					Toast.LENGTH_SHORT);
		}else{
			// The callback is invoked from doInBackground, off the main thread.
			new AsyncTask<Object, Void, Void>(){
				@Override
				protected Void doInBackground(Object... params) {
					try {
						String strApp = getAppDetail(appid, context, mWidgetData);
						JSONObject jsonObj = new JSONObject(strApp);
						JSONObject json = jsonObj.getJSONObject("appDetail");
						AppBean bean = AppStoteDataParser.parseAppBean(json);
						// state is "1" when the app is installed or mid-upgrade, else "0";
						// installVersion is added only when a local version is known. Apps of type
						// -1 get neither field.
						if(bean.getType() != -1){
							//标志 0 此应用未安装，1 此应用已安装或正在下载
							boolean appInstalled = AppUtils.isAppInstalled(context, bean);
							boolean appDownloading = !appInstalled && isAppFullPackageDownloading(context, bean.getDownloadUrl());
							if (appInstalled || appDownloading) {
								json.put("state", "1");
							} else{
								json.put("state", "0");
							}
							String appLocalVersion = AppUtils.getAppLocalVersion(context, bean);
							if (!TextUtils.isEmpty(appLocalVersion)) {
								json.put("installVersion", appLocalVersion);
							}
						}
						JSONObject resultJson = new JSONObject();
						resultJson.put("status", jsonObj.optString("status"));
						resultJson.put("appDetail",json);
						mEUExAppStoreMgr.cbGetAppDetail(resultJson.toString());
					} catch (Exception e) {
						mEUExAppStoreMgr.cbGetAppDetail("");
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}
	/**
	 * 获取应用详情
	 * @param appid
	 * @param context
	 * @return
	 */
	public static AppBean getAppDetialFormAppBean(String appid,Context context,WWidgetData data){
		// Blocking; the appDetail field of the reply is parsed into the bean.
		String strApp = getAppDetail(appid, context, data);
		AppBean mAppBean = AppStoteDataParser.parseAppDetailData("appDetail", strApp);
		return mAppBean;
	}

	/**
	 * 获取应用评价
	 * @param context
	 */
	public static void getAppEvalute(final Context context,final WWidgetData mWgtData,
									 final GetAppEvaluteVO evaluteVO,
									 final AppStoteHttpURLConnection.HttpRequestMgr httpRequestMgr) {

		// Parameters are built in onPreExecute on the calling thread; reviews are fetched ten per
		// page, starting from indexId when one is given.
		new AsyncTask<Void, Void, String>(){
			JSONObject json = new JSONObject();

			@Override
			protected void onPreExecute() {
				try {
					json.put("appId", evaluteVO.getAppId());
					json.put("pageSize", "10");
					if (!TextUtils.isEmpty(evaluteVO.getAction())) {
						json.put("action", evaluteVO.getAction());
					}
					if(!TextUtils.isEmpty(evaluteVO.getStartIndex())){
						// startIndex must be numeric text, since a NumberFormatException is not
						// covered by the JSONException catch and would propagate out of execute().
						int startIndex = Integer.parseInt(evaluteVO.getStartIndex());
						json.put("indexId", startIndex);
					}
					String softToken = AppStoreTokenUtils.getSoftToken(context);
					json.put("softToken", softToken);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String urlGetAppEvalute = AppStoreURLMgr.getUrlGetAppEvalute();
				String result = AppStoteHttpURLConnection.downLoadAppList(urlGetAppEvalute, context,
						mWgtData, json).getResult();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The raw response text goes to httpRequestMgr on the main thread.
				httpRequestMgr.onRequestComplete(result);
			};

		}.execute();
	}

	/**
	 * 获取应用列表(应用商店，精品列表，排行榜，按类别查询，已安装列表，已安装应用列表与应用商店应用合并)
	 */
	public static boolean getAppList(final Context context, final String jsonStr, String company, EUExAppStoreMgr mEUExAppStoreMgr, WWidgetData mWidgetData) {
		GetAppListVO vo = DataHelper.gson.fromJson(jsonStr, GetAppListVO.class);
		String urlType = vo.getType();
		String url = "";
		boolean isInstall = false;
		int appSrc = 0;
		// Name of the field the list is read from on success; only appTypeList changes it.
		String key = "appList";
		boolean isValidate = true;

		JSONObject json = new JSONObject();
		try {
			json = AppStoteDataParser.parserExtraKeyValues(json, company);
			json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
			json.put("pageSize", vo.getPageSize());
			json.put("indexId", vo.getIndexId());

			if ("greatAppList".equals(urlType)) {
				url = AppStoreURLMgr.getUrlGreatAppList();
			} else if ("rankAppList".equals(urlType)) {
				url = AppStoreURLMgr.getUrlRankingList();
			} else if ("appTypeList".equals(urlType)) {
				url = AppStoreURLMgr.getUrlCategoryList();
				key = "appTypeList";
				String appType = vo.getKey();
				json.put("appType", appType);
			} else if("appList".equals(urlType)){
				url = AppStoreURLMgr.getUrlSearchList();
			} else if ("installAppList".equals(urlType)) {
				// installAppList uses the installed-list endpoint with appSrc 0, which enables
				// uninstall and first-time install reports. installAppFromAllList uses the search
				// endpoint with appSrc 1, so it filters by local state but sends no reports.
				url = AppStoreURLMgr.getUrlInstallAppList();
				isInstall = true;
				appSrc = 0;
			} else if("installAppFromAllList".equals(urlType)){
				url = AppStoreURLMgr.getUrlSearchList();
				isInstall = true;
				appSrc = 1;
			} else if ("searchAppList".equals(urlType)) {
				url = AppStoreURLMgr.getUrlSearchList();
				String keyWords = vo.getKey();
				if(!TextUtils.isEmpty(keyWords)){
					json.put("keyWords", keyWords);
				}
			} else {
				// For an unknown type the url stays empty, nothing is requested and false is
				// returned.
				isValidate = false;
			}

			// Service record stored for each app on success: serviceType 0 for the store host and
			// 1 for a grid host.
			JSONObject serviceJson = new JSONObject();
			serviceJson.put("serviceType", 0);
			serviceJson.put("jwtKey",vo.getJwtKey());
			String appStoreHostType = vo.getAppStoreHostType();
			// Host types 1 and 3 send the JWT credentials in the body. Type 2 sends none, but
			// points the URL at the grid host for this JWT key.
			if("1".equals(appStoreHostType) || "3".equals(appStoreHostType)){
				json.put("jwtToken", vo.getJwtToken());
				json.put("jwtKey", vo.getJwtKey());
				json.put("userId", vo.getUserId());
			}else if("2".equals(appStoreHostType)){
				String jwtKey = vo.getJwtKey();
				String gridHost = AppStoreUtils.getGridHost(context,jwtKey);
				url = url.replace(AppStoreURLMgr.getAppStoreHost(), gridHost);
				serviceJson.put("serviceType", 1);
			}
			if (!"".equals(url)) {
				// For host type 3 this is the first request of the pair, sent to the unchanged
				// store URL with the JWT fields.
				downloadAppListInfo(context, url, mEUExAppStoreMgr, 0, key,isInstall, mWidgetData,
						json, appSrc,appStoreHostType,serviceJson,vo.getOpId());
				//对于大企徽标格子或大企徽标大企，也需要向格子服务器发送相同的请求
				if ("3".equals(appStoreHostType)) {
					JSONObject json1 = json;
					//请求应用商店列表不需要以下参数
					try {
						// The copy keeps the removals away from the object the first request
						// already holds. If copying fails, json1 is still the same object and the
						// fields are kept.
						json1 = new JSONObject(json.toString());
						json1.remove("jwtToken");
						json1.remove("jwtKey");
						json1.remove("userId");
					} catch (Exception e) {
						e.printStackTrace();
					}
					String jwtKey = vo.getJwtKey();
					String gridHost = AppStoreUtils.getGridHost(context,jwtKey);
					url = url.replace(AppStoreURLMgr.getAppStoreHost(), gridHost);
					JSONObject serviceJson1 = new JSONObject();
					serviceJson1.put("serviceType", 1);
					serviceJson1.put("jwtKey", jwtKey);
					// Always reads the appList field, even for appTypeList, and records its apps
					// as service type 1.
					downloadAppListInfo(context, url, mEUExAppStoreMgr, 0, "appList",
							isInstall, mWidgetData, json1, appSrc,appStoreHostType,serviceJson1,vo.getOpId());
				}
			}else {
				LogUtils.logErrorO("Get appList url is null! Maybe not call open!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// True for any recognised type, even when a JSON error stopped the request.
		return isValidate;
	}

	/**
	 * 回调获取应用列表的JS方法[获取应用列表(应用商店，精品列表，出错均使用此返回)]
	 * @param status
	 */
	private static void getAppListInfoCallBack(Context mContext, EUExAppStoreMgr mEUExAppStoreMgr, int type,
											   String status, String appListInfo, boolean isInstall, String opId) {
		JSONObject json = new JSONObject ();
		try {
			json.put("opId", opId);
			json.put("status", status);
			// A JSON array is sent as an array, and anything else, such as an error message, as a
			// plain string under info.
			if(appListInfo.startsWith("[")){
				JSONArray array = new JSONArray(appListInfo);
				// Only list callbacks (type 0) get per-app state and installVersion tags; category
				// lists (type 1) pass through unchanged.
				if(type == 0){
					//对于获取列表的回调需要封装状态
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonItem = array.getJSONObject(i);
						AppBean bean = AppStoteDataParser.parseAppBean(jsonItem);
						if(bean.getType() != -1){
							boolean appInstalled = AppUtils.isAppInstalled(mContext, bean);
							boolean appDownloading = !appInstalled && isAppFullPackageDownloading(mContext, bean.getDownloadUrl());
							if (appInstalled || appDownloading) {
								jsonItem.put("state", "1");
							} else {
								jsonItem.put("state", "0");
							}
							String appLocalVersion = AppUtils.getAppLocalVersion(mContext, bean);
							if (!TextUtils.isEmpty(appLocalVersion)) {
								jsonItem.put("installVersion", appLocalVersion);
							}
						}
					}
				}
				json.put("info", array);
			}else{
				json.put("info", appListInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Type 0 goes to the app-list callback and any other value to the category callback.
		if (type == 0) {
			mEUExAppStoreMgr.cbGetAppList(json.toString());
		} else {
			mEUExAppStoreMgr.cbGetCategoryList(json.toString());
		}
	}


	/**
	 *检查widget版本号
	 * 如果appId存在，则查询、返回此appId的wgt版本信息
	 * 如果appId不存在，则查询、返回此应用的wgt版本信息
	 */
	public static void getAppVersionInfo(final Context mContext,final EUExAppStoreMgr mEUExAppStoreMgr, final WWidgetData mWidgetData, GetAppVersionVO vo) {
		JSONObject json = new JSONObject();
		try {
			// Falls back to the calling widget's own appId when none is given.
			if (!TextUtils.isEmpty(vo.appId)) {
				json.put("appId", vo.appId);
			} else {
				json.put("appId", mWidgetData.m_appId);
			}
			json.put("tenantAccount", AppStoreUtils.getTenantAccount(mContext));
			json.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The parameters travel in the query string of a GET request.
		final String url = AppStoreURLMgr.getUrlGetAppVersionInfo() + "?"+ AppStoteDataParser.getJsonObj(json);
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				return AppStoteDataParser.changeToV3Result(AppStoteHttpURLConnection.sendGetRequest(mContext,
						mWidgetData,url),"info").getResult();
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread with the reply's info field.
				mEUExAppStoreMgr.cbGetAppVersionInfo(result);
			}
		}.execute();
	}

	/**
	 * 获取应用类别
	 * @param context
	 */
	public static void getCategoryList(Context context,EUExAppStoreMgr mEUExAppStoreMgr,WWidgetData mWidgetData) {
		JSONObject json = new JSONObject();
		json = AppStoteDataParser.changeSoftTokenToJson(context);
		String url = AppStoreURLMgr.getUrlCategoryList();
		// Type 1 routes the reply to the category callback. Host type "0" keeps it out of the
		// pairing logic, and a null serviceJson means no service info is stored.
		downloadAppListInfo(context, url, mEUExAppStoreMgr, 1, "appTypeList", false, mWidgetData, json,0,"0",null,"");
	}

	/**
	 * 获取磁贴列表
	 */
	public static void getTiles(final Context mContext, final EUExAppStoreMgr mEUExAppStoreMgr, final WWidgetData mWidgetData, final GetTilesVO mGetTilesVO) {
		new AsyncTask<Void, Void, String>() {
			JSONObject jsonParams = null;
			String storeHostType = "";
			@Override
			protected void onPreExecute() {
				jsonParams = AppStoteDataParser.changeSoftTokenToJson(mContext);
				// Without a VO only the soft token is sent and storeHostType stays empty, so one
				// request goes to the store host.
				if(mGetTilesVO != null){
					try {
						jsonParams.put("pageSize",mGetTilesVO.getPageSize());
						jsonParams.put("indexId",mGetTilesVO.getIndexId());
						storeHostType = mGetTilesVO.getAppStoreHostType();
						if ("1".equals(storeHostType) || "3".equals(storeHostType)) {
							jsonParams.put("jwtToken", mGetTilesVO.getJwtToken());
							jsonParams.put("jwtKey", mGetTilesVO.getJwtKey());
							jsonParams.put("userId", mGetTilesVO.getUserId());
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			@Override
			protected String doInBackground(Void... params) {
				String urlGetTiles = AppStoreURLMgr.getUrlGetTiles();
				if ("2".equals(storeHostType)) {
					String jwtKey = mGetTilesVO.getJwtKey();
					String gridHost = AppStoreUtils.getGridHost(mContext,jwtKey);
					urlGetTiles = urlGetTiles.replace(AppStoreURLMgr.getAppStoreHost(), gridHost);
				}
				String result = AppStoteHttpURLConnection.downLoadAppList(mContext, mWidgetData, urlGetTiles,
						jsonParams, "appList").getResult();
				// Host type 3 sends a second, blocking request to the grid host without the JWT
				// fields and merges both replies. Unlike getAppList, the two requests run one
				// after the other in this task.
				if("3".equals(storeHostType)){
					JSONObject jsonParams1 = null;
					//在大企标示下还需要向格子服务器请求一次获取格子列表
					try {
						jsonParams1 = new JSONObject(jsonParams.toString());
						jsonParams1.remove("jwtToken");
						jsonParams1.remove("jwtKey");
						jsonParams1.remove("userId");
					}catch (Exception e) {
						jsonParams1 = jsonParams;
						e.printStackTrace();
					}
					//调格子接口，加上格子前缀
					String jwtKey = mGetTilesVO.getJwtKey();
					String gridHost = AppStoreUtils.getGridHost(mContext,jwtKey);
					urlGetTiles = urlGetTiles.replace(AppStoreURLMgr.getAppStoreHost(), gridHost);
					String result1 = AppStoteHttpURLConnection.downLoadAppList(mContext, mWidgetData,
							urlGetTiles, jsonParams1, "appList").getResult();
					//将两个列表合并,格式{"status","appList"}
					result = joinResult(result,result1);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				mEUExAppStoreMgr.cbGetTiles(result);
			}

			/**
			 * 将大企列表与格子列表拼装成相同的JSONInfo格式
			 * @param gridResult
			 * @param storeResult
			 * @return
			 */
			private String joinResult(String gridResult, String storeResult) {
				// A successful reply contributes its appList items, and a failed one contributes
				// its info text as an array element. The merge counts as ok if either side is ok.
				// Example: ok [A] plus a failure with info "x" gives status ok with appList [A,
				// "x"]. Any parse error returns an empty string.
				String result = "";
				JSONObject json = null;
				try {
					json = new JSONObject();
					JSONArray array = new JSONArray();
					JSONObject json1 = new JSONObject(gridResult);
					String gridStatus = json1.optString("status","fail");
					if("ok".equals(gridStatus)){
						JSONArray appArray = json1.optJSONArray("appList");
						for (int i = 0; i < appArray.length(); i++) {
							array.put(appArray.get(i));
						}
					}else{
						array.put(json1.optString("info"));
					}

					json1 = new JSONObject(storeResult);
					String storeStatus = json1.optString("status","fail");
					if("ok".equals(storeStatus)){
						JSONArray appArray = json1.optJSONArray("appList");
						for (int i = 0; i < appArray.length(); i++) {
							array.put(appArray.get(i));
						}
					}else{
						array.put(json1.optString("info"));
					}

					if(("ok".equals(gridStatus)) || ("ok".equals(storeStatus))){
						json.put("status", "ok");
						json.put("appList", array);
					}else{
						json.put("status", "fail");
						json.put("info", array);
					}
					result = json.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

		}.execute();
	}


	/**
	 * 判断查询应用是否正在下载并安装
	 * @param downloadUrl
	 * @return
	 */
	public static boolean isAppFullPackageDownloading(Context mContext,final String downloadUrl) {
		// Record fields 1, 2 and 4 are read as current size, total size and operation type.
		// Example: 500 of 1000 with "upgrade" gives true, while 1000 of 1000, any other operation,
		// or no record gives false.
		boolean isDownloading = false;
		String[] appItemInfo =  AppDownLoadDb.selectTaskFromDB(mContext, downloadUrl);
		if (appItemInfo != null) {
			int currSize = Integer.parseInt(appItemInfo[1]);
			int totalSize = Integer.parseInt(appItemInfo[2]);
			String operType = appItemInfo[4];
			isDownloading = currSize != totalSize && "upgrade".equals(operType);
		}
		return isDownloading;
	}

	/**
	 * 提交应用评论
	 * @param context
	 * @param mWgtData
	 * @param evaluteVO
	 * @param httpRequestMgr
	 * @throws org.json.JSONException
	 */
	public static void submitAppEvalute(final Context context,final WWidgetData mWgtData,
										final SubmitAppEvaluteVO evaluteVO,
										final AppStoteHttpURLConnection.HttpRequestMgr httpRequestMgr) throws JSONException {
		// Review fields are set in onPreExecute on the calling thread and tokens are added in
		// doInBackground. The info field of the reply reaches httpRequestMgr on the main thread.
		new AsyncTask<Void, Void, String>(){
			JSONObject json = new JSONObject();
			@Override
			protected void onPreExecute() {
				try {
					json.put("username", evaluteVO.getUserName());
					json.put("evaluteInfo", evaluteVO.getEvaluteInfo());
					json.put("appId", evaluteVO.getAppId());
					json.put("comeFrom", "client");
					json.put("starLevel", evaluteVO.getStarLevel());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					json.put("softToken", AppStoreTokenUtils.getSoftToken(context));
					json.put("accessToken", AppStoreTokenUtils.getAccessTokenByAppId(mWgtData.m_appId, context));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String urlSubmitAppEvalute = AppStoreURLMgr.getUrlSubmitAppEvalute();
				HttpRequrstResultVO result = AppStoteHttpURLConnection.sendPostRequestByFrom(context,
						mWgtData, urlSubmitAppEvalute, AppStoteDataParser.putDataToJsonObj(json));
				return AppStoteDataParser.changeToV3Result(result, "info").getResult();
			}

			@Override
			protected void onPostExecute(String result) {
				httpRequestMgr.onRequestComplete(result);
			}
		}.execute();

	}


}
