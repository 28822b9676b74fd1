/*
 * Lists app categories by name. Clicking a row starts CategoryAppListActivity, passing the
 * category name as "categoryName" and the widget data as "currentWidgetData". Rows are copied from
 * the given list at construction and replaced by reload.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.CategoryAppListActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class CategoryListTabAdapter extends BaseAdapter implements AppStoreConstant{
	private ArrayList<AppBean> apps = new ArrayList<AppBean>();
	private LayoutInflater mInflater;
	private Context mContext;
	private WWidgetData mWgtData;
	
	/**
	 * Copies the categories without notifying; a null or empty list leaves the adapter empty.
	 */
	public CategoryListTabAdapter(Context context, ArrayList<AppBean> categories, WWidgetData wgtData) {
		this.mContext = context;
		this.mWgtData = wgtData;
		this.mInflater = LayoutInflater.from(this.mContext);
		
		if (categories != null && categories.size() > 0) {
			for (AppBean appBean : categories) {
				apps.add(appBean);
			}
		}
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One holder field is shared by all calls and reassigned on each one.
	 */
	private ListViewHolder holder = null;
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		if(convertView == null){
			holder = new ListViewHolder();
			convertView = mInflater.inflate(EUExUtil.getResLayoutID("plugin_appstoremgr_category_listview_item"), null);
			holder.appName =(TextView)convertView.findViewById(EUExUtil.getResIdID("appCategory"));
			convertView.setTag(holder);
		}else{
			holder = (ListViewHolder)convertView.getTag();
		}
		final AppBean app = apps.get(position);
		holder.appName.setText(app.getAppName());
		if (app.getIconLoc() != null) {
		}
		// The listener captures the bean of this bind, so a recycled row opens the category it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CategoryAppListActivity.class);
				intent.putExtra("categoryName", app.getAppName());
				intent.putExtra("currentWidgetData", mWgtData);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Clears and refills from the new list; null or empty leaves no rows, and the views refresh
	 * either way.
	 */
	public void reload(ArrayList<AppBean> categories) {
		apps.clear();
		if (categories != null && categories.size() > 0) {
			for (AppBean appBean : categories) {
				apps.add(appBean);
			}
		}
		notifyDataSetChanged();
	}
	
	private class ListViewHolder{
		public TextView appName;
	}
}
