/*
 * Feeds CountryItem entries to a list view. It shows a letter header above the first entry of each
 * initial, and a tapped row returns that entry's zip code to the hosting activity. Sections are
 * plain character codes: getSectionForPosition gives the code of an entry's initial, and
 * getPositionForSection scans for the first entry whose upper-cased initial has that code. getView
 * uses both to decide where headers go, so entries sharing an initial need to sit next to each
 * other to appear under one header.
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

/**
 * 国家、地区列表的适配器
 */
public class CountryListAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;

    private ArrayList<CountryItem> countries;

    public CountryListAdapter(Context context, ArrayList<CountryItem> countries) {
        this.context = context;
        this.countries = countries;
    }

    /**
     * Replaces the list reference and redraws; later rows come from the new list.
     */
    public void updateCountries(ArrayList<CountryItem> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {   
        // Linear scan, so each call costs up to getCount steps. Example: with initials A, A, B,
        // section 66 ('B') returns 2, and a code that no entry starts with returns -1.
        for (int i = 0; i < getCount(); i++) {   
            String sortStr = countries.get(i).getInitial().toUpperCase();   
            int firstChar = sortStr.charAt(0);
            if (firstChar == section) {   
                return i;   
            }   
        }
        return -1;   
    }   
        
   @Override
   public int getSectionForPosition(int position) {   
       // The section is the character code of the initial's first letter, so an initial of C gives
       // 67.
       return countries.get(position).getInitial().charAt(0);   
   }

   @SuppressWarnings("rawtypes")
   @Override
   public Object[] getSections() {   
       // Returns an empty array, so no section labels are exposed.
       return new Object[0];   
   }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final CountryItem item = countries.get(position);
        ViewHolder holder;
        // A new row is inflated only when no recycled view is passed in; the ViewHolder kept in
        // the tag saves the findViewById calls when a row is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.rce_item_register_country, null);
            holder.charView = (TextView) view.findViewById(R.id.tv_register_char);
            holder.countryNameView = (TextView) view.findViewById(R.id.tv_register_country);
            holder.firstCharLayout = (LinearLayout) view.findViewById(R.id.ll_firstchar);
            holder.backgroundLayout = (LinearLayout) view.findViewById(R.id.ll_country_bg);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);   
        // Only the first row of a section shows the header. Example: with rows 0 and 1 starting
        // with A and row 2 with B, rows 0 and 2 show headers and row 1 hides its own. GONE must be
        // set explicitly, because a recycled row may still carry a visible header.
        if (position == getPositionForSection(section)) {   
            holder.firstCharLayout.setVisibility(View.VISIBLE);
            holder.charView.setText(item.getInitial());
        } else {   
            holder.firstCharLayout.setVisibility(View.GONE);
        }
        holder.countryNameView.setText(item.getName());

        // A new listener is set on every bind so the click uses this row's item, not the item the
        // recycled view first held. The context must be an Activity; the zip code goes back under
        // the key zip with RESULT_OK, and the activity then closes.
        holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = (Activity) context;
                Intent intent = new Intent();
                intent.putExtra("zip", item.getZipCode());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return view;
    }

    /**
     * Caches a row's subviews in the view's tag.
     */
    static final class ViewHolder {
        TextView charView;
        TextView countryNameView;
        LinearLayout firstCharLayout;
        LinearLayout backgroundLayout;
    }
}
