/*
 * Subclass of ViewDataManager that keeps one static instance and gives it a callback, which turns
 * unzip, download and open events into EUExAppStoreMgr.cbLoadWidget codes. loadWidget is the entry
 * point, and it picks a path by app type and state. Web apps (type 1) are reported. An installed
 * app either unzips a stored upgrade zip or is launched. Any other app has its details fetched on
 * a background task, then reuses a complete download or launches a new one. launch and unzip
 * forward to base-class overloads with this instance's mViewDataMgrCallBack.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Executors;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.upgrade.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class ViewDataManager3 extends ViewDataManager implements
		AppStoreConstant {
	
	private LinkedList<AsyncTask<Void, Void, Object>> unzipTaskList = new LinkedList<AsyncTask<Void, Void, Object>>();
	/**
	 * Set by the first constructor call only; later constructions run super but neither replace it
	 * nor install a callback.
	 */
	private static ViewDataManager3 mViewDataManager3;

	public ViewDataManager3(Context context, WWidgetData wgtData) {
		super(context, wgtData);
		// EUExUtil.init must run before the callbacks below call EUExUtil.getString.
		if (mViewDataManager3 == null) {
			mViewDataManager3 = this;
			EUExUtil.init(context);
			mViewDataMgrCallBack = new ViewDataMgrCallBack() {

				@Override
				public void unzipFail(Context context, AppBean appBean,
						EMMStartUpVO emmStartUpBean, boolean isUpdate) {
					LogUtils.logDebug("unzip failed");
					// The prompt depends on isShowPrompt, and the gray-release version is freed
					// only when a start-up VO exists.
					if (isShowPrompt(isUpdate, emmStartUpBean)) {
						EUExAppStoreMgr
								.cbLoadWidget(
										0,
										appBean,
										EUExUtil.getString("plugin_appstore_install_fail"));
					}
					if (emmStartUpBean != null) {
						GrayRelease.freeGrayReleaseVersion(context, appBean,
								emmStartUpBean);
					}
				}

				@Override
				public void unzipPostExecute(Context context, AppBean appBean,
						String appPath, String zipPath, Dialog dialog,
						int load_flag, boolean isUpdate, EMMStartUpVO vo) {

					// The zip is deleted before appPath is checked, so the archive is gone whether
					// the unzip produced a path or not.
					new File(zipPath).delete();
					EUExAppStoreMgr.cbLoadWidget(
							6, appBean, "");
					// Code 6 is sent for every load_flag, but only flag 0 goes on to report
					// success or failure.
					switch (load_flag) {
					case 0:
						// A null appPath counts as failure and is reported with code 0 and an
						// empty message, not the install-fail string.
						if (appPath == null) {
							LogUtils.logError("TYPE_DOWNLOAD unZip error: "
									+ appPath);
							if (isShowPrompt(isUpdate, vo)) {
								EUExAppStoreMgr.cbLoadWidget(
										0, appBean,
										"");
							}
							break;
						} else {
							// Success sends 2 for an update and 1 for a first install.
							EUExAppStoreMgr.cbLoadWidget(
									isUpdate ? 2
											: 1,
									appBean, "");
						}

						break;
					default:
						break;
					}

				}

				@Override
				public void downAppFail(Context context, AppBean appBean,
						EMMStartUpVO emmStartUpBean, boolean isUpdate) {
					if (isShowPrompt(isUpdate, emmStartUpBean)) {
						EUExAppStoreMgr
								.cbLoadWidget(
										0,
										appBean,
										EUExUtil.getString("plugin_appstore_download_fail"));
					}
					
					// The stored state for this app id is set to 0, with no path.
					new AppBeanDao(context).updateAppState(appBean.getAppId(),
							0, null);
					GrayRelease.freeGrayReleaseVersion(context, appBean,
							emmStartUpBean);
				}

				@Override
				public void openApp(Context context, AppBean appBean) {
					LogUtils.logDebug("mViewDataMgrCallBack openApp type:"
							+ appBean.getType());
					// Type 3 only sends code 1, types 2 and 4 open through AppUtils with the
					// stored sub-app info for this id, and any other type is only logged.
					switch (appBean.getType()) {
					case 3:
						EUExAppStoreMgr.cbLoadWidget(
								1, appBean, "");
						break;
					case 2:
					case 4:
						AppUtils.openApp(context, appBean,
								AppStoreUtils.getOpenSubAppInfo(context,
										appBean.getAppId()), true);

						break;

					default:
						LogUtils.logErrorO("ViewDataManager3 lunch open app type error");
						break;
					}
				}

				@Override
				public void onStartDownload() {
					LogUtils.logDebug("ViewDataManager3 onStartDownload");
					EUExAppStoreMgr.onStartDownload();
				}
			};
		}
	}

	/**
	 * Lazy accessor that builds the instance from the plugin's browser context and root widget
	 * data on first use.
	 */
	public static ViewDataManager3 getInstance() {
		if (mViewDataManager3 == null) {
			mViewDataManager3 = new ViewDataManager3(
					EUExAppStoreMgr.getInstance().mBrowserContext,
					EUExAppStoreMgr.getRootWData());

		}
		return mViewDataManager3;
	}

	/**
	 * The API 11 level matches AsyncTask.executeOnExecutor, used below.
	 */
	@TargetApi(11)
	public static void loadWidget(final Context context,
			final WWidgetData mWData, final AppBean appBean) {
		// whether the app bean is saved to the app list afterwards
		boolean result = false;
		final ViewDataManager3 dataManager3 = getInstance();

		// A web app sends code 1 at once, and it is added to app_list only when onWebAppClicked
		// reports it was not yet installed.
		if (appBean.getType() == 1) {
			EUExAppStoreMgr.cbLoadWidget(1, appBean,
					"");

			result = !dataManager3.onWebAppClicked(context, mWData, appBean);
		} else {
			final String appId = appBean.getAppId();
			// Installed apps in state 1 or 4 look up a pending upgrade record of [path, version],
			// and this branch leaves result false, so the bean is not re-added to app_list.
			if ((appBean.getState() == 1 || appBean.getState() == 4)
					&& AppUtils.isAppInstalled(context, appBean)) {
				String[] update = new AppBeanDao(context).getUpdate(appBean
						.getAppId());

				if (update != null) {
					String path = update[0];
					String version = update[1];
					// Example: {"/x/app.zip", "2.0"} with the file present sets install version
					// 2.0 and unzips as an update with type 1. An empty version or a non-".zip"
					// path launches without deleting the record, while a missing file deletes the
					// record first.
					if (!TextUtils.isEmpty(path) && path.endsWith(".zip")
							&& !TextUtils.isEmpty(version)) {
						File file = new File(path);
						if (file.exists()) {
							appBean.setInstallVersion(version);
							dataManager3.unzip(context, appBean, path,
									1, true);
						} else {
							new AppBeanDao(context).deleteUpdate(appBean
									.getAppId());
							dataManager3.launch(context, appBean,
									1, false,
									"upgrade");
						}
					} else {
						dataManager3.launch(context, appBean,
								1, false,
								"upgrade");
					}
				} else {
					dataManager3.launch(context, appBean,
							1, false, "upgrade");
				}
			} else {
				LogUtils.logDebug("begin loading...");
				// A task already queued for this app id ends the call, and nothing is added to
				// app_list.
				if (getAppTaskList().isExistTask(appId, context)) {
					return;
				}
				// Set before the detail fetch finishes, so the bean is saved to app_list even if
				// that fetch later fails.
				result = true;
				LogUtils.logDebug("start getAppDetial AsyncTask");
				EUExAppStoreMgr.onStartDownload();
				// The detail request runs on a new cached thread pool, and onPostExecute then runs
				// on the main thread.
				new AsyncTask<Void, Void, AppBean>() {

					@Override
					protected void onPreExecute() {
						LogUtils.logDebug("getAppDetial onPreExecute");
					}

					@Override
					protected AppBean doInBackground(Void... params) {
						LogUtils.logDebug("getAppDetial doInBackground");
						AppBean resultAppBean = AppHttpDataManager
								.getAppDetialFormAppBean(appBean.getAppId(),
										context, mWData);
						return resultAppBean;
					};

					@Override
					protected void onPostExecute(AppBean resultAppBean) {

						LogUtils.logDebug("getAppDetial onPostExecute");
						// Without details or a download URL the load is reported with code 0.
						// Otherwise the URL and package name are copied onto the caller's bean.
						if (resultAppBean == null
								|| TextUtils.isEmpty(resultAppBean
										.getDownloadUrl())) {
							LogUtils.logDebugO("get app detial fail loadwidget!");
							EUExAppStoreMgr.cbLoadWidget(
									0, appBean, "");
							return;
						} else {
							appBean.setDownloadUrl(resultAppBean
									.getDownloadUrl());
							appBean.setPackageName(resultAppBean
									.getPackageName());
						}
						// Looks up the download record by URL as [path, size in bytes].
						String[] path_size = AppDownLoadDb
								.getFilePathFromDownload(context,
										appBean.getDownloadUrl());
						String path = null;
						String size = null;
						if (path_size != null) {
							path = path_size[0];
							size = path_size[1];
						}
						// reuse an already complete download if there is one
						if (!TextUtils.isEmpty(path)
								&& !TextUtils.isEmpty(size)) {
							// A size that is not a number throws NumberFormatException here.
							int byteSize = Integer.parseInt(size);
							File file = new File(path);
							// A file counts as complete only when its length equals the recorded
							// size, e.g. "1048576" with a 1,048,576-byte file. Type 3 unzips it
							// with type 0 as a fresh install, types 2 and 4 install the file, and
							// other types stop.
							if (file.exists() && file.length() == byteSize) {
								switch (appBean.getType()) {
								case 3:
									dataManager3.unzip(context, appBean, path,
											0, false);
									return;
								case 2:
								case 4:
									EUExAppStoreMgr.getInstance().installApp(
											appBean, new File(path));
									return;
								default:
									return;
								}
							}
						}
						// Reached when no complete file exists, so a new load starts with flag 0.
						dataManager3.launch(context, appBean,
								0, false, "upgrade");
					};

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}

		if (result) {
			new AppBeanDao(context).addAppBean("app_list", appBean);
		}
	}

	/**
	 * Sends an install report in the background only for a web app not already installed.
	 */
	@Override
	public void onWebAppClicked(final Context context,
			final WWidgetData mWgtData, final AppBean appBean, boolean isInstall) {
		
		if (!isInstall) {
			// install app report
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					AppHttpDataManager.appInstallReport(context, appBean,
							mWgtData);
					return null;
				}
			}.execute();
		}

	}

	/**
	 * Checks the install state, reports it, and returns it so loadWidget can decide whether to
	 * save the bean.
	 */
	private boolean onWebAppClicked(final Context context,
			final WWidgetData mWgtData, final AppBean appBean) {
		boolean isInstall = AppUtils.isWebAppInstall(context,
				appBean.getAppId());
		onWebAppClicked(context, mWgtData, appBean, isInstall);
		return isInstall;

	}

	@Override
	void addTask(AsyncTask<Void, Void, Object> task) {
		if (unzipTaskList.size() > 0) {
		}
		unzipTaskList.add(task);
	}

	/**
	 * Passes null and false for the base overload's extra arguments, plus this instance's
	 * callback.
	 */
	public void launch(Context context, AppBean tempAppBean, int loadwidget,
			boolean isUpdate, String fromFlag) {
		launch(context, tempAppBean, loadwidget, isUpdate, fromFlag, null,
				false, mViewDataMgrCallBack);
	}

	/**
	 * Passes null for the base overload's extra argument, plus this instance's callback.
	 */
	public void unzip(final Context context, final AppBean appBean,
			final String zipPath, int type, boolean isUpdate) {
		unzip(context, appBean, zipPath, type, isUpdate, null,
				mViewDataMgrCallBack);
	}

}
