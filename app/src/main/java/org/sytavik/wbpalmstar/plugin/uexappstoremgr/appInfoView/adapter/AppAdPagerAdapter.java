/*
 * Feeds a looping ad banner. getCount reports 65534 virtual pages whenever there is at least one
 * ad. Every position maps to the ad at position modulo the ad count, both for the picture shown
 * and for the link sent on a tap. Each page is a new centre-cropped ImageView filled through
 * ImageLoaderManager. refreshAdData replaces the list, and POSITION_NONE makes the pager rebuild
 * every page.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.view.ChildViewPager;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

/**
 * The rolling ad pictures. The pager counts far more pages than there are ads, so that it can keep
 * turning; page i shows ad i modulo their number.
 */
public class AppAdPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<AppBean> ads = new ArrayList<AppBean>();
    private final ImageLoaderManager loaderManager;

    public AppAdPagerAdapter(Context context, List<AppBean> adList, ChildViewPager viewPager) {
        mContext = context;
        loaderManager = ImageLoaderManager.initImageLoaderManager(context);
        // adList must not be null, because addAll throws on a null collection.
        ads.addAll(adList);
    }

    public void refreshAdData(List<AppBean> adList) {
        ads.clear();
        ads.addAll(adList);
        notifyDataSetChanged();
    }

    public int getActualCount() {
        return ads.size();
    }

    /** A tap on an ad that carries a link tells the page that link. */
    public void onADPageClick(int position, EUExAppStoreMgr euExAppStoreMgr) {
        if (ads.isEmpty() || euExAppStoreMgr == null) {
            return;
        }
        // The position may be a virtual index. With 3 ads, page 7 sends ad 1's link.
        String link = ads.get(position % ads.size()).getAdvImageLink();
        if (!TextUtils.isEmpty(link)) {
            euExAppStoreMgr.adPicClick(link);
        }
    }

    @Override
    public int getCount() {
        // Returning zero when there are no ads keeps the pager from calling instantiateItem. That
        // method's modulo would divide by zero. Short.MAX_VALUE * 2 is 65534 pages.
        return ads.isEmpty() ? 0 : Short.MAX_VALUE * 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same modulo mapping as onADPageClick, so the picture shown and the link sent always
        // belong to the same ad.
        loaderManager.displayImage(imageView, ads.get(position % ads.size()).getAdvImageUrl());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged discard and recreate all current pages. New ads
        // therefore appear at once, not only after scrolling.
        return POSITION_NONE;
    }
}
