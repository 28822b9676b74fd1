package org.sytavik.wbpalmstar.plugin.uexCalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A month view for the page: a title with the month and arrows to the other months it shows, the weekday names and
 * the days. Each month shown is told to the page (loadData) so that it can set the day colours; a tap on a day is
 * told to the page (onTouchResult).
 */
public class CalendarLayout extends LinearLayout {

	private static final String[] WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int ROWS = 6;

	private final String pageIdx;
	private final int selectedColor;
	private final int todayColor;
	private final EUExCalendar.Callback2Js callback;
	private final int cellWidth;

	/** The first month shown, the month shown now and the chosen day (year, month 0-11, day). */
	private int firstYear, firstMonth;
	private int year, month;
	private int selYear, selMonth, selDay;
	private boolean nextMonthSelected;
	private boolean needScroll;
	private boolean loadPending;
	private SparseIntArray dayColorStyle = new SparseIntArray();

	private final TextView title;
	private final TextView prev;
	private final TextView next;
	private final TextView[] dayViews = new TextView[ROWS * 7];

	public CalendarLayout(Context context, String pageIdx, String type, String startDate, int selectedColor,
			int todayColor, EUExCalendar.Callback2Js callback) {
		super(context);
		// type: the page's kind of calendar; this month view is the one kind there is
		this.pageIdx = pageIdx;
		this.selectedColor = selectedColor;
		this.todayColor = todayColor;
		this.callback = callback;
		cellWidth = context.getResources().getDisplayMetrics().widthPixels / 7;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		prev = cell(context, "<", Color.DKGRAY);
		title = cell(context, "", Color.BLACK);
		title.setLayoutParams(new LayoutParams(cellWidth * 5, LayoutParams.WRAP_CONTENT));
		next = cell(context, ">", Color.DKGRAY);
		header.addView(prev);
		header.addView(title);
		header.addView(next);
		addView(header);
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(firstYear, firstMonth);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(firstYear + (firstMonth + 1) / 12, (firstMonth + 1) % 12);
			}
		});

		LinearLayout names = new LinearLayout(context);
		for (String name : WEEK_DAYS) {
			names.addView(cell(context, name, Color.GRAY));
		}
		addView(names);
		for (int r = 0; r < ROWS; r++) {
			LinearLayout row = new LinearLayout(context);
			for (int c = 0; c < 7; c++) {
				final TextView day = cell(context, "", Color.BLACK);
				day.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onDayClick((Integer) v.getTag());
					}
				});
				dayViews[r * 7 + c] = day;
				row.addView(day);
			}
			addView(row);
		}
		setDate(startDate);
		showFirst();
	}

	private TextView cell(Context context, String text, int color) {
		TextView view = new TextView(context);
		view.setLayoutParams(new LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 12, 0, 12);
		view.setTextColor(color);
		view.setText(text);
		return view;
	}

	/** Sets the chosen day and its month from "yyyy-MM-dd" (or "yyyy-MM"); an unreadable date means today. */
	private void setDate(String date) {
		Calendar today = Calendar.getInstance();
		selYear = today.get(Calendar.YEAR);
		selMonth = today.get(Calendar.MONTH);
		selDay = today.get(Calendar.DAY_OF_MONTH);
		if (date != null) {
			String[] parts = date.trim().split("\\D+");
			try {
				if (parts.length >= 2) {
					selYear = Integer.parseInt(parts[0]);
					selMonth = Integer.parseInt(parts[1]) - 1;
					selDay = parts.length >= 3 ? Integer.parseInt(parts[2]) : 1;
				}
			} catch (NumberFormatException e) {
				// keeps today
			}
		}
		firstYear = selYear;
		firstMonth = selMonth;
	}

	/** Mode 1: the month after the first one is shown too, and shown first. */
	public void setNextMonthSelected(boolean selected) {
		nextMonthSelected = selected;
		showFirst();
	}

	public void upDateCalendarDate(String date) {
		setDate(date);
		showFirst();
	}

	private void showFirst() {
		if (nextMonthSelected) {
			showMonth(firstYear + (firstMonth + 1) / 12, (firstMonth + 1) % 12);
		} else {
			showMonth(firstYear, firstMonth);
		}
	}

	/** Colours of the days of the month shown: day -> colour, and day + 32 -> 1 where the mark fills the day. */
	public void setDayColorStyle(SparseIntArray style) {
		dayColorStyle = style;
		render();
	}

	public void setNeedScroll(boolean needScroll) {
		this.needScroll = needScroll;
	}

	public boolean isNeedScroll() {
		return needScroll;
	}

	private void showMonth(int y, int m) {
		boolean changed = y != year || m != month;
		year = y;
		month = m;
		if (changed) {
			dayColorStyle = new SparseIntArray();
		}
		prev.setVisibility(nextMonthSelected && !(y == firstYear && m == firstMonth) ? VISIBLE : INVISIBLE);
		next.setVisibility(nextMonthSelected && y == firstYear && m == firstMonth ? VISIBLE : INVISIBLE);
		render();
		if (loadPending) {
			return;
		}
		loadPending = true;
		post(new Runnable() {
			@Override
			public void run() {
				loadPending = false;
				int height = getHeight();
				if (height == 0) {
					measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					height = getMeasuredHeight();
				}
				callback.loadData(pageIdx, String.valueOf(year), String.valueOf(month + 1), height);
			}
		});
	}

	private void render() {
		title.setText(year + "-" + (month < 9 ? "0" : "") + (month + 1));
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		int offset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar today = Calendar.getInstance();
		boolean thisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month;
		for (int i = 0; i < dayViews.length; i++) {
			TextView view = dayViews[i];
			int day = i - offset + 1;
			if (day < 1 || day > days) {
				view.setText("");
				view.setTag(null);
				view.setClickable(false);
				view.setBackground(null);
				view.setCompoundDrawables(null, null, null, null);
				continue;
			}
			view.setText(String.valueOf(day));
			view.setTag(day);
			view.setClickable(true);
			view.setTextColor(Color.BLACK);
			view.setBackground(null);
			view.setCompoundDrawables(null, null, null, null);
			if (thisMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
				view.setTextColor(todayColor);
			}
			if (dayColorStyle.indexOfKey(day) >= 0) {
				int color = dayColorStyle.get(day);
				if (dayColorStyle.get(day + 32) == 1) {
					view.setBackground(circle(color));
				} else {
					GradientDrawable dot = circle(color);
					dot.setBounds(0, 0, 10, 10);
					view.setCompoundDrawables(null, null, null, dot);
				}
			}
			if (year == selYear && month == selMonth && day == selDay) {
				view.setBackground(circle(selectedColor));
				view.setTextColor(Color.WHITE);
			}
		}
	}

	private static GradientDrawable circle(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		return drawable;
	}

	private void onDayClick(Integer day) {
		if (day == null) {
			return;
		}
		selYear = year;
		selMonth = month;
		selDay = day;
		render();
		callback.onTouchResult(pageIdx, String.valueOf(year), String.valueOf(month + 1), String.valueOf(day));
	}
}
