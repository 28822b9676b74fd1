/*
 * Records where a touch started and stops the parent from taking the gesture. On release, it
 * reports a tap when the finger moved less than the touch slop on both axes. The reported index is
 * whatever setmIndex last stored, not the item the pager reads as current.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A pager inside another scrolling view: it keeps its own swipes, and a tap on a page is told to
 * the single-touch listener with the index of the page shown.
 */
public class ChildViewPager extends ViewPager {

    public interface OnSingleTouchListener {
        void onSingleTouch(int position);
    }

    private OnSingleTouchListener onSingleTouchListener;
    private int mIndex;
    private float downX;
    private float downY;

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        onSingleTouchListener = listener;
    }

    public void setmIndex(int index) {
        mIndex = index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Without this, the enclosing scrolling view could intercept swipes meant for the
                // pager.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
                        && onSingleTouchListener != null) {
                    // Called before the pager itself handles the up event.
                    onSingleTouchListener.onSingleTouch(mIndex);
                }
                break;
            default:
                break;
        }
        // The pager still gets every event, so swipes keep paging even after a tap is reported.
        return super.onTouchEvent(event);
    }
}
