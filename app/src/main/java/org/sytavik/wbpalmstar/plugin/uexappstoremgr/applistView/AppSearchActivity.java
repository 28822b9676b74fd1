/*
 * Runs a keyword search of the app store, optionally narrowed to a category picked from a grid
 * that is fetched from the server. A search posts softToken, keyWords and, when a category is
 * chosen, appType as a JSON body from a background task, then parses the "appList" array into the
 * list adapter. The raw response is cached in shared preferences, and onCreate parses that cache
 * so the last results show as soon as the screen opens. The field type is shared between the
 * category grid, which sets it, the gray overlay, which clears it, and searchResult, which reads
 * it. The cancel button's label is switched by onTextChanged and read back by onClick, so the same
 * button either searches or closes the screen.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.FilterAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter.AppListViewAdapter;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.DialogView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppSearchActivity extends AppListViewBaseActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, AppStoreConstant {
	/**
	 * Appended to UserInfoVO.toSpKeyString() to form the preference key under which the last raw
	 * search response is stored.
	 */
	public static final String SEARCH_RESULT_PREFS = "search_result_prefs";

	public static final String TAG = "AppSearchActivity";

	/**
	 * Name of the preferences file used by both readSharePreferFile and writeToSharePreferFile.
	 */
	public static final String MAIN_PREFS = "main_prefs";

	private TextView cancel;

	private ImageView imageCategory;
	private TextView category;

	private EditText editText;
	private TextView delete;
	private TextView gray;
	private GridView categoryGrid;
	private ListView listView;

	private RelativeLayout categoryList;
	private FilterAdapter ada;
	private Context mContext;
	private WWidgetData mWgtData;
	/**
	 * Category name picked in the grid; while null, searchResult leaves appType out of the request
	 * body.
	 */
	private String type = null;

	/**
	 * Built in onCreate from the cached response; later searches reload it with new results.
	 */
	private AppListViewAdapter adapter = null;

	/**
	 * hiden soft keyboard.
	 */
	public static void hideSoftKeyboard(Context context, EditText editText) {
		// Clearing the text fires onTextChanged, which hides the delete button and sets the cancel
		// label back to cancel.
		editText.setText("");
		editText.clearFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private String readSharePreferFile(String key) {
		return SharedPrefUtils.getString(mContext, MAIN_PREFS, key, "");
	}

	private void searchResult(String s) {
		// The keyword s is already a separate string, so clearing the field here does not lose it;
		// when offline, the field is cleared and nothing else happens.
		hideSoftKeyboard(this, editText);
		if (NetworkUtils.isOnline(mContext)) {
			String softToken = AppStoreTokenUtils.getSoftToken(this);
			// Without a soft token the request cannot be built, so the user is told and the screen
			// closes.
			if (softToken == null || softToken.length() == 0) {
				Toast.makeText(this, EUExUtil.getString("plugin_appstore_soft_token_null"), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			JSONObject body = new JSONObject();
			try {
				body.put("softToken", softToken);
				if (type != null) {
					body.put("appType", type);
				}
				body.put("keyWords", s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new AsyncTask<Object, Void, List<AppBean>>() {
				Dialog progressDialog = null;

				@Override
				protected List<AppBean> doInBackground(Object... params) {
					// params[0] is the body passed to execute below.
					String jsonStr = AppStoteHttpURLConnection.downLoadAppList(AppStoreURLMgr.getUrlSearchList(), mContext, mWgtData, (JSONObject) params[0]).getResult();
					ArrayList<AppBean> appBeans = AppStoteDataParser.parseAppListWithKey("appList", jsonStr);
					// The raw response is written on the background thread whatever the parse
					// produced; the next onCreate parses it back under the same key.
					writeToSharePreferFile(UserInfoVO.toSpKeyString() + SEARCH_RESULT_PREFS, jsonStr);
					return appBeans;
				}

				@Override
				protected void onPostExecute(List<AppBean> result) {
					// Copies the results into a new list that the adapter receives.
					ArrayList<AppBean> tt = new ArrayList<AppBean>();
					if (result != null && result.size() > 0) {
						for (AppBean appBean : result) {
							tt.add(appBean);
						}
					}
					// A cancelled task returns before touching the dialog or any view.
					if (isCancelled()) {
						return;
					}

					if (null != progressDialog) {
						progressDialog.dismiss();
					}

					// On an empty or null result only a toast is shown, and the previous results
					// stay in the list.
					if (result == null || result.size() == 0) {
						Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"), Toast.LENGTH_SHORT).show();
					} else {

						if (adapter == null) {
							adapter = new AppListViewAdapter(AppSearchActivity.this, mWgtData, tt);
							listView.setAdapter(adapter);
							// The download state receiver inherited from the base activity is
							// pointed at the new adapter so it can refresh its rows.
							downloadStateRcv.updateAdapter(adapter);
						} else {
							adapter.reload(tt);
						}
					}

				}

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, EUExUtil.getString("plugin_appstore_load_app_list"));
					progressDialog.show();
				}

			}.execute(body);
		}

	}

	private void writeToSharePreferFile(String key, String value) {
		SharedPrefUtils.putString(mContext, MAIN_PREFS, key, value);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onClick(View v) {
		if (v == cancel) {
			// onTextChanged shows the search label only while the field is non-empty. For example,
			// typing "map" and tapping runs searchResult("map"). A field holding only spaces also
			// shows the search label and sends an empty keyword after trim.
			if (cancel.getText().equals(EUExUtil.getString("plugin_appstore_search_str"))) {
				searchResult(editText.getText().toString().trim());
			} else {
				finish();
			}
		} else if (v == imageCategory) {
			// Opening fetches the categories each time; the grid itself becomes visible only after
			// that fetch returns data.
			if (categoryList.getVisibility() == View.GONE) {
				imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_app_category_up"));
				performAsyncLoadAppListAction();
			} else {
				imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_app_category"));
				categoryList.setVisibility(View.GONE);
			}
		} else if (v == delete) {
			editText.setText("");
		} else if (v == gray) {
			categoryList.setVisibility(View.GONE);
			imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_app_category"));
			type = null;
			category.setText(EUExUtil.getString("plugin_appstore_all_category"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_appstoremgr_app_search"));
		try {
			// If reading the extra throws, mWgtData stays null and is still passed on to the
			// adapters and HTTP calls.
			mWgtData = getIntent().getParcelableExtra("currentWidgetData");
		} catch (Exception e) {
			e.printStackTrace();
		}

		View titleLayout = findViewById(EUExUtil.getResIdID("search_input_layout"));
		// A shared title height is applied only when it is positive; otherwise the layout's own
		// height is kept.
		if (AppStoreMainView.TITLE_HEIGHT > 0) {
			ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
			layoutParams.height = AppStoreMainView.TITLE_HEIGHT;
			titleLayout.setLayoutParams(layoutParams);
		}
		mContext = this;
		cancel = (TextView) findViewById(EUExUtil.getResIdID("cancel"));
		imageCategory = (ImageView) findViewById(EUExUtil.getResIdID("imageCategory"));
		categoryList = (RelativeLayout) findViewById(EUExUtil.getResIdID("categoryList"));
		category = (TextView) findViewById(EUExUtil.getResIdID("category"));
		editText = (EditText) findViewById(EUExUtil.getResIdID("editText"));
		categoryGrid = (GridView) findViewById(EUExUtil.getResIdID("categoryGrid"));
		delete = (TextView) findViewById(EUExUtil.getResIdID("login_code_del_imageView"));
		gray = (TextView) findViewById(EUExUtil.getResIdID("gray"));
		gray.setOnClickListener(this);
		listView = (ListView) findViewById(EUExUtil.getResIdID("listView"));
		editText.setOnEditorActionListener(this);
		editText.setOnFocusChangeListener(this);
		editText.addTextChangedListener(this);
		editText.setHint(EUExUtil.getString("plugin_appstore_input_keywords"));
		category.setTextSize(15);
		editText.setTextSize(15);
		cancel.setOnClickListener(this);
		imageCategory.setOnClickListener(this);
		delete.setOnClickListener(this);

		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();

		// The keyboard is shown 800 ms later from the Timer's thread, and the timer cancels itself
		// after this single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
				timer.cancel();
			}

		}, 800);

		// Restores the last cached search response so the list is filled before any new search.
		String spValue = readSharePreferFile(UserInfoVO.toSpKeyString() + SEARCH_RESULT_PREFS);
		ArrayList<AppBean> appBeans = AppStoteDataParser.parseAppListWithKey("appList", spValue);
		adapter = new AppListViewAdapter(this, mWgtData, appBeans);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		// Also clears the field, as hideSoftKeyboard does.
		hideSoftKeyboard(this, editText);
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean res = false;
		// Unspecified actions are accepted too, so keyboards that report no search action still
		// search. Both branches return true so the action is consumed, while other action ids
		// return false.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			if (editText.getText() != null && !TextUtils.isEmpty(editText.getText().toString().trim())) {
				searchResult(editText.getText().toString().trim());
				res = true;
			} else {
				Toast.makeText(this, EUExUtil.getString("plugin_appstore_enter_search_criteria"), Toast.LENGTH_SHORT).show();
				res = true;
			}
		}
		return res;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Focus clears the hint, and losing focus hides the delete button.
			editText.setHint(null);
		} else {
			delete.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen also empties the field, so typed text is not kept across a pause.
		hideSoftKeyboard(this, editText);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			// Redraws the rows when the screen returns, so any changed state is shown.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver or the adapter may be missing, so the adapter is handed over again only
		// when both exist.
		if (adapter == null || downloadStateRcv == null) {
			return;
		}
		downloadStateRcv.updateAdapter(adapter);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// Keeps the delete button and the cancel label in step with whether the field has text.
		if (editText.getText().length() > 0) {
			delete.setVisibility(View.VISIBLE);
			cancel.setText(EUExUtil.getString("plugin_appstore_search_str"));
		} else {
			delete.setVisibility(View.GONE);
			cancel.setText(EUExUtil.getString("plugin_appstore_cancel"));
		}
	}

	/**
	 * Fetches the category list and parses its "appTypeList" array into AppBean items, whose app
	 * names serve as category names. When offline, nothing is fetched.
	 */
	public void performAsyncLoadAppListAction() {
		if (NetworkUtils.isOnline(mContext)) {
			new AsyncTask<Object, Void, List<AppBean>>() {
				Dialog progressDialog = null;

				@Override
				protected List<AppBean> doInBackground(Object... params) {
					String jsonStr = AppStoteHttpURLConnection.downLoadCategoryList(mContext, mWgtData).getResult();
					return AppStoteDataParser.parseAppListWithKey("appTypeList", jsonStr);
				}

				@Override
				protected void onPostExecute(final List<AppBean> result) {
					if (isCancelled()) {
						return;
					}

					if (null != progressDialog) {
						progressDialog.dismiss();
					}

					if (result == null || result.size() == 0) {
						Toast.makeText(mContext, EUExUtil.getString("plugin_appstore_hint_no_data"), Toast.LENGTH_SHORT).show();
					} else {

						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								categoryList.setVisibility(View.VISIBLE);
								// A new FilterAdapter and click listener are built on every
								// successful open.
								ada = new FilterAdapter(mContext, result);
								categoryGrid.setAdapter(ada);
								categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> a, View v, int position, long id) {
										// The picked name is shown in the category label and sent
										// as appType by the next search.
										type = result.get(position).getAppName();
										categoryList.setVisibility(View.GONE);
										imageCategory.setImageResource(EUExUtil.getResDrawableID("plugin_appstoremgr_app_category"));
										category.setText(type);
									}
								});

							}
						});

					}

				}

				@Override
				protected void onPreExecute() {
					progressDialog = DialogView.showLoadingDialog(mContext, EUExUtil.getString("plugin_appstore_load_category_list"));
					progressDialog.show();
				}

			}.execute();
		}
	}
}
