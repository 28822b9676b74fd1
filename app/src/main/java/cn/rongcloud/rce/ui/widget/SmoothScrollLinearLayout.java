package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A LinearLayout that scrolls its content smoothly with the Scroller handed to it (the group
 * creation screen keeps its button above the soft keyboard with it).
 */
public class SmoothScrollLinearLayout extends LinearLayout {
    private Scroller scroller;

    public SmoothScrollLinearLayout(Context context) {
        super(context);
    }

    public SmoothScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroller(Scroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public void computeScroll() {
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
