/*
 * A horizontally scrolling title strip that keeps one title per page of a ViewPager and underlines
 * the selected one. setAllTitle and setAllTitle1 fill the first child LinearLayout with one
 * inflated item per string, each tagged with its position; tapping an item moves the pager set
 * through setPager. A one-shot layout listener records the item width and the strip width, and
 * onScrollChanged keeps the visible left and right edges. setViewPager combines these values to
 * move the underline and scroll the chosen title toward the screen centre.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.AppInfoView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListMainView;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class MyHorizontalScrollView extends HorizontalScrollView {
    /**
     * Scroll offset of the visible area, updated in onScrollChanged; setViewPager measures item
     * positions relative to it.
     */
    private int left;
    private int scrollViewWidth;
    /**
     * Width of the first title item, measured once; setViewPager assumes every item has this same
     * width.
     */
    private int width;
    private int right;
    private int oldIndex;
    private int currentIndex;
    /**
     * Screen width in pixels, used both to split title widths evenly and as the centring target.
     */
    private int displayWidth;
    private LinearLayout horizontalLayout;
    private Activity mContext;
    private ViewPager viewPager;
    private List<String> titleList = new ArrayList<String>();

    private boolean isAnim;

    public MyHorizontalScrollView(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is an Activity, which is needed
        // for the window manager and the layout inflater.
        mContext = (Activity) context;
        initView(mContext);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = (Activity) context;
        initView(mContext);
    }

    private void initView(Activity context) {

        DisplayMetrics dm = new DisplayMetrics();

        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;


        //系统调用,用来测量宽高
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {
                if (horizontalLayout == null) {
                    horizontalLayout = (LinearLayout) getChildAt(0);
                }

                // Returning before removal keeps the listener registered, so it retries on a later
                // layout pass once titles exist.
                if (horizontalLayout.getChildCount() <= 0) {
                    return;
                }
                View v = horizontalLayout.getChildAt(0);
                width = v.getWidth();
                scrollViewWidth = getWidth();
                LogUtils.logError("width = " + width);

                // Removed after the first pass that had items, so later layouts never change width
                // or scrollViewWidth.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * 隐藏上一个标题的下划线，显示当前标题的下划线
     * oldIndex 是上一个,
     * currentIndex是现在的
     */
    private void setLine() {
        // getChildAt returns null for an index outside the children, which the null checks cover;
        // each item layout must contain a view with id "line".
        View oldView = horizontalLayout.getChildAt(oldIndex);
        if (oldView != null) {
            oldView.findViewById(EUExUtil.getResIdID("line")).setVisibility(View.GONE);
        }
        View currentView = horizontalLayout.getChildAt(currentIndex);
        if (currentView != null) {
            currentView.findViewById(EUExUtil.getResIdID("line")).setVisibility(View.VISIBLE);
        }

        // Remembered so the next call hides this underline.
        oldIndex = currentIndex;
    }


    public boolean isAnim() {
        return isAnim;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        left = l;
        right = left + scrollViewWidth;

    }

    /**
     * 设置标题栏
     * @param list
     * @param context
     */
    public void setAllTitle(ArrayList<String> list, final AppListMainView context) {

        titleList.clear();
        titleList.addAll(list);

        if (horizontalLayout == null) {
            horizontalLayout = (LinearLayout) getChildAt(0);
        }

        //先移除所有的
        horizontalLayout.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View v = mContext.getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_title_item"), null);
            TextView textView = (TextView) v.findViewById(EUExUtil.getResIdID("item_text"));
            // Titles share the screen evenly; for example 1080 px and 4 titles gives 270 px each,
            // and 1080 / 7 = 154 drops the 2-pixel remainder.
            textView.setWidth(displayWidth / list.size());

            // The position is read back from the tag in onClick instead of from the loop variable.
            v.setTag(i);
            textView.setText(list.get(i));
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    context.setTitleClick(true);
                    // setPager must have been called before any tap.
                    viewPager.setCurrentItem(i, true);
                }
            });
            horizontalLayout.addView(v);

        }
        // A new title set always starts with the first title underlined; setLine also hides the
        // previous underline if that index still exists.
        currentIndex = 0;
        setLine();
    }


    /**
     * 设置标题栏
     * @param list
     * @param context
     */
    public void setAllTitle1(ArrayList<String> list, final AppInfoView context) {

        titleList.clear();
        titleList.addAll(list);

        if (horizontalLayout == null) {
            horizontalLayout = (LinearLayout) getChildAt(0);
        }

        //先移除所有的
        horizontalLayout.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View v = mContext.getLayoutInflater().inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_title_item"), null);
            TextView textView = (TextView) v.findViewById(EUExUtil.getResIdID("item_text"));

            textView.setWidth(displayWidth / list.size());

            v.setTag(i);
            textView.setText(list.get(i));
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    context.setTitleClick(true);
                    viewPager.setCurrentItem(i, true);
                }
            });
            horizontalLayout.addView(v);

        }
        currentIndex = 0;
        setLine();
    }


    public void setAnim(boolean isAnim) {
        this.isAnim = isAnim;
    }


    public void setPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * 选中标题并将其滚动到中间
     * @param index
     */
    public void setViewPager(int index) {
        //当前元素中心点到左侧角的距离
        LogUtils.logDebug("left = "+left);
        // Distance from the visible left edge to the centre of the item; for width 270, index 3,
        // left 0 this is 810 + 135 - 0 = 945.
        int leftCenterX = width * index + width / 2 - left;
        LogUtils.logDebug("leftCenterX = "+leftCenterX);
        int rightCenterX = right - (width * index + width / 2);
        LogUtils.logDebug("rightCenterX = "+rightCenterX);
        
        int center = displayWidth / 2;

        LogUtils.logDebug("center = "+center);

        // With centre 540 the example gives 945 - 540 = 405, so scrollBy moves the title centre to
        // 540; a negative value scrolls back, and HorizontalScrollView clamps at its ends.
        int scollX = leftCenterX - center;
        LogUtils.logDebug("scollX = "+scollX);
        currentIndex = index;
        setLine();

        scrollBy(scollX, 0);
    }
}
