/*
 * Builds a vertical layout with a scrolling title strip above a ViewPager, and links the two both
 * ways. The strip is given the pager, and each page selection moves the strip and clears
 * isTitleClick. The view first shows only the "all" page. An AsyncTask then downloads the category
 * list and parses its "appTypeList" key. When the list is not empty, the pages and titles are
 * rebuilt on the UI thread. Each page is an AppListView built with a category's name, or with null
 * for the "all" page. onResume passes on to every current page.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.MyHorizontalScrollView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The store's apps by category: a strip of titles ("all" and each category from the server) over
 * a pager whose pages are the matching app lists.
 */
public class AppListMainView extends AppListBaseView {

    private final WWidgetData mWgtData;
    private final MyHorizontalScrollView titleView;
    private final ViewPager viewPager;
    private final List<AppListView> pages = new ArrayList<AppListView>();
    /**
     * Set from outside through setTitleClick, and reset to false whenever a page is selected.
     */
    private boolean isTitleClick = false;

    public AppListMainView(Context context, EUExAppStoreMgr euExAppStoreMgr, WWidgetData widgetData) {
        super(context);
        mWgtData = widgetData;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        titleView = new MyHorizontalScrollView(context);
        // The strip holds a single LinearLayout child, which setAllTitle fills later.
        titleView.addView(new LinearLayout(context));
        content.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewPager = new ViewPager(context);
        // generateViewId gives the pager an id distinct from other generated ids.
        viewPager.setId(generateViewId());
        // A height of 0 with weight 1 lets the pager take all the height the title strip leaves.
        content.addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView.setPager(viewPager);
        // Every page change, whether from a swipe or a title tap, moves the strip to the same
        // index.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                titleView.setViewPager(position);
                isTitleClick = false;
            }
        });
        // The "all" page is shown at once, so the view works before the category request returns
        // and still works if the request fails.
        showCategories(new ArrayList<AppBean>());
        new AsyncTask<Void, Void, ArrayList<AppBean>>() {
            @Override
            protected ArrayList<AppBean> doInBackground(Void... params) {
                // This runs off the UI thread, so the network call and the parsing happen here and
                // not in onPostExecute.
                return AppStoteDataParser.parseAppListWithKey("appTypeList",
                        AppStoteHttpURLConnection.downLoadCategoryList(mContext, mWgtData).getResult());
            }

            @Override
            protected void onPostExecute(ArrayList<AppBean> categories) {
                // A null or empty result keeps the "all"-only pages already on screen.
                if (categories != null && !categories.isEmpty()) {
                    showCategories(categories);
                }
            }
        }.execute();
    }

    private void showCategories(List<AppBean> categories) {
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(EUExUtil.getString("plugin_appstore_all_category"));
        // pages is cleared and rebuilt, so a second call replaces the earlier page views. Both
        // lists start with the "all" entry and grow together, so title i always matches page i.
        pages.clear();
        pages.add(new AppListView(mContext, mWgtData, null));
        for (AppBean category : categories) {
            titles.add(category.getAppName());
            pages.add(new AppListView(mContext, mWgtData, category.getAppName()));
        }
        // Setting a new adapter makes the pager drop the pages of the old list and start over from
        // the new one.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are created in showCategories and only attached here, so each page view is
                // reused as long as its list exists.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The titles go to the strip after the new adapter is set, together with this view.
        titleView.setAllTitle(titles, this);
    }

    @Override
    public void onResume() {
        // Only pages in the current list are resumed, so pages replaced by a later showCategories
        // are not.
        for (AppListView page : pages) {
            page.onResume();
        }
    }

    public void setTitleClick(boolean isTitleClick) {
        this.isTitleClick = isTitleClick;
    }
}
