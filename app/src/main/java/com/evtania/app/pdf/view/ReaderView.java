/*
 * Keeps the adapter's page views in childViews by index and attaches only the current one. Its
 * width is the reader's width times scale, and its height is left to the child. onLayout clamps
 * xScroll and yScroll to the page's size and centres a page smaller than the reader. Touches go to
 * a scale detector and a gesture detector: dragging changes the scroll, pinching changes scale
 * around the pinch point, and a fling at an edge changes the page. setDisplayedViewIndex resets
 * the scroll and scale and drops cached views more than one page away. Subclasses are told through
 * the empty protected hooks.
 */
package com.evtania.app.pdf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Shows one page view of an adapter at a time, fitted to the width and zoomed by pinching; scrolls within the page,
 * and flings or moves to the next or previous page. Subclasses hook into each page's life.
 */
public class ReaderView extends ViewGroup implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Scale is a multiple of the fit-to-width size, so zoom runs from 1 to 5 times that width.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    /** Applied to every page view the reader holds. */
    public interface ViewMapper {
        void applyToView(View view);
    }

    private Adapter adapter;
    private int current;
    private final SparseArray<View> childViews = new SparseArray<>();
    private float scale = 1.0f;
    /**
     * The page's pixel offset within the reader. It may go out of range while scrolling, and
     * onLayout clamps it.
     */
    private int xScroll, yScroll;
    private boolean scaleDisabled;
    /**
     * True between onScaleBegin and onScaleEnd. It keeps a pinch from also scrolling or flinging.
     */
    private boolean scaling;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private Runnable onPageChanged;

    public ReaderView(Context context) {
        this(context, null);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Each old view gets onNotInUse before the cache is emptied.
        for (int i = 0; i < childViews.size(); i++) onNotInUse(childViews.valueAt(i));
        childViews.clear();
        removeAllViewsInLayout();
        // The reset to page 0 calls neither onMoveToChild nor onPageChanged.
        current = 0;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Told after each move to another page. */
    public void setOnPageChanged(Runnable onPageChanged) {
        this.onPageChanged = onPageChanged;
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    public float getScale() {
        return scale;
    }

    /** Shows the page at index i, unless the page shown now refuses to be left. */
    public void setDisplayedViewIndex(int i) {
        // An out-of-range index or the same page does nothing and calls no hook.
        if (adapter == null || i < 0 || i >= adapter.getCount() || i == current) return;
        if (!onMoveOffChild(current)) return;
        int previous = current;
        current = i;
        xScroll = yScroll = 0;
        scale = 1.0f;
        // Walks backwards because removeAt shifts the later entries. For example, with current 5
        // and views cached at 2, 4 and 5, only 2 is dropped.
        for (int k = childViews.size() - 1; k >= 0; k--) {
            int index = childViews.keyAt(k);
            if (Math.abs(index - current) > 1) {
                onNotInUse(childViews.valueAt(k));
                childViews.removeAt(k);
            }
        }
        // The hooks run after the cache is trimmed, then the listener runs. The layout that
        // follows attaches the new page.
        onMoveToChild(previous, current);
        if (onPageChanged != null) onPageChanged.run();
        requestLayout();
    }

    public void moveToNext() {
        setDisplayedViewIndex(current + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(current - 1);
    }

    /** Scrolls down one screen within the page, or goes to the next page at its bottom. */
    public void smartMoveForwards() {
        View v = getDisplayedView();
        if (v != null && yScroll + getHeight() < v.getMeasuredHeight()) {
            // For example, with a 1000 px reader and a 2600 px page, yScroll goes 0, 1000, 1600.
            // The next call moves to the next page, because 1600 + 1000 is not below 2600.
            yScroll = Math.min(yScroll + getHeight(), v.getMeasuredHeight() - getHeight());
            requestLayout();
        } else {
            moveToNext();
        }
    }

    /** Scrolls up one screen within the page, or goes to the previous page at its top. */
    public void smartMoveBackwards() {
        if (yScroll > 0) {
            yScroll = Math.max(0, yScroll - getHeight());
            requestLayout();
        } else {
            moveToPrevious();
        }
    }

    public View getDisplayedView() {
        return childViews.get(current);
    }

    public View getView(int i) {
        return childViews.get(i);
    }

    private View obtainView(int i) {
        View v = childViews.get(i);
        // Views are made lazily, and onChildSetup runs once for each view made.
        if (v == null && adapter != null && i >= 0 && i < adapter.getCount()) {
            v = adapter.getView(i, null, this);
            childViews.put(i, v);
            onChildSetup(i, v);
        }
        return v;
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < childViews.size(); i++) mapper.applyToView(childViews.valueAt(i));
    }

    public void resetupChildren() {
        // Runs onChildSetup again on every cached view with its index.
        for (int i = 0; i < childViews.size(); i++) onChildSetup(childViews.keyAt(i), childViews.valueAt(i));
    }

    /** Pinch zoom is ignored until the current gesture ends. */
    public void disableScale() {
        scaleDisabled = true;
    }

    protected void onChildSetup(int i, View v) {
    }

    /** Answers whether the page at index v may be left. */
    protected boolean onMoveOffChild(int v) {
        return true;
    }

    protected void onMoveToChild(int v, int i) {
    }

    protected void onNotInUse(View v) {
    }

    protected void onScaleChild(View v, Float scale) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View v = obtainView(current);
        if (v != null) {
            int width = (int) (MeasureSpec.getSize(widthMeasureSpec) * scale);
            // UNSPECIFIED height lets the child choose its own height for this width.
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View v = obtainView(current);
        if (v == null) return;
        // A newly current view replaces the previous child and is measured at the scaled width
        // before its size is read.
        if (v.getParent() != this) {
            removeAllViewsInLayout();
            addViewInLayout(v, 0, generateDefaultLayoutParams(), true);
            v.measure(MeasureSpec.makeMeasureSpec((int) ((r - l) * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
        }
        int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
        // For example, a 2160 px wide page in a 1080 px reader allows xScroll from 0 to 1080. A
        // narrower page forces 0.
        xScroll = Math.max(0, Math.min(xScroll, w - (r - l)));
        yScroll = Math.max(0, Math.min(yScroll, h - (b - t)));
        // A page smaller than the reader is centred. For example, a 1397 px high page in a 2000 px
        // reader gets top 301.
        int left = w < r - l ? (r - l - w) / 2 : -xScroll;
        int top = h < b - t ? (b - t - h) / 2 : -yScroll;
        v.layout(left, top, left + w, top + h);
        onSettle(v);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a pinch runs, the gesture detector gets no events, so the pinch does not also
        // scroll.
        if (!scaleDisabled) scaleGestureDetector.onTouchEvent(event);
        if (!scaling) gestureDetector.onTouchEvent(event);
        // The end of any gesture turns pinch zoom back on and settles the shown page.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scaleDisabled = false;
            View v = getDisplayedView();
            if (v != null) onSettle(v);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // GestureDetector delivers scroll and fling only after onDown answers true.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        View v = getDisplayedView();
        if (v != null) onUnsettle(v);
        // The distance is the last position minus the new one, so dragging up gives a positive
        // distanceY and scrolls down.
        xScroll += (int) distanceX;
        yScroll += (int) distanceY;
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        View v = getDisplayedView();
        if (v == null) return true;
        // The stronger axis decides. A leftward fling at the right edge or an upward fling at the
        // bottom goes to the next page; the mirrored flings at the left or top edge go back.
        boolean sideways = Math.abs(velocityX) > Math.abs(velocityY);
        boolean atRight = xScroll + getWidth() >= v.getMeasuredWidth();
        boolean atBottom = yScroll + getHeight() >= v.getMeasuredHeight();
        if (sideways ? velocityX < 0 && atRight : velocityY < 0 && atBottom) {
            moveToNext();
        } else if (sideways ? velocityX > 0 && xScroll == 0 : velocityY > 0 && yScroll == 0) {
            moveToPrevious();
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (scaleDisabled) return false;
        float previous = scale;
        // For example, a scale of 4 pinched by 1.5 gives 6 and is held at 5.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
        float factor = scale / previous;
        // Keeps the content under the pinch point in place. For example, with xScroll 0, focus x
        // 540 and the scale going from 1 to 2, xScroll becomes 1080 − 540 = 540.
        xScroll = (int) ((xScroll + detector.getFocusX()) * factor - detector.getFocusX());
        yScroll = (int) ((yScroll + detector.getFocusY()) * factor - detector.getFocusY());
        View v = getDisplayedView();
        if (v != null) onScaleChild(v, scale);
        requestLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        View v = getDisplayedView();
        if (v != null) onUnsettle(v);
        return !scaleDisabled;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
    }
}
