/*
 * Draws a centered row of round dots, one per page, and repaints them when the page changes.
 * setTotalPageSize rebuilds the dots and then lights the current page again, after clamping it
 * into range.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot per page, the current page's dot lit.
 */
public class PageIndicator extends LinearLayout {

    private int totalPageSize;
    private int currentPage;

    public PageIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setTotalPageSize(int size) {
        totalPageSize = size;
        initViews();
    }

    public void initViews() {
        removeAllViews();
        // 8 dp in pixels, e.g. density 2 gives 16 px dots with 8 px margins on each side.
        int side = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < totalPageSize; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(side, side);
            params.setMargins(side / 2, 0, side / 2, 0);
            addView(dot, params);
        }
        // Keeps the old page index when it still fits, e.g. page 5 with 3 pages becomes 2; with 0
        // pages it becomes 0 and there are no dots.
        setCurrentPage(Math.min(currentPage, Math.max(0, totalPageSize - 1)));
    }

    /**
     * Builds a new oval for every dot; a page outside the range leaves every dot light gray.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == page ? Color.DKGRAY : Color.LTGRAY);
            getChildAt(i).setBackground(dot);
        }
    }
}
