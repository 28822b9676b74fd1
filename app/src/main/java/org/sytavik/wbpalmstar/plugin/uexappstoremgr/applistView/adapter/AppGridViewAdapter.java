/*
 * Backs a grid of app icons, adding one placeholder "add app" cell at the front or the end when
 * the store options enable it. Every other cell is bound from its app bean, the app's stored
 * record, its download progress and its pause state. A click on a cell routes by app type: web
 * apps are opened, native apps are opened or installed, widgets are unzipped or launched, and a
 * download starts when no task exists yet. A long click puts the whole grid into delete mode,
 * which shows a delete icon on each app cell and a confirm button whose listener ends delete mode
 * again. The list, the appId-to-view map and the delete flag are shared by getView and the
 * listeners, so each change to them is followed by notifyDataSetChanged.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppBeanDao;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownLoadDb;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppDownTask;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppLocalDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.ViewDataManager2;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.Arcs;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.HeaderGridView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppGridViewAdapter extends BaseAdapter implements AppStoreConstant {
	public static final String TAG = "AppsListAdapter";
	/**
	 * Holds the displayed entries, including the placeholder bean when the add button is enabled;
	 * the positions captured by the listeners index into this list.
	 */
	private List<AppBean> list = new ArrayList<AppBean>();
	/**
	 * Maps an appId to the view last bound for it; recycled views are stored again under the new
	 * id without the old entry being removed, so two ids can point at one view.
	 */
	private Map<String, View> ViewMap = new HashMap<String, View>();

	public LayoutInflater inflater;

	private ResoureFinder finder;

	private HeaderGridView mGridView = null;

	private WWidgetData mWgtData;
	private ImageLoaderManager loaderManager;

	private AppStoreMainView mAppStoreMainView;
	/**
	 * When true, every app cell shows its delete icon, and taps on the cell body are ignored in
	 * favour of that icon.
	 */
	private boolean isShowDeleteView = false;
	private AppTaskList mAppTaskList;
	public int mChildsInParent;
	/**
	 * Used as the icon image for apps that are neither installed with state 4 nor of type 1.
	 */
	private Drawable grayCover;
	private Drawable defaultItemBg;

	private Context mContext;

	/**
	 * Read at construction and on refresh; it only controls the new-app badge on the placeholder
	 * cell.
	 */
	private boolean containNewApp;

	private ViewDataManager2 viewDataManager;

	/**
	 * The main view must already supply the delete-confirm button, because a CompleteClick
	 * listener is attached to it here; the task list is fetched here and fetched again in
	 * refresh().
	 */
	public AppGridViewAdapter(Context context, List<AppBean> list, HeaderGridView gridView, WWidgetData mWgtData, AppStoreMainView view) {
		this.mWgtData = mWgtData;
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		finder = ResoureFinder.getInstance(context);
		grayCover = finder.getDrawable("platform_myspace_grid_item_cover");
		defaultItemBg = finder.getDrawable("plugin_appstoremgr_icon_bg");
		loaderManager = ImageLoaderManager.initImageLoaderManager(mContext);
		this.mGridView = gridView;
		setAppList(list);
		mAppStoreMainView = view;
		mAppTaskList = ViewDataManager2.getAppTaskList();
		mAppStoreMainView.getDeltetAppOkButton().setOnClickListener(
				new CompleteClick());
		containNewApp = AppUtils.checkNewApp(mContext);
		viewDataManager = ViewDataManager2.getInstance();

	}

	/**
	 * Does nothing when no grid view was given; otherwise it sets the flag, shows or hides the
	 * confirm button, and rebinds every cell so that the delete icons follow the flag.
	 */
	private void chengeViewStatus(boolean state) {
		if (mGridView != null) {
			isShowDeleteView = state;
			mAppStoreMainView.getDeltetAppOkButton().setVisibility(
					state ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
		}
	}

	/**
	 * True only for the slot where setAppList put the placeholder: index 0 when it goes first,
	 * otherwise the last index. Example: with the button shown last and three apps, the size is 4
	 * and only position 3 is the placeholder.
	 */
	private boolean isAddAppIcon(int position) {
		boolean isAddAppIcon = true;
		if (AppStoreOptionVO.isShowAddBtn()) {
			if (AppStoreOptionVO.isShowAddBtnFirst()) {
				if (position != 0) {
					isAddAppIcon = false;
				}
			} else {
				if (list.size() - 1 != position) {
					isAddAppIcon = false;
				}
			}
		} else {
			isAddAppIcon = false;
		}
		return isAddAppIcon;
	}

	/**
	 * Refills the adapter's own list rather than keeping the caller's, so later removals leave the
	 * caller's list untouched. A null or empty input still yields the lone placeholder, a
	 * default-constructed AppBean, when the add button is shown, and an empty list otherwise.
	 */
	private void setAppList(List<AppBean> list) {
		this.list.clear();
		if (AppStoreOptionVO.isShowAddBtn()) {
			if (AppStoreOptionVO.isShowAddBtnFirst()) {
				this.list.add(new AppBean());
				if (null != list && list.size() > 0) {
					this.list.addAll(list);
				}
			} else {

				if (null != list && list.size() > 0) {
					this.list.addAll(list);
				}
				this.list.add(new AppBean());
			}
		} else {
			if (null != list && list.size() > 0) {
				this.list.addAll(list);
			}
		}
	}

	/**
	 * Returns null for a null id or for an id that getView has never bound.
	 */
	public View getBindViewByAppId(String appId) {
		if (appId == null) {
			return null;
		}
		return ViewMap.get(appId);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public List<AppBean> getData() {
		return list;
	}

	@Override
	public AppBean getItem(int position) {
		return list.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever entries are removed.
		return position;
	}

	/**
	 * A recycled view keeps its ViewHolder from the previous bind, so each bind must reset the
	 * holder's parts or state from another app stays visible. The listeners are created anew on
	 * each bind so they capture the current position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		final AppBean node = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_grid_item"), null);
			holder.ivIcon = (ImageView) view.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_app_icon"));
			holder.tvLabel = (TextView) view.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_app_name"));
			holder.rbPercent = (Arcs) view.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_app_download_indicator"));
			holder.delIcon = (ImageView) view
					.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_del_app_icon"));
			holder.newAppIcon = (ImageView) view.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_new_app_icon"));
			holder.pushIcon = (TextView) view.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_push_icon"));
			holder.updateIcon = (ImageView) view
					.findViewById(EUExUtil.getResIdID("plugin_appstoremgr_app_update_icon"));
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		view.setOnClickListener(new GrideItemClickListener(list,
				holder.delIcon, position));
		view.setOnLongClickListener(new OnLongClick(position));
		// Placeholder cell: it has no app state, so every badge and the progress ring are hidden,
		// and only the new-app badge follows containNewApp.
		if (isAddAppIcon(position)) {
			holder.ivIcon.setBackgroundDrawable(finder
					.getDrawable("plugin_appstoremgr_add_app"));
			holder.ivIcon.setImageDrawable(null);
			holder.tvLabel.setText(EUExUtil.getString("plugin_appstore_add_app"));
			holder.delIcon.setVisibility(View.GONE);
			holder.pushIcon.setVisibility(View.INVISIBLE);
			holder.updateIcon.setVisibility(View.INVISIBLE);
			holder.newAppIcon.setVisibility(containNewApp ? View.VISIBLE : View.GONE);
			holder.rbPercent.setVisibility(View.GONE);
		} else {
			// The stored record is read on every bind. The update badge shows only when the stored
			// newApp is 2 and the stored state is 4, and it is left as it was when no record
			// exists.
			AppBean info = new AppBeanDao(mContext).getAppBean(node.getAppId());
			if (info != null) {
				if (info.getNewApp() == 2 && info.getState() == 4) {
					holder.updateIcon.setVisibility(View.VISIBLE);
				} else {
					holder.updateIcon.setVisibility(View.INVISIBLE);
				}
			}

			holder.delIcon.setVisibility(isShowDeleteView ? View.VISIBLE
					: View.GONE);
			// A recycled placeholder view may still show the new-app badge, which belongs only on
			// the placeholder.
			if (holder.newAppIcon.getVisibility() == View.VISIBLE) {
				holder.newAppIcon.setVisibility(View.GONE);
			}
			if ((node.getState() == 4 && AppUtils
					.isAppInstalled(mContext, node))
					|| node.getType() == 1) {
				holder.ivIcon.setImageDrawable(null);
				
			} else {
				holder.ivIcon.setImageDrawable(grayCover);
				
			}

			// Ring rules: a running download below 100 shows the ring unpaused, and an entry in
			// the pause list below 100 shows it paused. Everything else hides it, except a running
			// task at 100, which leaves the ring as it was.
			int progress = AppLocalDataManager.getProgress(mContext,
					node.getAppId());
			if (ViewDataManager.downloadTaskRun(node)) {
				if (progress < 100) {
					holder.rbPercent.setVisibility(View.VISIBLE);
					holder.rbPercent.setProgress(AppLocalDataManager.getProgress(
							mContext, node.getAppId()));
					if (holder.rbPercent.getPause()) {
						holder.rbPercent.setPause(false);
					}
				}
			} else if (AppStoreMainView.APP_PAUSE_LIST.indexOf(node) > -1
					&& progress < 100) {
				holder.rbPercent.setVisibility(View.VISIBLE);
				holder.rbPercent.setPause(true);
			} else {
				// Stored progress is dropped for an app that is not installed and is neither
				// downloading nor paused below 100.
				if (!AppUtils.isAppInstalled(mContext, node)) {
					AppLocalDataManager.removeProgress(mContext,
							node.getAppId());
				}
				// Beans with newApp 2 whose stored state is not yet 4 are stored as state 4 here,
				// and a rebind is requested while binding is still in progress.
				if (node.getNewApp() == 2 && info != null && info.getState() != 4) {
					new AppBeanDao(mContext).updateAppState(node.getAppId(),
							4, node.getInstallPath());
					notifyDataSetChanged();
				}
				holder.rbPercent.setVisibility(View.GONE);
				holder.rbPercent.setPause(false);
			}
			// The cell is recorded under its appId after the icon load starts, so
			// getBindViewByAppId and indexOfBindView can find it.
			String iconPath = node.getIconLoc();
			NetworkUtils.asyncLoadImage(mContext, holder.ivIcon, iconPath,
					defaultItemBg, loaderManager);
			ViewMap.put(node.getAppId(), view);
			holder.tvLabel.setText(node.getAppName());
			// A new DeleteClick is bound to the current bean so that the icon acts on whichever
			// app the recycled view now shows.
			holder.delIcon.setOnClickListener(new DeleteClick(node,
					holder.ivIcon));

		}
		return view;
	}

	/**
	 * Compares views by identity and returns the first matching position, or -1; entries with a
	 * null appId are skipped.
	 */
	public int indexOfBindView(View view) {
		for (int i = 0; i < list.size(); i++) {
			String appId = list.get(i).getAppId();
			if (appId != null && ViewMap.get(appId) == view) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the data, re-reads the task list and the new-app flag, and attaches a fresh
	 * CompleteClick before rebinding; the delete-mode flag is not reset.
	 */
	public void refresh(List<AppBean> appBeans) {
		setAppList(appBeans);
		mAppTaskList = ViewDataManager2.getAppTaskList();
		mAppStoreMainView.getDeltetAppOkButton().setOnClickListener(
				new CompleteClick());
		containNewApp = AppUtils.checkNewApp(mContext);
		notifyDataSetChanged();
	}

	/**
	 * Out-of-range indexes are ignored. Removal is by position, so with the placeholder first,
	 * index 0 removes the placeholder itself.
	 */
	public void removeItemAtPostion(int index) {
		if (0 <= index && index <= getCount() - 1) {
			list.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the adapter's list reference and the position from bind time, and reads the bean from
	 * them only when clicked.
	 */
	class GrideItemClickListener implements View.OnClickListener {
		private ImageView deleteView;
		private List<AppBean> appBeans;
		private int position;

		public GrideItemClickListener(List<AppBean> appBeans,
				ImageView deleteView, int position) {
			this.appBeans = appBeans;
			this.deleteView = deleteView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			try {
				// While this cell's delete icon shows, the tap is ignored. The placeholder's icon
				// is always hidden, so its tap gets through, but the store opens only when delete
				// mode is off.
				if (deleteView == null
						|| deleteView.getVisibility() != View.VISIBLE) {
					LogUtils.logDebug("GrideItemClickListener App Name: "
							+ appBeans.get(position).getAppName());
					if (isAddAppIcon(position)) {
						if (!isShowDeleteView) {
							mAppStoreMainView.getEUExAppStoreMgrInstance()
									.enterAppStore(new String[] {});
						}
					} else {
						final AppTaskList appTaskList = ViewDataManager2
								.getAppTaskList();
						AppBean bean = appBeans.get(position);
						String aid = bean.getAppId();
						if (bean != null) {
							// Type 1 goes to onWebAppClicked, types 2 and 4 take the native path,
							// and type 3 the widget path; other types do nothing.
							switch (bean.getType()) {
							case 1:
								viewDataManager.onWebAppClicked(mContext,
										mWgtData, bean);
								break;

							case 2:
							case 4:

								boolean installed = AppUtils
										.isNativeAppInstalled(mContext,
												bean.getPackageName());
								// The state comes from the stored record and is 0 when there is
								// none. An installed package whose state is not 4 is only moved to
								// the installed state and rebound, so it opens on the next click.
								int state = 0;
								AppBean localAppBean = new AppBeanDao(mContext)
										.getAppBean(aid);
								if (localAppBean != null) {
									state = localAppBean.getState();
								}

								if (installed) {
									int appstate = state;
									if (4 == appstate) {
										AppUtils.openApp(mContext, bean,
												AppStoreUtils.getOpenSubAppInfo(mContext, aid), true);
									} else {
										AppUtils.changeAppStateToInstall(
												mContext, mWgtData, bean);
										notifyDataSetChanged();
									}
								} else {
									// With no existing task, a finished earlier download is
									// reused: if a path and size are recorded and the file on disk
									// has exactly that size, it is installed and its progress
									// cleared. Example: a recorded size of 1048576 with a file of
									// that length installs, while a shorter partial file falls
									// through to launch with mode 0.
									if (!appTaskList.isExistTask(aid, mContext)) {
										String[] filePath = AppDownLoadDb
												.getFilePathFromDownload(
														mContext,
														bean.getDownloadUrl());
										if (filePath != null) {
											String appFilePath = filePath[0];
											String appFileSize = filePath[1];
											if (!TextUtils.isEmpty(appFilePath)
													&& !TextUtils
															.isEmpty(appFileSize)) {
												int fileSize = Integer
														.parseInt(appFileSize);
												File file = new File(
														appFilePath);
												if (file.exists()
														&& file.length() == fileSize) {
													EUExAppStoreMgr
															.getInstance()
															.installApp(bean,
																	file);
													AppLocalDataManager
															.saveApkPath(
																	mContext,
																	bean.getAppId(),
																	file.getAbsolutePath());
													AppLocalDataManager
														.removeProgress(mContext,bean.getAppId());
													// Exits the switch so that the download launch below
													// is skipped.
													break;
												}
											}
										}
										viewDataManager.launch(mContext, bean,
												0);
									}
								}
								break;

							case 3:
								// An installed widget in state 1 or 4 with a recorded update zip,
								// a version and an existing file is unzipped in mode 1. An update
								// record whose file is gone is deleted, and the widget is then
								// launched in mode 1.
								if ((1 == bean.getState() || 4 == bean
										.getState())
										&& AppUtils.isWidgetInstalled(bean
												.getAppId())) {
									AppBeanDao beanDao = new AppBeanDao(mContext);
									String[] update = beanDao.getUpdate(bean.getAppId());
									if (update != null) {
										String updatePath = update[0];
										String updateVersion = update[1];
										if (!TextUtils.isEmpty(updatePath)) {
											if (updatePath.endsWith(".zip")
													&& !TextUtils
															.isEmpty(updateVersion)) {
												File file = new File(updatePath);
												if (file.exists()) {
													bean.setCurVersion(updateVersion);
													viewDataManager.unzip(mContext, bean, updatePath, 1);
													break;
												} else {
													beanDao.deleteUpdate(bean.getAppId());
												}
											}
										}
									}
									notifyDataSetChanged();
									viewDataManager.launch(mContext, bean, 1);
								} else {
									LogUtils.logDebug("尚未下载，开始下载");
									// Same reuse check as for native apps, except that a complete
									// archive is unzipped in mode 0 instead of being installed.
									if (!appTaskList.isExistTask(aid, mContext)) {
										String[] filePath = AppDownLoadDb
												.getFilePathFromDownload(
														mContext,
														bean.getDownloadUrl());
										if (filePath != null) {
											String appFilePath = filePath[0];
											String appFileSize = filePath[1];
											if (!TextUtils.isEmpty(appFilePath)
													&& !TextUtils
															.isEmpty(appFileSize)
													) {
												int fileSize = Integer
														.parseInt(appFileSize);
												File file = new File(
														appFilePath);
												if (file.exists()
														&& file.length() == fileSize) {
													viewDataManager.unzip(mContext, bean, appFilePath, 0);
													break;
												}
											}
										}
										viewDataManager.launch(mContext, bean,
												0);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels each task whose id matches the app, then deletes the app only if a stored record
	 * exists. Non-native types leave the grid at once, while native apps stay listed.
	 */
	class DeleteClick implements View.OnClickListener {
		View convertView;
		AppBean appBean;
		int position;
		ImageView appIcon;

		public DeleteClick(AppBean bean, ImageView appIcon) {
			this.appBean = bean;
			this.appIcon = appIcon;
		}

		@Override
		public void onClick(View v) {
			int size = mAppTaskList.size();
			for (int i = 0; i < size; i++) {
				AppDownTask task = mAppTaskList.getTask(i);
				if (task != null) {
					if (appBean.getAppId().equals(task.getTaskId())) {
						mAppTaskList.getTask(i).cancel(true);
					}
				}
			}
			String appId = appBean.getAppId();
			AppBean bean = new AppBeanDao(mContext).getAppBean(appId);
			if (bean == null) {
				LogUtils.logDebug(appId + "应用已经不存在");
			} else {
				AppUtils.deleteApp(mContext, mWgtData, appBean);
				if (!AppUtils.isNativeApp(appBean.getType())) {
					list.remove(appBean);
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Attached to the confirm button; it ends delete mode.
	 */
	class CompleteClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			chengeViewStatus(false);
		}
	}

	/**
	 * Consumes the long click only when deletion is allowed and the cell is not the placeholder.
	 * It enters delete mode only if the grid is not already in it; otherwise it returns false.
	 */
	class OnLongClick implements View.OnLongClickListener {
		public OnLongClick(int position) {
			pos = position;
		}

		private int pos;

		@Override
		public boolean onLongClick(View v) {
			boolean handled = false;
			if (!AppStoreOptionVO.isCanDelApp()) {
				LogUtils.logDebugO("canDelAddAppIcon: do not allow del app icon");
			} else {
				if (!isAddAppIcon(pos)) {
					if (!isShowDeleteView) {
						chengeViewStatus(true);
					}
					handled = true;
				}
			}
			return handled;
		}

	}

	/**
	 * Stored as the cell's tag so that a rebind reuses these child views without looking them up
	 * again.
	 */
	public static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvLabel;
		public Arcs rbPercent;
		public ImageView delIcon;
		public ImageView newAppIcon;
		public TextView pushIcon;
		public ImageView updateIcon;
	}
}
