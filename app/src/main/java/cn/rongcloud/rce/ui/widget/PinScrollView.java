/*
 * Forwards each scroll change's new vertical offset to a single listener; setting another listener
 * replaces it, and null stops the calls.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each new vertical scroll position.
 */
public class PinScrollView extends ScrollView {
    private OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    public PinScrollView(Context context) {
        super(context);
    }

    public PinScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // Only t, the new top offset, is passed on; the horizontal and old offsets are
            // dropped.
            onScrollListener.onScroll(t);
        }
    }
}
