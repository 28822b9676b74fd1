/*
 * Extends ViewPager so that an IllegalArgumentException thrown while deciding whether to intercept
 * a touch is logged instead of crashing. Other touch handling is the superclass's.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 拦截触摸事件时忽略 IllegalArgumentException
 */
public class PinHackyViewPager extends ViewPager {

    public PinHackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Reporting no interception leaves the event to the child views.
            return false;
        }
    }

}
