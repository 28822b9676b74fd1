/*
 * Shows a grid of page thumbnails drawn by the supplied page drawer and turns a tap on one into a
 * page change for the navigation listener. The drawer and listener are set from outside.
 * updateView rebuilds the page list, grid and adapter from the drawer and needs the RecyclerView
 * made in onCreateView.
 */
package com.evtania.app.pdf.view.thumbnails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtania.app.pdf.R;
import com.evtania.app.pdf.core.MuPDFPageDrawer;
import com.evtania.app.pdf.view.NavigationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails of all pages; a tap goes to that page.
 */
public class PDFNavigationThumbnailsFragment extends Fragment {
    protected MuPDFPageDrawer pageDrawer;
    protected NavigationEventListener navigationEventListener;
    protected ThumbnailsRecyclerViewAdapter viewAdapter;
    private RecyclerView recyclerView;

    public void setPageDrawer(MuPDFPageDrawer pageDrawer) {
        this.pageDrawer = pageDrawer;
    }

    public void setNavigationEventListener(NavigationEventListener listener) {
        this.navigationEventListener = listener;
    }

    public Fragment getFragment() {
        return this;
    }

    /** Screen width in pixels, for the number of thumbnail columns. */
    protected int deviceWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The 300-pixel floor keeps at least one column: a 1080-pixel screen gives 1080 / 300 = 3
        // columns, and a 250-pixel one counts as 300, giving 1.
        return Math.max(metrics.widthPixels, 300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.pdv_thumbnail_bookmark_view, container, false);
        // pageDrawer is read here, so setPageDrawer must come before the view is created or
        // updateView must run again afterwards.
        updateView();
        return recyclerView;
    }

    public void updateView() {
        List<Integer> pages = new ArrayList<>();
        // Without a drawer the grid is empty; otherwise it lists page indexes 0 to count - 1.
        int count = pageDrawer == null ? 0 : pageDrawer.countPages();
        for (int i = 0; i < count; i++) pages.add(i);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), deviceWidth() / 300));
        viewAdapter = new ThumbnailsRecyclerViewAdapter(pageDrawer, pages);
        recyclerView.setAdapter(viewAdapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView rv, int position, View v) {
                // The page comes from the item's tag, which the adapter sets to its page index,
                // not from the grid position.
                if (navigationEventListener != null && v.getTag() instanceof Integer) {
                    navigationEventListener.navigateToPage((Integer) v.getTag());
                }
            }
        });
    }
}
