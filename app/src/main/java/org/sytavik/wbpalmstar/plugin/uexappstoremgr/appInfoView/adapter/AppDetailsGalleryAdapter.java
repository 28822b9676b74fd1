/*
 * Shows screenshot URLs as a row of fixed-width images for a Gallery. Items are appended one at a
 * time through addObject, and each addition refreshes the view. getView reads each map's "image"
 * entry and hands it to ImageLoaderManager to load into the view.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;

/**
 * An app's screenshots: each item is a map whose "image" is the screenshot's URL.
 */
public class AppDetailsGalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
    private final ImageLoaderManager loaderManager;

    public AppDetailsGalleryAdapter(Context context) {
        mContext = context;
        loaderManager = ImageLoaderManager.initImageLoaderManager(context);
    }

    /**
     * Each call notifies the view, so adding n screenshots triggers n refreshes.
     */
    public void addObject(Map<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView. Otherwise a new one is made.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        // Each image is 160 dp wide, which is 480 px at density 3.0, and as tall as its parent.
        int width = (int) (160 * mContext.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A map without an "image" key passes null to the loader.
        loaderManager.displayImage(imageView, items.get(position).get("image"));
        return imageView;
    }
}
