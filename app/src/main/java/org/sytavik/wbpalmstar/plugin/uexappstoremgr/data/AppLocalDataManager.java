/*
 * Static helpers that keep per-app download data in shared preferences, keyed by app id: the apk
 * path under "apkPath", the paused flag under "pause_prefs" and the percent under "down_prefs".
 * refrshAppData merges the server app list into the "app_list" table and sets state 2 or 3 from a
 * version comparison. Local apps the server no longer lists are deleted along with their stored
 * flags and, for type 3, their install path. It then returns the list as AppBeanDao reads it back.
 * refrshAppTileData applies the same add, update and delete sync to tiles in "app_tile_list".
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppTileBean;

/**
 * Description: 本地存放APP数据管理
 * */
public class AppLocalDataManager implements AppStoreConstant {
	/**
	 * Returns "" when no path was saved for the id.
	 */
	public static String getApkPath(Context mContext,String appId) {
		return SharedPrefUtils.getString(mContext, "apkPath", appId, "");
	}
	
	public static boolean getPauseState(Context mContext,String appId) {
		return SharedPrefUtils.getBoolean(mContext, "pause_prefs", appId,
				false);
	}
	
	/**
	 * Returns 0 when no entry exists; AppDownTask writes this value on every chunk.
	 */
	public static int getProgress(Context mContext,String appId) {
		return SharedPrefUtils.getInt(mContext, "down_prefs", appId, 0);
	}
	
