/*
 * Backs a list of past search strings and shows at most 50 of them. Callers replace the whole list
 * with setItems, which triggers a redraw. getView then inflates or recycles a row, fills in its
 * text, and wires both the text and the delete button to the OnHistoryClickListener set through
 * setClickListener. Both row actions pass the string and its position. They do nothing when no
 * listener is set or the string is empty, so an empty entry shows as a blank row that cannot be
 * clicked or deleted.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.R;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount and getView work before setItems is called. setItems keeps the
     * caller's list object itself, so later changes to that list show up after the next redraw.
     */
    private List<String> items = new ArrayList<>();
    private LayoutInflater inflater;

    private OnHistoryClickListener listener;

    public SearchHistoryAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    public void setClickListener(OnHistoryClickListener listener){
        this.listener = listener;
    }

    public void setItems(List<String> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Caps the row count at 50. A list of 120 entries shows only its first 50, while getItem
        // still reads positions from the full list.
        if(items.size()<=50){
            return items.size();
        }else{
            return 50;
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Each inflated row stores its ViewHolder as its tag, so a recycled convertView reuses the
        // child views found earlier without another findViewById.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.rce_search_history_list_item,null);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView)convertView.findViewById(R.id.rce_tv_history_content);
            viewHolder.deleteButton = (ImageButton)convertView.findViewById(R.id.rce_img_history_delete);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if(items.size()>0){
            // The string and position are captured as finals, so each row's listeners report the
            // entry the row showed when it was bound. Listeners are set again on every bind
            // because recycled rows would otherwise keep the previous entry's handlers.
            final String item = items.get(position);
            if (!TextUtils.isEmpty(item)){
                viewHolder.content.setText(item);
            } else {
                viewHolder.content.setText("");
            }
            viewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null && !TextUtils.isEmpty(item)){
                        listener.onHistoryClick(item,position);
                    }
                }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null && !TextUtils.isEmpty(item)){
                        listener.onHistoryDelete(item,position);
                    }
                }
            });

        }
        return convertView;
    }

    public static interface OnHistoryClickListener{
        void onHistoryClick(String item, int position);
        void onHistoryDelete(String item,int position);
    }


    static class ViewHolder{
        public TextView content;
        public ImageButton deleteButton;
    }
}
