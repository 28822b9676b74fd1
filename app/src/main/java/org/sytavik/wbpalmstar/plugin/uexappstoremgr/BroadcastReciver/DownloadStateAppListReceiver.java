/*
 * Refreshes the registered list adapters when a download-status broadcast arrives for this app's
 * own package. Callers register a plain or an expandable adapter through updateAdapter. Each
 * matching broadcast calls notifyDataSetChanged on whichever of the two is set, so the list
 * redraws from AppBean state that was already changed elsewhere.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.BroadcastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;

public class DownloadStateAppListReceiver extends BroadcastReceiver implements AppStoreConstant {

	private BaseAdapter adapter;
	private BaseExpandableListAdapter expandAdapter;

	@Override
	public void onReceive(Context context, Intent intent) {

		String pkgName = context.getPackageName();
		String receivePkgName = intent.getPackage();
		// 消息来自本包，并且是更新AppBean的状态信息
		if (pkgName.equals(receivePkgName) && intent.getAction().equals("plugin_appstore_notify_download_status")) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			if (expandAdapter != null) {
				expandAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Replaces any earlier plain adapter; passing null stops refreshes for it.
	 */
	public void updateAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void updateAdapter(BaseExpandableListAdapter expandAdapter) {
		this.expandAdapter = expandAdapter;
	}

}
