/*
 * Exposes a calendar view to web pages. open parses a JSON options string and, on the UI thread,
 * builds a CalendarLayout and attaches it either inside the web view, so it scrolls with the page,
 * or over the current window. Each open view is kept in openHistory under its page id, and close,
 * setJsonData and upDateCalendarDate look it up there later. Every calendar reports back through
 * one shared Callback2Js, which turns month loads and day taps into JavaScript calls. clean closes
 * every view still listed and drops the callback.
 */
package org.sytavik.wbpalmstar.plugin.uexCalendar;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExCalendar extends EUExBase {

	/**
	 * Created lazily by getCallback2JsInstance and shared by all calendars. clean sets it back to
	 * null, so the next open builds a new one.
	 */
	private Callback2Js sCallback;

	/**
	 * Maps each page id to its open calendar. A key present here makes a second open with that id
	 * do nothing, and close removes the key.
	 */
	private HashMap<String, CalendarLayout> openHistory = new HashMap<String, CalendarLayout>();

	public static final String TAG = "uexCalendar";
	/**
	 * Names of the page-side JavaScript functions. Each generated script checks that the function
	 * exists before calling it.
	 */
	public static final String LOADDATA = "uexCalendar.loadData";
	public static final String ON_TOUCH_RESULT = "uexCalendar.onTouchResult";
	public static final String JK_FRAME = "frame";
	public static final String JK_TOPMARGIN = "y";
	public static final String JK_TYPE = "type";
	public static final String JK_STARTDATE = "startDate";
	public static final String JK_DEFAULT_DATE = "defaultDate";
	public static final String JK_MODE = "mode";
	public static final String JK_NEEDSCROLL = "needScroll";
	public static final String JK_SELECTED_COLOR = "selectedColor";
	public static final String JK_TODAY_COLOR = "todayColor";

	// json keys
	public static final String JK_COLOR = "color";
	public static final String JK_ISSELECTBIGCIRCLE = "isSelectBigCircle";
	public static final String JK_DAY = "day";
	/*
	 * { "color": "#00ff00", "day": 25, "isSelectBigCircle": 1 }
	 */

	public interface Callback2Js {
		/**
		 * Receives the page id, year, month and a height in view pixels. The implementation below
		 * converts that height to page units before passing it to the page.
		 */
		void loadData(String pageIdx, String year, String month, int maxHeight);

		void onTouchResult(String pageIdx, String year, String month, String day);
	}

	public EUExCalendar(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
	}

	private Callback2Js getCallback2JsInstance() {
		if (sCallback == null) {
			sCallback = new Callback2Js() {

				public void loadData(String pageIdx, String year, String month,
						int height) {
					// Pads a one-digit month, so month 3 is sent as "03".
					if (month.length() == 1) {
						month = "0" + month;
					}
					if (null != mBrwView) {
						try {
							// getMethod throws if the view class lacks getCustomScale, and the
							// catch then leaves the height unscaled.
							mBrwView.getClass().getMethod("getCustomScale");
							float sc = mBrwView.getCustomScale();
							// Divides by the custom scale to get page units: a height of 600 at
							// scale 2.0 is reported as 300.
							if (1.0f != sc) {
								height = (int) (height / sc);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					// Passes page id, year, month and height in that order, each quoted as a
					// JavaScript string.
					String js = "javascript:" + "if(" + LOADDATA + "){"
							+ LOADDATA + "('" + pageIdx + "','" + year + "','"
							+ month + "','" + height + "');}";
					Log.i(TAG, js);
					onCallback(js);
				}

				@Override
				public void onTouchResult(String pageIdx, String year,
						String month, String day) {

					// Pads both month and day to two digits, so month 7 and day 5 become "07" and
					// "05".
					if (month.length() == 1) {
						month = "0" + month;
					}
					if (day.length() == 1) {
						day = "0" + day;
					}
					String js = "javascript:" + "if(" + ON_TOUCH_RESULT + "){"
							+ ON_TOUCH_RESULT + "('" + pageIdx + "','" + year
							+ "','" + month + "','" + day + "');}";
					Log.i(TAG, js);
					onCallback(js);
				}

			};
		}

		return sCallback;
	}

	@Override
	protected boolean clean() {
		Log.i(TAG, "clean");
		try {
			// Closes each still-listed view through close, which picks the removal path that
			// matches how the view was added.
			if (openHistory.size() != 0) {
				Log.i(TAG, "clean : has some view not close");
				Iterator<String> itr = openHistory.keySet().iterator();
				String tmpKey;
				while (itr.hasNext()) {
					tmpKey = itr.next();
					Log.i(TAG, "clean : close view " + tmpKey);
					String[] params = { tmpKey };
					close(params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Dropping the callback makes the next open create a fresh one.
		sCallback = null;
		return true;
	}

	/**
	 * Parses an array like the sample above into one SparseIntArray with two entries per item: the
	 * parsed color under the day number and the isSelectBigCircle flag under day + 32. For day 25
	 * the color goes to key 25 and the flag to key 57, and days 1 to 31 keep the two key ranges
	 * apart. A missing day or flag reads as 0 through optInt. A parse error ends the loop and
	 * returns the entries stored so far.
	 */
	private SparseIntArray parseJson2DayColorMap(String jsonStr) {
		Log.i(TAG, "parseJson2DayColorMap");
		SparseIntArray map = new SparseIntArray();
		try {
			JSONArray jArray = new JSONArray(jsonStr);
			JSONObject o;
			int key;
			String color, tmp;
			int selectBigCircle;
			for (int i = 0; i < jArray.length(); i++) {
				o = (JSONObject) jArray.get(i);
				key = o.optInt(JK_DAY);
				color = o.optString(JK_COLOR);
				selectBigCircle = o.optInt(JK_ISSELECTBIGCIRCLE);
				Integer c = ColorUtils.parseColor(color);
				tmp = new StringBuilder(String.valueOf(key)).append(" ")
						.append(c).toString();
				Log.i(TAG, tmp);
				map.put(key, c);
				map.put(key + 32, selectBigCircle);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Copies only width, height and the left and top margins into FrameLayout params with no
	 * gravity. It then adds the view with those params to the browser view's current window.
	 */
	private void addView2CurrentWindow(View child, RelativeLayout.LayoutParams
			parms) {

		int l = parms.leftMargin;
		int t = parms.topMargin;
		int w = parms.width;
		int h = parms.height;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		int gravity = Gravity.NO_GRAVITY;
		lp.gravity = gravity;
		lp.leftMargin = l;
		lp.topMargin = t;
		mBrwView.addViewToCurrentWindow(child, lp);
	}

	/**
	 * All work runs on the UI thread because it creates and attaches views. A pageIdx that is
	 * already open is only logged.
	 */
	private void openpCalendar(final String pageIdx, final String type,
			final boolean needScroll, final int topMargin,
			final String startDate, final String selectedColor,
			final String todayColor, final String mode) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "openCalendar " + pageIdx);
				try {
					if (openHistory.containsKey(pageIdx)) {
						Log.i(TAG, "Already Open");
					} else {

						// Empty color strings fall back to fixed default colors before parsing.
						String sColor = "".equals(selectedColor) ? "#770077"
								: selectedColor;
						String tColor = "".equals(todayColor) ? "#00ff00"
								: todayColor;

						int selectedColor = ColorUtils.parseColor(sColor);
						int todayColor = ColorUtils.parseColor(tColor);

						CalendarLayout cl = new CalendarLayout(mContext,
								pageIdx, type, startDate, selectedColor,
								todayColor, getCallback2JsInstance());
						// Mode "1" selects the next month. Any other value, including the default
						// "0", does not.
						cl.setNextMonthSelected("1".equals(mode));

						Log.i(TAG, "插件高度测试" + cl.getHeight());

						// 是否加入到滚动视图中
						if (needScroll) {
							// With needScroll the view is placed in the web view at x 0 and the
							// given top margin, so it moves with the page.
							AbsoluteLayout.LayoutParams absLayoutParam = new AbsoluteLayout.LayoutParams(
									AbsoluteLayout.LayoutParams.WRAP_CONTENT,
									AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, topMargin);
							addViewToWebView(cl, absLayoutParam, pageIdx);
						} else {
							// 加入到当前window中
							RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParam.leftMargin = 0;
							layoutParam.rightMargin = 0;
							// Multiplies the top margin by the custom scale, the inverse of
							// loadData's division: y 100 at scale 1.5 places the view 150 pixels
							// down. If the view lacks getCustomScale, the value is used unchanged.
							int topMar = topMargin;
							try {
								mBrwView.getClass().getMethod("getCustomScale");
								float sc = mBrwView.getCustomScale();
								if (1.0f != sc) {
									topMar = (int) (sc * topMargin);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							layoutParam.topMargin = topMar;
							addView2CurrentWindow(cl, layoutParam);
						}
						// Stored on the view so that close can pick the matching removal path.
						cl.setNeedScroll(needScroll);
						openHistory.put(pageIdx, cl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	// needScroll:0 不随网页滚动 1 定位在控件时随网页滚动
	// mode :0 显示当前月份的日历
	// 1 显示当前月和下一个月份的日历,并且默认选中下一个月份

	public void open(String[] params) {
		Log.i(TAG, "open");
		// params[0] is the page id and params[1] a JSON object. A null array or fewer than two
		// entries is rejected.
		if (null == params || params.length < 2) {
			Log.i(TAG, "params error");
			return;
		}

		String pageIdx = params[0];
		String jsonStr = params[1];

		int topMargin;
		String selectedColor;
		String todayColor;
		String type;
		String startDate;
		String mode = "0";
		String needScroll;

		try {
			JSONObject jObchain = new JSONObject(jsonStr);
			// A missing frame object makes optJSONObject return null, the next line then throws,
			// and the catch abandons the open.
			JSONObject jObchain_2 = jObchain.optJSONObject(JK_FRAME);
			topMargin = jObchain_2.optInt(JK_TOPMARGIN);
			selectedColor = jObchain.optString(JK_SELECTED_COLOR);
			todayColor = jObchain.optString(JK_TODAY_COLOR);
			type = jObchain.optString(JK_TYPE);
			startDate = jObchain.optString(JK_STARTDATE);
			// When present, defaultDate overrides startDate.
			if (jObchain.has(JK_DEFAULT_DATE)) {
				startDate = jObchain.optString(JK_DEFAULT_DATE);
			}

			if (jObchain.has(JK_MODE)) {
				mode = jObchain.getString(JK_MODE);
			}

			needScroll = jObchain.optString(JK_NEEDSCROLL);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Only the string "1" enables scrolling. A missing or any other value gives false.
		boolean bNeedScroll = ("1".equals(needScroll)) ? true : false;

		openpCalendar(pageIdx, type, bNeedScroll, topMargin, startDate,
				selectedColor, todayColor, mode);

	}

	public void close(final String[] params) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty params array is ignored.
				if (params.length > 0) {
					Log.i(TAG, "close");
					String pageIdx = params[0];
					if (openHistory.containsKey(pageIdx)) {
						CalendarLayout view = openHistory.remove(pageIdx);
						// Removal must match where openpCalendar attached the view: the web view
						// for scrolling calendars, the current window otherwise.
						if (view.isNeedScroll()) {
							removeViewFromWebView(pageIdx);
						} else {
							removeViewFromCurrentWindow(view);
						}

					} else {
						Log.i(TAG, "close no such opId");
					}

				}

			}

		});

	}

	public void setJsonData(final String[] params) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "setJsonData");
				// Needs the page id and a day-style JSON array. An unknown id is only logged.
				if (params.length >= 2) {
					String pageIdx = params[0];
					String jsonStr = params[1];
					Log.i(TAG, "opId " + pageIdx + " jsonData " + jsonStr);
					if (openHistory.containsKey(pageIdx)) {
						CalendarLayout view = openHistory.get(pageIdx);
						view.setDayColorStyle(parseJson2DayColorMap(jsonStr));
					} else {
						Log.i(TAG, "setJsonData no such opId");
					}

				}

			}

		});

	}

	public void upDateCalendarDate(final String[] params) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "upDateCalendarDate");
				// params[1] is handed to the view as given, with no parsing here.
				if (params.length >= 2) {
					String pageIdx = params[0];
					String calendarDate = params[1];
					Log.i(TAG, "opId " + pageIdx + " calendarDate "
							+ calendarDate);
					if (openHistory.containsKey(pageIdx)) {
						CalendarLayout view = openHistory.get(pageIdx);
						view.upDateCalendarDate(calendarDate);
					} else {
						Log.i(TAG, "upDateCalendarDate no such opId");
					}

				}

			}

		});

	}
}