	/**
	 * With no server list it returns therminalApps, or null when AppStatusVO.isForceConnected is
	 * true. If any step throws, it returns serverApps as it stood at that point.
	 */
	public static List<AppBean> refrshAppData(Context context, List<AppBean> serverApps,
			   List<AppBean> therminalApps, boolean isConnected) {
		List<AppBean> list = therminalApps;
		try {
			if (serverApps == null) {
				LogUtils.logDebug("myAppList is null, use local data");
				// 是否有网络连接
				if ( AppStatusVO.isForceConnected() ) {
					list = serverApps;
				}
			} else {
				// Offline, the merge is skipped, but native install states are still refreshed and
				// the list is reread from the database.
				if (isConnected) {// 网络正常
					int otherNum = serverApps.size();
					int selfNum = 0;
					// 清空数据,再添加
					if (therminalApps != null) {
						selfNum = therminalApps.size();
						// An empty server list clears both tables. With selfNum still set, the
						// loop below then finds no match for any local app and runs the per-app
						// removal for each.
						if (otherNum == 0) {
							new AppBeanDao(context).deleteAllFromTable("t_apps");
							new AppBeanDao(context).deleteAllFromTable("app_list");
						} else if (selfNum == 0) {
							// add all if local is empty
							new AppBeanDao(context).addAppList("app_list",
									serverApps);
							// When the local list is empty, the server list is inserted and
							// reread, and the loop below is skipped because selfNum is 0.
							serverApps = new AppBeanDao(context).getAppBeanList();
						}
					}
					
					// 获取本地应用与服务端已下载应用
					for (int i = 0; i < selfNum; i++) {
						String selfAppId = therminalApps.get(i).getAppId();
						boolean isFind = false;
						for (int j = 0; j < otherNum; j++) {
							AppBean serverAppBean = serverApps.get(j);
							if (selfAppId.equals(serverAppBean.getAppId())) {
								isFind = true;
								// 获取本地应用的版本号
								String version = AppUtils.getAppLocalVersion(
										context, serverAppBean);
								// Falls back to the install version when no local version is
								// known.
								if (TextUtils.isEmpty(version)) {
									version = AppUtils.getAppInstallVersion(serverAppBean);
								}
								serverAppBean.setInstallVersion(version);
								new AppBeanDao(context)
										.updateAppLocatData(serverAppBean);

								// 根据版本号来判断是否安装
								if (AppUtils.compareVersion(serverAppBean.getMaxVersion(), version) > 0) {
									// 更新更新版本应用
									new AppBeanDao(context).updateNewAppState(
											selfAppId, 2);
								} else {
									// 更新安装应用
									new AppBeanDao(context).updateNewAppState(
											selfAppId, 3);
								}
								break;
							}
						}

						// 删除应用---后台已删除的应用
						if (!isFind) {
							// Prefers the stored bean for the type and install path, falling back
							// to the local list entry.
							AppBean appBean = new AppBeanDao(context).getAppBean(selfAppId);
							if (appBean == null) {
								appBean = therminalApps.get(i);
							}
							new AppBeanDao(context).deleteApp("app_list", selfAppId);
							// 删除应用下载标记
							removePauseState(context, selfAppId);
							// 删除应用下载进度
							removeProgress(context, appBean.getAppId());
							if (3 == appBean.getType()) {
								String destPath = appBean.getInstallPath();
								if (!TextUtils.isEmpty(destPath)) {
									File file = new File(destPath);
									if (file.exists()) {
										FileUtils.DeleteFile(file);
									}
								}
							}
						}
					}

					// 添加最新数据
					for (AppBean serverAppBean : serverApps) {
						AppBean localAppBean = new AppBeanDao(context)
								.getAppBean(serverAppBean.getAppId());
						if (localAppBean == null) {
							new AppBeanDao(context).addAppBean("app_list",
									serverAppBean);
						}
					}
					// 重新获取结果集
					serverApps = new AppBeanDao(context).getAppBeanList();
				}

				// 更新已安装的原生应用状态
				int size = serverApps.size();
				for (int i = 0; i < size; i++) {
					AppBean appBean = serverApps.get(i);
					if (!AppUtils.isNativeApp(appBean.getType())) {
						continue;
					}
					if (appBean.getState() == 4) {// 安装完成
						continue;
					}
					// A native app not yet in state 4 is moved to state 4 once its package is
					// installed.
					if (AppUtils.isNativeAppInstalled(context, appBean.getPackageName())) {
						new AppBeanDao(context).updateAppState(appBean.getAppId(), 4, null);
					}
				}
				list = new AppBeanDao(context).getAppBeanList();
			}
		} catch (Exception e) {
			list = serverApps;
			LogUtils.oe("refreshMyAppData", e);
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Both lists must be non-null. items is the incoming list and tileViews the local one. result
	 * starts as a shallow copy of items: matched entries update their row and leave result,
	 * unmatched local tiles are deleted, and whatever remains in result is inserted.
	 */
	public static void refrshAppTileData(Context context, ArrayList<AppTileBean> items, 
				   ArrayList<AppTileBean> tileViews) {
				AppTileBeanDao dao = new AppTileBeanDao(context);
				ArrayList<AppTileBean> result = (ArrayList<AppTileBean>) items.clone();
				int selfNum = tileViews.size();
				int otherNum = items.size();
				if(otherNum == 0){
					dao.deleteAllFromTable("app_tile_list");
				}else if(selfNum == 0){
					//add all if local is empty
					dao.addTileList("app_tile_list", items);
				}else{
					for(int i = 0; i < selfNum; i++ ){
						AppTileBean selfBean = tileViews.get(i);
						if(selfBean != null){
							boolean isFind = false;
							for(int j=0;j<otherNum;j++){
								AppTileBean otherBean = items.get(j);
								if( selfBean.equals(otherBean) ){
									isFind = true;
									dao.updateTile("app_tile_list", otherBean);
									// Removes the first element of result that equals otherBean,
									// so it is not inserted again.
									result.remove(otherBean);
									break;
								}
							}
					
							if(!isFind){//delete
								dao.deleteTile("app_tile_list", selfBean);
							}
						}
					}
					
					dao.addTileList("app_tile_list", result);
				}
		}

	public static void removePauseState(Context mContext, String appId) {
		SharedPrefUtils.remove(mContext, "pause_prefs", appId);
	}

	public static void removeProgress(Context mContext, String appId) {
		SharedPrefUtils.remove(mContext, "down_prefs", appId);
	}
	
	public static void saveApkPath(Context mContext,String appId, String apkPath){
		SharedPrefUtils.putString(mContext, "apkPath", appId, apkPath);
	}
	
	public static void savePauseState(Context mContext, String appId, boolean paused) {
		SharedPrefUtils.putBoolean(mContext, "pause_prefs", appId, paused);
	}
	public static void saveProgress(Context mContext, String appId, int progress) {
		SharedPrefUtils.putInt(mContext, "down_prefs", appId, progress);
	}
}
