/*
 * A paged grid ViewGroup that places adapter views colCount by lineCount per page, with pages side
 * by side one screen width apart. Drags scroll the content directly in dispatchTouchEvent; on
 * release snapToScreen starts a Scroller animation to the neighbouring page or back, and
 * computeScroll applies it frame by frame. totalPage is recomputed by addView, removeView,
 * removeViewAt and refreView, which notify OnAddOrDeletePage when the count changes, while
 * OnPageChangedListener hears of page moves. The column and line counts should be set before
 * children are added, because itemPerPage is derived from them.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.AppTileListAdapterScroll;

public class ScrollLayout extends ViewGroup implements AppTileListAdapterScroll.OnDataChangeListener {
	/**
	 * 滚动辅助
	 */
	private Scroller mScroller;
	private int lineCount = 1; // 行数
	private int colCount = 1; // 列数
	/**
	 * Kept equal to colCount * lineCount by both setters; it is a divisor throughout, so it must
	 * stay at least 1.
	 */
	private int itemPerPage = 1; // 每页item的个数
	private int childWidth = 0; // 每个childview的宽度
	private int childHeight = 0;// 每个childview的高度
	private int screenWidth = 0;
	private int totalItem = 0;
	private int totalPage = 0; // 总的页数
	private boolean isEditting;
	/**
	 * Current page; the aligned scroll offset is mCurScreen * screenWidth.
	 */
	private int mCurScreen;
	private int mDefaultScreen = 0;
	private AppTileListAdapterScroll mAdapter;

	/**
	 * 上次的X坐标；用于判断滑动趋势
	 */
	private float mLastMotionX;

	private OnPageChangedListener pageChangedListener;

	public void setOnPageChangedListener(
			OnPageChangedListener pageChangedListener) {
		this.pageChangedListener = pageChangedListener;
	}

	public interface OnPageChangedListener {
		public void onPage2Other(int total_pageCount, int oldPageIndex,
				int currentIndex);
	}

	public ScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 主要是决定每个Children的宽高,默认是每个Children大小一样
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The ViewGroup subclass must implement this to compute its size
		// during measurement.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		screenWidth = width;
		// One pixel is left for each gap between columns; for example width 1080 and 4 columns
		// gives (1080 - 3) / 4 = 269.
		width = (width - (colCount - 1)) / colCount;
		height = (height - (lineCount - 1)) / lineCount;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Because the child dimension is a positive exact size, getChildMeasureSpec returns
			// EXACTLY that size, so the padding of 20 does not change it.
			child.measure(
					getChildMeasureSpec(
							MeasureSpec.makeMeasureSpec(width,
									MeasureSpec.EXACTLY), 20, width),
					getChildMeasureSpec(
							MeasureSpec.makeMeasureSpec(height,
									MeasureSpec.EXACTLY), 20, height));
		}
		// Keeps the current page aligned after every remeasure.
		scrollTo(mCurScreen * screenWidth, 0);
	}

	/**
	 * 按页、行、列排布每个childview
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childView = getChildAt(index);
			// Gone children are skipped but keep their index, so they leave an empty cell.
			if (childView.getVisibility() == View.GONE)
				continue;
			childWidth = childView.getMeasuredWidth();
			childHeight = childView.getMeasuredHeight();
			// Example with 4 columns and 2 lines (8 per page): index 13 gives page 1, line (13 /
			// 4) % 2 = 1, col 1, so it sits at screenWidth + childWidth across and childHeight
			// down.
			int page = index / itemPerPage;
			int line = (index / colCount) % (lineCount);
			int col = index % colCount;
			int itemLeft = page * screenWidth + col * childWidth;
			int itemTop = line * childHeight;
			int itemRight = itemLeft + childWidth;

			int itemBottom = itemTop + childView.getMeasuredHeight();
			childView.layout(itemLeft, itemTop, itemRight, itemBottom);
		}

	}

	private View getView(int position) {
		if (mAdapter != null) {
			return mAdapter.getView(position);
		}
		return null;
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		if (mAdapter != null) {
			refreView();
		}

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * According to the position of current layout
	 * <p/>
	 * scroll to the destination page.
	 *
	 * @param which
	 */
	private void snapToScreen(int which) {
		// Clamps to a valid page; with totalPage 0 the inner min gives -1 and max raises it to 0.
		which = Math.max(0, Math.min(which, totalPage - 1));
		if (getScrollX() != (which * getWidth())) {

			int delta = which * getWidth() - getScrollX(); // 计算需要移动的距离

			if (pageChangedListener != null) {
				// The listener gets the old page before mCurScreen changes; nothing is reported
				// when already aligned.
				pageChangedListener.onPage2Other(totalPage, mCurScreen, which);
			}
			// A 500 ms animation; computeScroll drives it after invalidate.
			mScroller.startScroll(getScrollX(), 0, delta, 0, 500);// 调用startScroll开启动态滚动

			mCurScreen = which;

			// 强制viewGroup调用onlayout方法
			requestLayout();
			invalidate();// 引起View.draw方法调用，依赖于computeScoll

		}
	}

	/**
	 * 添加childview，页数增加时通知监听
	 */
	@Override
	public void addView(View child, int index, LayoutParams params) {
		child.setClickable(true);
		if (child.getVisibility() != VISIBLE) {
			child.setVisibility(VISIBLE);
		}
		super.addView(child, index, params);
		// Example with 8 per page: adding the 9th child gives ceil(9 / 8) = 2, so the callback
		// receives the old total 1 and totalPage becomes 2.
		int pageCount = (int) Math
				.ceil(getChildCount() * 1.0 / (itemPerPage * 1.0));

		if (pageCount > totalPage) {
			if (onAddPage != null) {
				onAddPage.onAddOrDeletePage(totalPage, true);
			}
			totalPage = pageCount;
		}
	}

	@Override
	public void computeScroll() {
		// 调用startScroll方法，调用scroller.computeScroolOffset()返回true
		if (mScroller.computeScrollOffset()) {
			// Each frame scrolls and posts another invalidate, looping until the Scroller
			// finishes.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// 刷新view,会执行draw,进而执行本方法
			postInvalidate();
		}
	}

	public void delItem(int index) {
		removeViewAt(index);
		mAdapter.delete(index);
		// The removal above has already shrunk totalPage; when the remaining count is a multiple
		// of itemPerPage (including 0) the view snaps to the last page, e.g. 17 to 16 children
		// with 8 per page snaps to page 1.
		if (getChildCount() % itemPerPage == 0) {
			snapToScreen(totalPage - 1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startX = (int) x;
			/*
			 * If "finished" is false, the scroller is still in the process of
			 * finishing the fling. Add code that tracks the touch and moves
			 * your own animation here.
			 */
			if (!mScroller.isFinished()) {
				// A new touch stops a running snap so the finger takes over from the current
				// offset.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			startX = (int) x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The distance since the last move; a finger moving left gives a positive value, and
			// scrollBy then reveals content to the right.
			int deltaX = (int) (mLastMotionX - x);

			if (mCurScreen >= 0 && mCurScreen <= (totalPage - 1)) {
				mLastMotionX = x;
				// scrollX是view的方法，view.scrollBy(2,3)表示：
				// 将这个view所显示的layout里面的内容移动
				this.scrollBy(deltaX, 0);// 每次移动一定的距离
			}

			break;
		case MotionEvent.ACTION_UP:
			float currentRawX = ev.getX();
			float diff = currentRawX - startX;
			// The threshold is a sixth of the width, e.g. 180 px on 1080; a longer drag right goes
			// back a page, a longer drag left goes forward, anything shorter snaps back.
			if (diff > screenWidth / 6 && mCurScreen > 0)
				snapToScreen(mCurScreen - 1);
			else if (diff < -screenWidth / 6 && mCurScreen < totalPage - 1)
				snapToScreen(mCurScreen + 1);
			else
				snapToScreen(mCurScreen);
			startX = 0;
			break;
		default:
			break;
		}
		// Children still receive the event, but this view always reports it handled.
		super.dispatchTouchEvent(ev);
		return true;
	}

	private int startX = 0;
	private OnAddOrDeletePage onAddPage;

	public void setOnAddPage(OnAddOrDeletePage onPageChange) {
		this.onAddPage = onPageChange;
	}

	public interface OnAddOrDeletePage {
		public void onAddOrDeletePage(int page, boolean isAdd);
	}

	public int getColCount() {
		return colCount;
	}

	public int getCurrentPage() {
		return mCurScreen;
	}

	public OnAddOrDeletePage getOnCaculatePage() {
		return onAddPage;
	}

	public OnPageChangedListener getOnPageChangedListener() {
		return pageChangedListener;
	}

	public int getRowCount() {
		return lineCount;
	}

	public AppTileListAdapterScroll getSaAdapter() {
		return mAdapter;
	}

	public int getTotalItem() {
		return totalItem;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public boolean isEditting() {
		return isEditting;
	}

	@Override
	public void ondataChange() {
		refreView();
	}

	public void refreView() {
		removeAllViews();
		// Requires an adapter. Since removeAllViews is not overridden, totalPage keeps its old
		// value here, so addView only notifies for pages beyond that old count.
		for (int index = 0; index < mAdapter.getCount(); index++) {
			addView(getView(index));
		}
		// Recomputed from scratch after the rebuild, e.g. 0 children gives 0 pages.
		totalPage = (int) Math
				.ceil(getChildCount() * 1.0 / (itemPerPage * 1.0));
		requestLayout();
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		int pageCount = (int) Math
				.ceil((getChildCount()) / (itemPerPage * 1.0));
		if (pageCount < totalPage) {
			if (onAddPage != null) {
				// This callback receives the page count from before the removal.
				onAddPage.onAddOrDeletePage(totalPage, false);
			}
			totalPage = pageCount;
		}

	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		int pageCount = (int) Math
				.ceil((getChildCount()) / (itemPerPage * 1.0));
		if (pageCount < totalPage) {
			// Unlike removeView, the callback here receives the already reduced page count.
			totalPage = pageCount;
			if (onAddPage != null) {
				onAddPage.onAddOrDeletePage(totalPage, false);
			}
		}

	}

	public void setAdapter(AppTileListAdapterScroll adapter) {
		this.mAdapter = adapter;
		// Registers this view so adapter data changes reach ondataChange, which rebuilds every
		// child.
		mAdapter.setOnDataChangeListener(this);
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
		// Either setter may be called first, since each recomputes the product.
		itemPerPage = colCount * lineCount;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
		itemPerPage = colCount * lineCount;
	}

	public void setTotalItem(int totalItem) {
		this.totalItem = totalItem;
	}

}
