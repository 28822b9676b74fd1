/*
 * Keeps app store records in step with package installs and removals. On PACKAGE_ADDED it finds
 * the store's AppBean for the installed package. It writes the new state, installed version and
 * new-app flag to both the database and the bean, reports the install in the background, refreshes
 * the views and deletes the downloaded APK. PACKAGE_REMOVED is held for three seconds on a static
 * handler, so a following ADDED or REPLACED for a reinstall can cancel it; otherwise the record is
 * removed through ViewDataManager.removeNativeApp.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

public class PackageInstalledReceiver extends BroadcastReceiver implements AppStoreConstant {
	/**
	 * Set on every onReceive; the delayed removal handler reads it, so it depends on a broadcast
	 * having been received first.
	 */
	private static Context mContext = null;

	/**
	 * Splits the intent data on ":", so "package:com.test.demo" gives "com.test.demo"; a null or
	 * empty data string, or one without ":", gives "".
	 */
	private String getPkgNameFromIntent(Intent intent) {
		String pkgName = "";
		String packageInfo = intent.getDataString();
		// packageInfo = "package:com.test.demo"
		LogUtils.logDebug("packageInfo:" + packageInfo);
		if (!TextUtils.isEmpty(packageInfo)) {
			String[] packageInfos = packageInfo.split(":");
			if (packageInfos != null && packageInfos.length > 1) {
				pkgName = packageInfos[1];
			}
		}
		return pkgName;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		mContext = context;
		LogUtils.logDebug(intent.getAction() + " " + intent.getDataString());
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// 可能有重装的包
			removedPackagehandler.removeMessages(0);
			LogUtils.logDebug("android.intent.action.PACKAGE_ADDED ");
			String pkgName = getPkgNameFromIntent(intent);

			// 此处查找的数据肯定是在当前已显示的数据队列当中，需要更新
			AppBean appBean;
			// With the store list visible, any stored app with this package name is used;
			// otherwise only the bean now shown by ViewDataManager3 counts, and only if its
			// package name matches.
			if (EUExAppStoreMgr.isVisibleAppStroe) {
				AppBeanDao appBeanDao = new AppBeanDao(context);
				appBean = appBeanDao.getAppByPkgName(pkgName);
			} else {
				ViewDataManager viewDataMgr3 = ViewDataManager3.getInstance();
				AppBean shownBean = viewDataMgr3.getAppBean();
				appBean = shownBean != null && TextUtils.equals(shownBean.getPackageName(), pkgName) ? shownBean : null;
			}
			// Packages the store doesn't know about are ignored.
			if (appBean != null) {

				// 更新数据库中的状态
				new AppBeanDao(context).updateAppState(appBean.getAppId(), 4, null);
				appBean.setState(4);

				// 更新数据库中的版本和新应用状态
				String installVer = AppUtils.gatNativeAppLocalVersionName(context, pkgName);
				new AppBeanDao(context).updateAppVer(appBean, installVer);
				appBean.setInstallVersion(installVer);
				new AppBeanDao(context).updateNewAppState(appBean.getAppId(), 3);
				appBean.setNewApp(3);

				// The install report is a network call, so it runs off the main thread.
				new AsyncTask<Object, Void, Void>() {
					@Override
					protected Void doInBackground(Object... params) {
						AppBean appBean = (AppBean) params[0];
						AppHttpDataManager.appInstallReport(context, appBean,
								EUExAppStoreMgr.getRootWData());
						return null;
					}
				}.execute(appBean);

				LogUtils.logDebug("ANDROID_PACKAGE_ADDED pkgName:" + pkgName + " " + appBean.getNewApp());

				// 通知数据更新
				AppStoreMainView instance = AppStoreMainView.getInstance();
				if (instance != null) {
					instance.refreshLocalAppData();
				}
				// Broadcasts the appId so listeners refresh their bean data.
				mContext.sendBroadcast(AppStoreUtils.getNotifyDownloadIntent(mContext.getPackageName(), appBean.getAppId())); // 通知广播执行更新AppBean数据
				
				// The installed APK is no longer needed; its file is deleted in the background.
				new AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						String apkPath = AppLocalDataManager.getApkPath(context,appBean.getAppId());
						new File(apkPath).delete();
						return null;
					}}.execute();
				
				// When the store is hidden, the widget-load callback is sent with code 1 and the
				// bean now shown.
				if(!EUExAppStoreMgr.isVisibleAppStroe){
					ViewDataManager viewDataMgr3 = ViewDataManager3.getInstance();
					EUExAppStoreMgr.cbLoadWidget(1,viewDataMgr3.getAppBean(),null);
				}
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			LogUtils.logDebug("android.intent.action.PACKAGE_REMOVED");
			String pkgName = getPkgNameFromIntent(intent);
			// 卸载的包不为空
			if (!TextUtils.isEmpty(pkgName)) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = pkgName;
				// A delay of 3 * 1000 = 3000 ms leaves time for an ADDED or REPLACED broadcast to
				// cancel this message.
				removedPackagehandler.sendMessageDelayed(msg, 3 * 1000);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			// 可能有重装的包
			removedPackagehandler.removeMessages(0);
		}
	}

	/**
	 * Created without an explicit Looper, so it posts to the looper of the thread that initializes
	 * this class. Message 0 carries the removed package name in obj.
	 */
	private static Handler removedPackagehandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String pkgName = msg.obj.toString();
				AppBean appBean = new AppBeanDao(mContext).getAppByPkgName(pkgName);
				ViewDataManager.removeNativeApp(mContext, appBean);
			default:
				break;
			}
		}
	};

}
