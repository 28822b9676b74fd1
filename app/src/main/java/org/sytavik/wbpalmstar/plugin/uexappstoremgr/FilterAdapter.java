/*
 * Shows category beans as centred text rows, each showing the bean's app name. The list is copied
 * once in the constructor. Later adds or removes on the caller's list are therefore not seen here.
 * A null list gives an empty adapter.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;

/**
 * The categories that a search can be narrowed to, by name.
 */
public class FilterAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * This is the adapter's own list. It is filled only in the constructor.
     */
    private final List<AppBean> categories = new ArrayList<AppBean>();

    public FilterAdapter(Context context, List<AppBean> categories) {
        mContext = context;
        if (categories != null) {
            this.categories.addAll(categories);
        }
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView. Otherwise a new one is created.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // The padding is 10 dp converted to pixels. At density 2.0 that is 20 px, and the int cast
        // truncates any fraction.
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setText(categories.get(position).getAppName());
        return view;
    }
}
