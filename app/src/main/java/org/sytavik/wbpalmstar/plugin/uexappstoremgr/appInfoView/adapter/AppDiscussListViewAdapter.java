/*
 * Shows an app's evaluations as rows built in code. Each row has a header text with the creator
 * and the time, a small five-star indicator bar, and the evaluation text. reload replaces the list
 * and addList appends to it, and both notify the view. resumeLoad does the same as reload. getView
 * finds each part by its child index, so it relies on the order set when a row is created.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

/**
 * The evaluations of one app: who wrote each, when, its stars and its text.
 */
public class AppDiscussListViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<AppBean> evaluations = new ArrayList<AppBean>();

    public AppDiscussListViewAdapter(Context context, EUExAppStoreMgr euExAppStoreMgr, ArrayList<AppBean> list,
            AppBean appBean) {
        mContext = context;
        // A null list gives an empty adapter, because addList skips null.
        reload(list);
    }

    public void reload(ArrayList<AppBean> list) {
        evaluations.clear();
        addList(list);
    }

    /** Shows the evaluations loaded again after the view came back. */
    public void resumeLoad(ArrayList<AppBean> list) {
        reload(list);
    }

    /**
     * The list is appended to, not replaced. Calling addList twice with the same list shows its
     * entries twice.
     */
    public void addList(ArrayList<AppBean> list) {
        if (list != null) {
            evaluations.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return evaluations.size();
    }

    @Override
    public Object getItem(int position) {
        return evaluations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes any recycled view is a row built by this adapter. A null view means a
        // new row is built.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            // Child 0 is the header text, child 1 the stars and child 2 the body. getView below
            // reads them by these indexes.
            row.addView(new TextView(mContext));
            RatingBar stars = new RatingBar(mContext, null, android.R.attr.ratingBarStyleSmall);
            stars.setNumStars(5);
            // As an indicator the bar only displays the rating and does not take touch input.
            stars.setIsIndicator(true);
            row.addView(stars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(new TextView(mContext));
        }
        AppBean evaluation = evaluations.get(position);
        ((TextView) row.getChildAt(0)).setText(evaluation.getAppEvaluteCreator() + "  "
                + evaluation.getAppEvaluteCreateTime());
        float stars;
        try {
            // A start level that is null or not a number throws, and is caught to show zero stars.
            // "3.5" fills three and a half of the five stars.
            stars = Float.parseFloat(evaluation.getStartLevel());
        } catch (Exception e) {
            stars = 0;
        }
        ((RatingBar) row.getChildAt(1)).setRating(stars);
        ((TextView) row.getChildAt(2)).setText(evaluation.getAppEvaluteInfo());
        return row;
    }
}
