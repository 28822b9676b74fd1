/*
 * Builds a view that downloads an app list on a background task and shows the entries kept by
 * AppBean.filterInstallApp in an XExpandableListView. The constructor stores its collaborators and
 * calls init. init inflates the layout, finds the list, starts the download and sets the static
 * TITLE_HEIGHT. That height is the frame's y times scale, or, when scale is 0, the gap between the
 * given activity height and the decor view height after the first layout. Back key-down is
 * consumed only while the shared task list is non-empty, and detaching from the window asks the
 * owning EUExAppStoreMgr to close the tiles.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListBaseView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppTaskList;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewFrameConfig;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.ViewUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XExpandableListView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class TileListMgrView extends AppListBaseView implements
		AppStoreConstant {

	public static final String TAG = "TileListMgrActivity";

	private Context mContext;
	private EUExAppStoreMgr mEuExAppStoreMgr;
	private WWidgetData mWgtData;
	private XExpandableListView mTileListMgrGridView;
	
	private TileListMgrAdapter tileMgrAdapter;

	/**
	 * Static, so every instance and the static getter return this same list, and it outlives any
	 * single view.
	 */
	private static AppTaskList appsTaskList = new AppTaskList();

	private ViewFrameConfig mViewFrameConfig = new ViewFrameConfig();

	public final static String INTENT_KEY_URL = "url";
	/**
	 * Static and overwritten by init, so the most recently initialised view decides the value seen
	 * everywhere.
	 */
	public static int TITLE_HEIGHT = 0;
	public static int AD_HEIGHT = 0;
	public static int PAGER_TOP = 10;
	public static int ROWS = 3;
	public static int DEFAULT_ITEM_HEIGHT = 130;
	public static String IS_VISIBLE = "";
	public static final int GRID_ITEMS_PER_PAGER = 8;
	public static final int ACTION_ADD_APP_CODE = 0;

	/**
	 * Read only on the scale-0 path, where the decor view height is subtracted from it.
	 */
	private int mainActivityHeight;

	public TileListMgrView(Context context, final EUExAppStoreMgr eUExAppStoreMgr,
			final WWidgetData wgtData, ViewFrameConfig viewFrameConfig, final int activityHeight, final float scale) {
		super(context);
		mContext = context;
		EUExUtil.init(mContext);
		mEuExAppStoreMgr = eUExAppStoreMgr;
		mWgtData = wgtData;
		mViewFrameConfig = viewFrameConfig;
		mainActivityHeight = activityHeight;
		
		init(scale);

	}

	private void init(float scale) {

		LayoutInflater.from(mContext).inflate(
				EUExUtil.getResLayoutID("plugin_appstoremgr_more_tiles_layout"), this, true);

		setupNewUI();

		downloadTileList();

		if(scale == 0) {
			// Without a scale, derive the title height from the decor view once it is laid out
			final View contextView = ((Activity)mContext).getWindow().getDecorView();
			contextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					int height = contextView.getMeasuredHeight();
					int width = contextView.getMeasuredWidth();
					
					LogUtils.logDebug("onGlobalLayoutheight==" + height + " width==" + width);
					
					// Example: an activity height of 1920 and a decor height of 1776 give a title
					// height of 144.
					TITLE_HEIGHT = mainActivityHeight - height;
					
					System.out.println("mainActivityHeight:" + mainActivityHeight + " height:" + height);
					
					// Removing the listener keeps this a one-time measurement; otherwise every
					// later layout pass would rewrite TITLE_HEIGHT.
					contextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}else {
			// Example: y = 50 with scale 1.5 gives 75; the int cast drops any fraction.
			TITLE_HEIGHT = (int) (mViewFrameConfig.y * scale);
			System.out.println("TITLE_HEIGHT:" + TITLE_HEIGHT + " scale:" + scale);
		}
	}


	public AppTaskList getAppsTaskList() {
		return appsTaskList;
	}

	public static AppTaskList getAppsTaskList2() {
		return appsTaskList;
	}

	private void downloadTileList() {

		new AsyncTask<Void, Void, List<AppBean>>() {

			// Assigned in onPreExecute, which runs on the UI thread before doInBackground, so it
			// is set by the time onPostExecute cancels it.
			Dialog progressDialog = null;

			@Override
			protected List<AppBean> doInBackground(Void... params) {

				List<AppBean> appList = null;
				String result = null;

				String requestUrl = AppStoreURLMgr.getUrlSearchList();

				JSONObject info = new JSONObject();
				try {
					info.put("softToken",
							AppStoreTokenUtils.getSoftToken(mContext));
					info.put("iswantTiles", "F");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Blocking network call, made on the background thread; the response text is then
				// parsed from its "appList" key.
				result = AppStoteHttpURLConnection.downLoadAppList(
						requestUrl, mContext, mWgtData, info).getResult();
				appList = AppStoteDataParser.parseAppListWithKey(
						"appList", result);
				return appList;

			}

			@Override
			protected void onPostExecute(List<AppBean> result) {
				// The adapter is built before the loading dialog is dismissed, so the list is
				// filled when the dialog goes away.
				refreshAppTileData(result);
				progressDialog.cancel();
			}

			@Override
			protected void onPreExecute() {
				progressDialog = DialogView.showLoadingDialog(mContext,
						EUExUtil.getString("plugin_appstore_load_app_list"));
				progressDialog.show();
			}
		}.execute();
	}

	private void refreshAppTileData(List<AppBean> result) {
		updateTilseUI(result);
	}

	private void setupNewUI() {

		mTileListMgrGridView = (XExpandableListView) this.findViewById(EUExUtil.getResIdID("more_app_tile_expandview"));

		// Pull-to-load and pull-to-refresh are not used here
		mTileListMgrGridView.setPullLoadEnable(false);
		mTileListMgrGridView.setPullRefreshEnable(false);
	}

	private void updateTilseUI(List<AppBean> result) {
		// The adapter is created only once; a later call with new data leaves the existing adapter
		// unchanged.
		if (tileMgrAdapter == null) {
			
			List<AppBean> filtedList = AppBean.filterInstallApp(mContext, result);
			
			// An empty or null result shows a toast, but the adapter is still created with that
			// list.
			if(filtedList == null || filtedList.size() == 0) {
				ViewUtils.showToast(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"), 0);
			}
			
			tileMgrAdapter = new TileListMgrAdapter(mContext, filtedList, mTileListMgrGridView);
			mTileListMgrGridView.setAdapter(tileMgrAdapter);
		}
	}

	public void finishWidget(String wgfForm) {
		mEuExAppStoreMgr.cbToFinishWidget(wgfForm);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			AppTaskList appsTaskList = getAppsTaskList();
			// Back is consumed while tasks remain in the shared list; otherwise false is returned
			// and the event is left to others.
			if (appsTaskList != null && !appsTaskList.isEmpty()) {
				isConsumed = true;
				LogUtils.logDebug("onBackKeyDown with AppTaskList isn't null");
			} else {
				LogUtils.logDebug("onBackKeyDown");
			}
			break;
		default:
			isConsumed = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		switch (keyCode) {
		// Back key-up returns false without reaching the superclass, matching the custom key-down
		// handling.
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			isConsumed = super.onKeyUp(keyCode, event);
			break;
		}
		return isConsumed;
	}
	@Override
	protected void onDetachedFromWindow() {
		// The manager is told to close the tiles with an empty argument array before the view
		// finishes detaching.
		if (mEuExAppStoreMgr != null) {
			mEuExAppStoreMgr.closeMoreTiles(new String[0]);
		}
		super.onDetachedFromWindow();
		
	}

	public void setEUExAppStoreMgr(EUExAppStoreMgr eUExAppStoreMgr) {
		this.mEuExAppStoreMgr = eUExAppStoreMgr;
	}
}
