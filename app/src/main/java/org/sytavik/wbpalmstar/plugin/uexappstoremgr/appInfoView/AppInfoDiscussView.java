/*
 * Shows one app's evaluation list in a pull-to-refresh XListView, fetched with
 * AppHttpDataManager.getAppEvalute and parsed from the "evaluteList" key of the response. The
 * first load, and any call to refresh(), goes through downloadAppEvalute. That path shows a
 * loading dialog, caches the raw response in shared prefs under the app id, and falls back to that
 * cache when the response is empty. Pulling down sends action "up" and replaces the adapter's
 * rows, while pulling up sends action "down" from indexIdDown and appends rows. The pinglun layout
 * appears when there is no data, and clicking it starts an evaluation submit.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter.AppDiscussListViewAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppHttpDataManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.XListView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStoreOptionVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GetAppEvaluteVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppInfoDiscussView extends AppInfoBaseView implements AppStoreConstant,
		View.OnClickListener {

	/**
	 * Static, so every construction overwrites it and all instances share the latest context.
	 */
	private static Context mContext;
	private String TAG = "StoreDiscuss";
	private EUExAppStoreMgr mEuExAppStoreMgr;
	private XListView list;
	private AppDiscussListViewAdapter adapter;
	private LinearLayout pinglun;
	private AppBean appBean;
	private WWidgetData mWgtData;
	/**
	 * Index id of the last item from the most recent non-empty load; it is null until one succeeds
	 * and is sent as the start index for "down" requests.
	 */
	private String indexIdDown;

	/**
	 * Holds the most recently constructed instance, which getInstance returns.
	 */
	private static AppInfoDiscussView mAppInfoDiscussView;

	public AppInfoDiscussView(Context context, EUExAppStoreMgr euExAppStoreMgr,AppBean appBean,
			WWidgetData mWgtData) {
		super(context);
		mContext = context;
		mEuExAppStoreMgr = euExAppStoreMgr;
		this.appBean=appBean;
		this.mWgtData=mWgtData;
		mAppInfoDiscussView=this;
		// Must run here, because every load path dereferences pinglun, list and rootView, and
		// those are only assigned in onCreateView.
		onCreateView();
	}
	
	/**
	 * One evaluteVO is reused for both directions, so each call overwrites the action, and a start
	 * index set by an earlier load-more stays on later "up" requests.
	 */
	class ListViewIXListViewListener implements XListView.IXListViewListener{
		XListView mListView;
		GetAppEvaluteVO evaluteVO=new GetAppEvaluteVO();
		
		public ListViewIXListViewListener(XListView listView) {
			mListView=listView;
			evaluteVO.setAppId(appBean.getAppId());
		}

		@Override
		public void onRefresh() {
			evaluteVO.setAction("up");
			refreshData(mListView,evaluteVO);
		}

		@Override
		public void onLoadMore() {
			evaluteVO.setAction("down");
			evaluteVO.setStartIndex(indexIdDown);
			loadMoreData(mListView,evaluteVO);
		}
		
	}
	
	/*
	 * 获取评论列表 
	 */
	private void downloadAppEvalute(final GetAppEvaluteVO evaluteVO) {
		// Raw response text cached under the app id, with an empty string meaning nothing is
		// cached yet.
		String resCache=SharedPrefUtils.getString(mContext,"main_prefs",appBean.getAppId(), "");
		// Only gives up when offline with no cache; offline with a cache still sends the request,
		// relying on the empty-result fallback below.
		if((!NetworkUtils.isOnline(mContext)) && TextUtils.isEmpty(resCache)){
			Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_error_network"), Toast.LENGTH_SHORT).show();
			pinglun.setVisibility(View.VISIBLE);
			return;
		}
		final Dialog progressDialog = DialogView
				.showLoadingDialog(mContext,
						EUExUtil.getString("plugin_appstore_download_evalute"));
		progressDialog.show();
		AppHttpDataManager.getAppEvalute(mContext, mWgtData,
				evaluteVO, new AppStoteHttpURLConnection.HttpRequestMgr() {

					@Override
					public void onRequestComplete(String result) {
						ArrayList<AppBean> appColAndEvalute=null;
						if(!TextUtils.isEmpty(result)){
							appColAndEvalute=AppStoteDataParser.parseAppListWithKey("evaluteList", result);
							// Only a non-empty response replaces the cache, so a failed request
							// keeps the last good copy.
							SharedPrefUtils.putString(mContext, "main_prefs", appBean.getAppId(), result);
						}else{
							LogUtils.logError("NetworkUnavailable or appList is null");
							// The cache is used only when a forced connection is not required.
							if((!AppStatusVO.isForceConnected()) && !TextUtils.isEmpty(resCache)){
								appColAndEvalute=AppStoteDataParser.parseAppListWithKey("evaluteList", resCache);
							}
						}
						// Dismissed before either outcome, so the dialog never outlives the
						// request.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// Null and empty lists are treated alike: the placeholder is shown and the
						// list's visibility is left as it was.
						if (appColAndEvalute == null
								|| appColAndEvalute.size() == 0) {
							Toast.makeText(
									mContext,
									EUExUtil.getString("plugin_appstore_hint_no_data"),
									0).show();
							pinglun.setVisibility(View.VISIBLE);
							LogUtils.logDebug("no data");
							return;
						}
						list.setVisibility(View.VISIBLE);
						pinglun.setVisibility(View.GONE);
						// Example: with three parsed items, the third item's index id becomes the
						// next load-more start.
						indexIdDown=appColAndEvalute.get(appColAndEvalute.size()-1).getIndexId();
						
						// On the first successful load a new adapter is set; later calls from
						// refresh() hand the rows to resumeLoad instead.
						if(adapter == null){
							adapter = new AppDiscussListViewAdapter(mContext, mEuExAppStoreMgr, appColAndEvalute,appBean);
							list.setAdapter(adapter);
							LogUtils.logDebug("setAdapter");
						}else{
							LogUtils.logDebug("resumeLoad");
							adapter.resumeLoad(appColAndEvalute);
						}
					}

				});
	}
	
	public static AppInfoDiscussView getInstance(){
		return mAppInfoDiscussView;
	}
	
	//刷新结果
	private void refreshData(final XListView listView,GetAppEvaluteVO evaluteVO){
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_error_network"), Toast.LENGTH_SHORT).show();
			// stopRefresh must run on every path, including this offline one, or the header stays
			// in its refreshing state.
			listView.stopRefresh();
		} else {
			AppHttpDataManager.getAppEvalute(mContext, mWgtData, evaluteVO, new AppStoteHttpURLConnection.HttpRequestMgr() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onRequestComplete(String result) {
					// parse data
					ArrayList<AppBean> list=AppStoteDataParser.parseAppListWithKey("evaluteList", result);
					// Unlike downloadAppEvalute, this path neither reads nor writes the cache.
					if(list ==null || list.size() ==0){
						listView.stopRefresh();
						Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_no_evalute"), Toast.LENGTH_SHORT).show();
						return;
					}
					// A refresh resets the load-more position to the end of the newly loaded page.
					indexIdDown=list.get(list.size()-1).getIndexId();
					if(adapter!=null){
						adapter.reload(list);
					}else{
						adapter = new AppDiscussListViewAdapter(mContext, mEuExAppStoreMgr, list,appBean);
						listView.setAdapter(adapter);
					}
					listView.stopRefresh();
					// Shows the local time of the last successful refresh, e.g. "14:05".
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					String time = df.format(new Date());
					listView.setRefreshTime(time);
				}
			});
		}
	}
	
	//加载更多
	private void loadMoreData(final XListView listView,GetAppEvaluteVO evaluteVO) {
		if (!NetworkUtils.isOnline(mContext)) {
			Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_error_network"), Toast.LENGTH_SHORT).show();
			listView.stopLoadMore();
		} else {
			AppHttpDataManager.getAppEvalute(mContext, mWgtData, evaluteVO, new AppStoteHttpURLConnection.HttpRequestMgr() {

				@Override
				public void onRequestComplete(String result) {
					ArrayList<AppBean> appColAndEvalute=AppStoteDataParser.parseAppListWithKey("evaluteList", result);
					// An empty page leaves indexIdDown unchanged, so the next pull-up asks from
					// the same position.
					if (appColAndEvalute == null
							|| appColAndEvalute.size() == 0) {
						listView.stopLoadMore();
						Toast.makeText(
								mContext,
								EUExUtil.getString("plugin_appstore_no_more_evalute"),
								0).show();
						return;
					}
					indexIdDown =appColAndEvalute.get(appColAndEvalute.size()-1).getIndexId();
					if(adapter!=null){
						// addList appends to the rows already shown, whereas refresh uses reload.
						adapter.addList(appColAndEvalute);
					}else{
						adapter = new AppDiscussListViewAdapter(mContext, mEuExAppStoreMgr, appColAndEvalute,appBean);
						listView.setAdapter(adapter);
					}
					// Called after the rows are added so the footer resets only once the data is
					// in place.
					listView.stopLoadMore();
				}
			});
		}	
	}

	@Override
	public void onClick(View view) {
		// Only the placeholder view is handled; clicks on any other view do nothing.
		if (view == pinglun) {
			// When views are not all shown in web, the submit page is opened by app id; otherwise
			// the whole AppBean is passed.
			if(!AppStoreOptionVO.isShowAllViewsInWeb()){
				mEuExAppStoreMgr.openSubmitAppEvaluate(appBean.getAppId());
				return;
			}
			if (mEuExAppStoreMgr != null) {
				mEuExAppStoreMgr.onSubmitAppEvaluateClick(appBean);
				return;
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public View onCreateView() {
		// Inflated without attaching to this view; the inflated root is kept in rootView and
		// returned.
		rootView = LayoutInflater.from(mContext).inflate(
				EUExUtil.getResLayoutID("plugin_appstoremgr_app_details_discuss_listview"),
				this, false);
		pinglun = (LinearLayout) rootView.findViewById(EUExUtil.getResIdID("pinglun"));
		list = (XListView) rootView.findViewById(EUExUtil.getResIdID("listView"));
		// Enables both gestures, which route to ListViewIXListViewListener's onRefresh and
		// onLoadMore.
		list.setPullLoadEnable(true);
		list.setPullRefreshEnable(true);
		list.setXListViewListener(new ListViewIXListViewListener(list));
		// Seeds the header's last-refresh label with the creation time in "HH:mm" form.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String time = df.format(new Date());
		list.setRefreshTime(time);
		pinglun.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The first load is triggered whenever no adapter exists yet, whatever value
		// isVisibleToUser has.
		if(adapter==null){
			GetAppEvaluteVO evaluteVO=new GetAppEvaluteVO();
			evaluteVO.setAppId(appBean.getAppId());
			downloadAppEvalute(evaluteVO);
		}
	}
	
	/**
	 * Always starts a full reload through the dialog and cache path, even when an adapter already
	 * exists.
	 */
	public void refresh(){
		GetAppEvaluteVO evaluteVO=new GetAppEvaluteVO();
		evaluteVO.setAppId(appBean.getAppId());
		downloadAppEvalute(evaluteVO);
	}

}
