/*
 * Backs a country-picker list. Each row shows a country name, and the first row of each
 * first-letter group also shows that letter as a header. Sections are character codes: getView
 * takes a row's section and checks whether the row is that section's first index. Tapping a row
 * returns the country's zip value to the hosting Activity and finishes it. updateList swaps in a
 * whole new list and refreshes.
 */
package cn.rongcloud.rce.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.rongcloud.rce.R;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	/**
	 * Held by the reference passed in and replaced wholesale by updateList; it must be non-null,
	 * because getCount reads its size.
	 */
	private ArrayList<CountryZipModel> countryList;

	public CountryAdapter(Context context, ArrayList<CountryZipModel> list) {
		this.context = context;
		this.countryList = list;
	}

	@Override
	public int getCount() {
		return countryList.size();
	}

	@Override
	public Object getItem(int position) {
		return countryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Linear scan for the first row whose upper-cased first character equals the section code.
		// For rows 'A','A','B' and section 'B' (66) it returns 2; with no match it returns -1. It
		// runs on every getView call.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = countryList.get(i).getFirstChar();
			// charAt(0) throws on an empty string, so every model needs a non-empty firstChar.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 返回该位置国家首字母的字符值作为分组。
	 *
	 * @param position
	 *
	 * @return
	 */
	@Override
	public int getSectionForPosition(int position) {
		return countryList.get(position).getFirstChar().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CountryZipModel countryZipModel = countryList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.rce_item_register_country, null);
			holder.tvChar = (TextView) convertView.findViewById(R.id.tv_register_char);
			holder.tvCountry = (TextView) convertView.findViewById(R.id.tv_register_country);
			holder.llFirstChar = (LinearLayout) convertView.findViewById(R.id.ll_firstchar);
			holder.llCountryBg = (LinearLayout) convertView.findViewById(R.id.ll_country_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With rows 'A','A','B', position 1 has section 'A', whose first index is 0, so its header
		// is hidden; position 2 is the first 'B' row, so it shows 'B'.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			holder.llFirstChar.setVisibility(View.VISIBLE);
			holder.tvChar.setText(countryZipModel.getFirstChar());
		} else {
			holder.llFirstChar.setVisibility(View.GONE);
		}
		holder.tvCountry.setText(countryZipModel.getCountryName());

		// A new listener is set on each bind so a recycled row returns the zip of the country it
		// now shows. The cast means the adapter's context must be an Activity.
		holder.llCountryBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = (Activity) context;
				Intent intent = new Intent();
				intent.putExtra("zip", countryZipModel.getZipCode());
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});

		return convertView;
	}

	static final class ViewHolder {
		LinearLayout llFirstChar;
		TextView tvChar;
		LinearLayout llCountryBg;
		TextView tvCountry;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 *
	 * @param list
	 */
	public void updateList(ArrayList<CountryZipModel> list) {
		this.countryList = list;
		notifyDataSetChanged();
	}

}
