/*
 * Drives a list of store apps. Each row shows the app's name, download count and rating, plus a
 * button whose label comes from comparing the row's bean with the locally stored record read
 * through AppBeanDao. Rows come from a LinkedList that the constructor and addList fill, or that
 * reload replaces, and each of these calls notifyDataSetChanged. Tapping a row opens the app's
 * detail view through EUExAppStoreMgr. Tapping the button runs AddAppListener: it stores the bean
 * if it is absent and re-reads it from the database. It then installs a complete earlier download,
 * unzips a widget package, or starts a download through ViewDataManager2, and refreshes this
 * adapter and the "my apps" grid adapter.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDb;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppListViewAdapter extends BaseAdapter implements AppStoreConstant {
	private LinkedList<AppBean> apps = new LinkedList<AppBean>();
	private LayoutInflater mInflater;
	private Context mContext;
	private WWidgetData mWWidgetData;
	/**
	 * Copies the given beans; a null or empty list leaves the adapter empty. It also prepares the
	 * resource finder, the placeholder drawable and the image loader that getView needs.
	 */
	public AppListViewAdapter(Context context, WWidgetData widgetData, ArrayList<AppBean> items) {
		this.mContext = context;
		this.mWWidgetData = widgetData;
		this.mInflater = LayoutInflater.from(this.mContext);
		if (items != null && items.size() > 0) {
			for (AppBean appBean : items) {
				apps.add(appBean);
			}
		}
		// These fields are declared further down but must be set before the first getView, because
		// asyncLoadImage uses defaultItemBg as the icon placeholder.
		finder = ResoureFinder.getInstance(mContext);
		defaultItemBg = finder.getDrawable("plugin_appstoremgr_icon_bg");
		loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the end of the list; a null argument changes nothing and skips the refresh.
	 */
	public void addList(ArrayList<AppBean> items) {
		if (items != null) {
			for (AppBean appBean : items) {
				apps.addLast(appBean);
			}
			notifyDataSetChanged();	
		}
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private ResoureFinder finder;
	private Drawable defaultItemBg;
	private ImageLoaderManager loaderManager;
	/**
	 * One holder field is shared by all calls and reassigned on each one, so it only means
	 * something within a single getView call.
	 */
	private ListViewHolder holder = null;
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Holder pattern: a new row inflates its layout and caches its child views in the tag, and
		// a recycled row reads them back.
		if (convertView == null) {
			holder = new ListViewHolder();
			convertView = mInflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_app_listview_item"), null);
			holder.appIcon =(ImageView)convertView.findViewById(EUExUtil.getResIdID("imageView"));
			holder.appName =(TextView)convertView.findViewById(EUExUtil.getResIdID("appName"));
			holder.appDownloadCnt =(TextView)convertView.findViewById(EUExUtil.getResIdID("appDownloadCnt"));
			holder.appScore =(RatingBar)convertView.findViewById(EUExUtil.getResIdID("appScore"));
			holder.downloadState =(Button)convertView.findViewById(EUExUtil.getResIdID("downloadState"));
			convertView.setTag(holder);
	      
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		
		final AppBean appBean = apps.get(position);
		holder.appName.setText(appBean.getAppName());
		holder.appDownloadCnt.setText(appBean.getDownloadNum() + " " + EUExUtil.getString("plugin_appstore_download_time"));
		float score = 0f;
		// A null or non-numeric level throws, and the catch turns that into a rating of 0; for
		// example "3.5" gives three and a half stars.
		try {
			score = Float.parseFloat(appBean.getStartLevel());
		} catch (Exception e) {
			score = 0f;
			e.printStackTrace();
		}
		holder.appScore.setRating(score);
		// Hides the rating bar when the store option turns discussion off.
		if (!AppStoreOptionVO.isShowDiscuss()) {
			holder.appScore.setVisibility(View.GONE);
		}

		final String appId = appBean.getAppId();
		final AppBeanDao appDaoImpl = new AppBeanDao(mContext);
		// Looks up the locally stored record for this app id; null means the app was never added
		// on this device.
		AppBean selectedApp = appDaoImpl.getAppBean(appId);
		// The listener is replaced on every bind, so a recycled row acts on the bean it now shows.
		holder.downloadState.setOnClickListener(new AddAppListener(appBean, mWWidgetData));
		// The type picks the "installed" test. Type 1 only needs a local record; types 2 and 4
		// also need the native package on the device; type 3 needs the widget installed. Otherwise
		// state 4 with newApp 2 shows "to be updated", state 2 shows "downloading", and anything
		// else shows "not installed". For example, state 4 with newApp 1 and the package present
		// gives "installed" and a button that cannot be clicked. Other types leave the button's
		// text and clickability as they were.
		switch (appBean.getType()) {
		case 1:
			if (selectedApp != null) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_installed"));
				holder.downloadState.setClickable(false);
			} else {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_not_install"));
				holder.downloadState.setClickable(true);
			}
			break;
		case 2:
		case 4:
			if (selectedApp != null && selectedApp.getState() == 4 && selectedApp.getNewApp() != 2
					&& AppUtils.isNativeAppInstalled(mContext, selectedApp.getPackageName())) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_installed"));
				holder.downloadState.setClickable(false);
			} else if (selectedApp != null && selectedApp.getState() == 4 && selectedApp.getNewApp() == 2) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));
				holder.downloadState.setClickable(true);
			} else if (selectedApp != null && selectedApp.getState() == 2) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_downloading"));
				holder.downloadState.setClickable(true);
			} else {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_not_install"));
				holder.downloadState.setClickable(true);
			}
			break;
		case 3:
			if (selectedApp != null && selectedApp.getState() == 4 && selectedApp.getNewApp() != 2
					&& AppUtils.isWidgetInstalled(appId)) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_installed"));
				holder.downloadState.setClickable(false);
			} else if (selectedApp != null && selectedApp.getState() == 4 && selectedApp.getNewApp() == 2) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_to_be_updated"));
				holder.downloadState.setClickable(true);
			} else if (selectedApp != null && selectedApp.getState() == 2) {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_downloading"));
				holder.downloadState.setClickable(true);
			} else {
				holder.downloadState.setText(EUExUtil.getString("plugin_appstore_not_install"));
				holder.downloadState.setClickable(true);
			}
			break;
		default:
			break;
		}

		String iconUrl = appBean.getIconLoc();
		// Loads the icon asynchronously through the shared loader, showing defaultItemBg until the
		// image arrives.
		NetworkUtils.asyncLoadImage(mContext, holder.appIcon, iconUrl, defaultItemBg, loaderManager);

		convertView.setOnClickListener(new AppListener(appBean));
		
		return convertView;
	}

	class AppListener implements View.OnClickListener {
		private AppBean appBean;
		
		public AppListener(AppBean appBean) {
			this.appBean = appBean;
		}
		
		@Override
		public void onClick(View v) {
			// Opens the detail view natively unless the option to show all views in web is set; in
			// that case the click is handed to EUExAppStoreMgr, and only that branch checks the
			// instance for null.
			if (!AppStoreOptionVO.isShowAllViewsInWeb()) {
				EUExAppStoreMgr.getInstance().openAppDetail(appBean);
			} else {
				if (EUExAppStoreMgr.getInstance() != null) {
					EUExAppStoreMgr.getInstance().onAppDetialClick(appBean);
				}
			}
		}
	}

	class AddAppListener implements View.OnClickListener {
		private AppBean appBean;
		private WWidgetData mWidgetData;
		
		public AddAppListener(AppBean appBean, WWidgetData widgetData) {
			this.appBean = appBean;
			this.mWidgetData = widgetData;
		}
		
		@Override
		public void onClick(View v) {
			HeaderGridView downloadedGridView = AppStoreMainView.getInstance().getMyAppListGridView();
			String appId = appBean.getAppId();
			// Taken before appBean is swapped for the stored copy; for types 2 and 4 it decides
			// whether a native app already on the device still needs to be marked installed.
			int priorAppState = appBean.getState();
			
			AppBean addApp = new AppBeanDao(mContext).getAppBean(appId);
			// Saves the list bean under "app_list" if it is absent. Either way appBean becomes the
			// database copy, so state fields reflect local records; a null result only logs an
			// error.
			if (addApp == null) {
				new AppBeanDao(mContext).addAppBean("app_list", appBean);
				appBean = new AppBeanDao(mContext).getAppBean(appId);
			} else {
				appBean = new AppBeanDao(mContext).getAppBean(appId);
			}
			if (appBean != null) {
				AppStoreMainView.getInstance().refreshLocalAppData();
				AppGridViewAdapter downloadedAdapter = (AppGridViewAdapter) downloadedGridView.getWrapedAdapter();
				
				// A type 1 app is only marked installed; every other type goes through download or
				// install.
				if (appBean.getType() != 1) {
					String[] update;
					String[] path;
					AppTaskList appTaskList = ViewDataManager2.getAppTaskList();
					String taskKey = appBean.getAppId();
					ViewDataManager2 vManager = ViewDataManager2.getInstance();
					switch (appBean.getType()) {
					case 2:
					case 4:
						if (AppUtils.isNativeAppInstalled(mContext, appBean.getPackageName()) &&
								priorAppState != 4) {
							AppUtils.changeAppStateToInstall(mContext, mWidgetData, appBean);
							notifyDataSetChanged();
						} else {
							// A running task for this app id ends the click at once, with no
							// refresh, so a second download is not started.
							if (!appTaskList.isExistTask(taskKey, mContext)) {								
								// Install a previously downloaded package if it is complete
								path = AppDownLoadDb.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
								if (path != null) {

									String apkPath = path[0];
									String apkLength = path[1];
									if(!TextUtils.isEmpty(apkPath) && !TextUtils.isEmpty(apkLength)){
										int authSize = Integer.parseInt(apkLength);
										File apkFile = new File(apkPath);
										// A saved download is reused only if its size equals the
										// recorded length. For example, a recorded "1048576" and a
										// file of 1048576 bytes is installed, while a partial file
										// falls through to a fresh download. A non-numeric length
										// makes parseInt throw.
										if(apkFile.exists() && apkFile.length() == authSize){
											EUExAppStoreMgr.getInstance().installApp(appBean, apkFile);
											AppLocalDataManager.saveApkPath(mContext, appBean.getAppId(), apkFile.getAbsolutePath());
											AppLocalDataManager.removeProgress(mContext, appBean.getAppId());
											notifyDataSetChanged();
											return;
										}
									}
								}
								// The last argument is 0 on the fresh-install paths and 1 on the
								// update path for an installed widget.
								vManager.launch(mContext, appBean, 0);
							} else {
								return;
							}
						}
						break;
					case 3:
						if (!appTaskList.isExistTask(taskKey, mContext)) {
							// Installed widget: apply a downloaded update package or fetch the update
							if ((1 == appBean.getState()|| 4 == appBean.getState()) 
									&& AppUtils.isWidgetInstalled(appBean.getAppId())) {
								// getUpdate yields the zip path and the new version. The update is
								// applied only when the path ends in ".zip", the version is
								// non-empty and the file exists; a missing file has its record
								// deleted, and the code falls through to downloading the update.
								update = new AppBeanDao(mContext).getUpdate(appBean.getAppId());
								if (update != null) {
									String wgtZipPath = update[0];
									String newVersion = update[1];
									if (!TextUtils.isEmpty(wgtZipPath) && wgtZipPath.endsWith(".zip")
											&& !TextUtils.isEmpty(newVersion)) {
										File wgtFile = new File(wgtZipPath);
										if (wgtFile.exists()) {
											// updateApp is the same object as appBean, so setting
											// the version also changes appBean.
											AppBean updateApp = appBean;
											updateApp.setInstallVersion(newVersion);
											vManager.unzip(mContext, updateApp, wgtZipPath, 1);
											notifyDataSetChanged();
											return;
										} else {
											new AppBeanDao(mContext).deleteUpdate(appBean.getAppId());
										}
									}
								}
								vManager.launch(mContext, appBean, 1);
							} else{
								// A widget not yet installed mirrors the native case: a complete
								// saved zip is unzipped with mode 0, otherwise a download starts.
								path = AppDownLoadDb.getFilePathFromDownload(mContext, appBean.getDownloadUrl());
								if (path != null) {

									String wgtZipPath = path[0];
									String apkLength = path[1];
									if(!TextUtils.isEmpty(wgtZipPath) && !TextUtils.isEmpty(apkLength)){
										int authSize = Integer.parseInt(apkLength);
										File apkFile = new File(wgtZipPath);
										if(apkFile.exists() && apkFile.length() == authSize){
											vManager.unzip(mContext, appBean, wgtZipPath, 0);
											notifyDataSetChanged();
											return;
										}
									}
								}
								vManager.launch(mContext, appBean, 0);
							}
						} else {
							return;
						}
						break;
					default:
						break;
					}
				} else {
					if (appBean.getState() != 4) {
						AppUtils.changeAppStateToInstall(mContext, mWidgetData, appBean);
					}
				}
				// Refreshes the grid and this list so both the labels and "my apps" show the new
				// state; the early returns above refresh only this list or nothing.
				downloadedAdapter.notifyDataSetChanged();	
				notifyDataSetChanged();
			} else {
				LogUtils.logErrorO("can not get appBean from db!");
			}
		}
	} // AddAppListener
	
	/**
	 * Replaces the whole content; a null argument leaves the list empty, and either way the views
	 * refresh.
	 */
	public void reload(ArrayList<AppBean> items) {
		apps.clear();
		if (items != null) {
			for (AppBean appBean : items) {
				apps.add(appBean);
			}
		}
		notifyDataSetChanged();
	}
	
	private class ListViewHolder{
		public ImageView appIcon;
		public TextView appName;
		public TextView appDownloadCnt;
		public RatingBar appScore;
		public Button downloadState;
	}
}
