/*
 * Binder callback that copies package size results into a shared MDMDeviceManager.PackageInfoData
 * once the platform reports them.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

public class PkgSizeObserver extends IPackageStatsObserver.Stub{
	private MDMDeviceManager.PackageInfoData infodata;
	public PkgSizeObserver(MDMDeviceManager.PackageInfoData infodata) {
		this.infodata = infodata;
	}
	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeded)
			throws RemoteException {
		infodata.staticsize = pStats.codeSize;
		// Total size is code plus cache plus data; isSizeInvoke records whether the stats call
		// succeeded.
		infodata.totalsize = pStats.codeSize+pStats.cacheSize+pStats.dataSize;
		infodata.isSizeInvoke = succeded;
	}

}
