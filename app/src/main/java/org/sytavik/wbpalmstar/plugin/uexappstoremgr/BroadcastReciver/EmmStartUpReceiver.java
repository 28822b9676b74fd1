/*
 * Handles a widget-update broadcast sent to this package by passing its update info to checkUpdate
 * on a view data manager. The manager is ViewDataManager2 when EUExAppStoreMgr.isVisibleAppStroe
 * is set and ViewDataManager3 otherwise. The check runs only when that manager's current AppBean
 * has the appId carried in the "updateAppId" extra. Any other action is only logged.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager3;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

/**
 * emm的广播
 * 
 */
public class EmmStartUpReceiver extends BroadcastReceiver implements AppStoreConstant {

	public EmmStartUpReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String pkgName = context.getPackageName();
		String receivePkgName = intent.getPackage();
		if (pkgName.equals(receivePkgName) && intent != null) {
			try {
				LogUtils.logDebug("mEmmStartUpReceiver action:" + intent.getAction() + " appId:" + intent.getStringExtra("updateAppId") + " widgetStartup msg: " + intent.getStringExtra("updateInfo"));
				if ("org.sytavik.emm.widgetupdate.event.action".equals(intent.getAction())) {
					ViewDataManager viewDataMgr;
					if (EUExAppStoreMgr.isVisibleAppStroe) {
						viewDataMgr = ViewDataManager2.getInstance();
					} else {
						viewDataMgr = ViewDataManager3.getInstance();
					}
					AppBean appBean = viewDataMgr.getAppBean();
					if(appBean!=null){
						if (appBean.getAppId().equals(intent.getStringExtra("updateAppId"))) {
							// When the sender leaves out "isCheckAppStatus", the app status check
							// is done by default.
							boolean isCheckAppStatus = intent.getBooleanExtra("isCheckAppStatus", true);
							String updateInfo = intent.getStringExtra("updateInfo");
							// The manager supplies its own context and callback, so it must
							// already have been set up with both before this broadcast arrives.
							viewDataMgr.checkUpdate(viewDataMgr.getContext(), appBean, updateInfo, isCheckAppStatus, EUExAppStoreMgr.isVisibleAppStroe, viewDataMgr.getViewDataMgrCallBack());
						}
					}else{
						LogUtils.logDebugO("ViewDataManager2 mEmmStartUpReceiver mAppBean is null");
					}
				}
			} catch (Exception e) {
				LogUtils.oe("EmmStartUpReceiver, 这是个非常危险的异常，会导致子应用不能升级", e);
				e.printStackTrace();
			}
		}
	}

}
