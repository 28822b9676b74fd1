/*
 * Shows a list of ListItemModel rows under a custom title bar, each row with a portrait, a title,
 * an optional subtitle and a delete icon. onCreate builds the ListView with an empty adapter,
 * onCreateActionBar wires the title bar's back and option views, and callers fill the rows with
 * notifyDataSetChange. The back, option and delete hooks are empty here, so those taps do nothing
 * unless overridden. Row taps go to the listener set with setItemClickListener. A row whose title
 * names an image file already in the attachment download folder shows that file's bitmap instead
 * of the model's portrait.
 */
package cn.rongcloud.rce.ui.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.lib.utils.Utils;
import cn.rongcloud.rce.ui.utils.FileUtils;

import io.rong.imkit.widget.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用的接收者列表界面
 */
public class PinGeneralListActivity extends BaseActivity {

    /**
     * Null until setItemClickListener is called; row taps are ignored while it is null.
     */
    private OnItemClickListener itemClickListener;
    private TextView title;
    private ImageView backView;
    private TextView optionView;
    private ListView listView;
    private PinGeneralListAdapter listAdapter;
    /**
     * Read during bindView, so a change only reaches rows bound afterwards; call
     * notifyDataSetChange to rebind the visible rows.
     */
    private boolean isShowDeleteView;

    /**
     * Receives the model of the tapped row, looked up by position at tap time.
     */
    interface OnItemClickListener {
        void onListItemClickListener(ListItemModel listItemModel);
    }

    /**
     * Builds a file under the attachment download folder from fileName and, if it exists, decodes
     * it at the rce_dimen_size_60 size for both sides and shows it. Returns true only when that
     * happens; a missing file or any exception returns false so the caller falls back to the
     * model's avatar.
     */
    private boolean loadAttachFromFile(String fileName, AsyncImageView portraitView) {
        boolean load = false;
        try {
            File localFile = new File(Utils.getAttachDownloadDir(this), fileName);

            if (localFile.exists()) {
                portraitView.setImageBitmap(FileUtils.decodeBitmapFromFile(localFile.getPath(), (int) getResources().getDimension(R.dimen.rce_dimen_size_60), (int) getResources().getDimension(R.dimen.rce_dimen_size_60)));
                load = true;
            }
        } catch (Exception e) {
            // The exception is only logged; load stays false, so the fallback avatar is used.
            e.printStackTrace();
        }
        return load;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pin_general_list);

        listView = (ListView) findViewById(R.id.rce_lv_pin_general_list);
        // The adapter starts with an empty list, so nothing shows until notifyDataSetChange
        // supplies rows.
        listAdapter = new PinGeneralListAdapter();
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // title, backView and optionView are null until this runs, so setTitleView and
        // setOptionVisibility must not be called before the action bar is created.
        View view = actionBar.setActionBar(R.layout.rce_activity_pin_general_list_title_bar);
        backView = (ImageView) view.findViewById(R.id.rce_iv_pin_receiver_list_back);
        title = (TextView) view.findViewById(R.id.rce_tv_pin_general_title);
        optionView = (TextView) view.findViewById(R.id.rce_tv_pin_receiver_list_add);
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOptionClickEvent();
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBackClickEvent();
            }
        });
    }

    /**
     * Empty hook: the back view neither finishes the activity nor does anything else unless this
     * is overridden.
     */
    public void setBackClickEvent() {
    }

    /**
     * Empty hook run when the option view in the title bar is tapped.
     */
    public void setOptionClickEvent() {
    }

    public void setOptionVisibility(int visibility) {
        optionView.setVisibility(visibility);
    }

    public void setTitleView(String titleStr) {
        title.setText(titleStr);
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The list must not be null, since getCount calls size on it. The adapter keeps this list
     * itself, not a copy.
     */
    public void notifyDataSetChange(List<ListItemModel> list) {
        listAdapter.setModelList(list);
        listAdapter.notifyDataSetChanged();
    }

    public boolean isShowDeleteView() {
        return isShowDeleteView;
    }

    /**
     * Only sets the flag; follow with notifyDataSetChange so visible rows show or hide their
     * delete icons.
     */
    public void setShowDeleteView(boolean showDeleteView) {
        isShowDeleteView = showDeleteView;
    }

    /**
     * Empty hook run with the row's model when that row's delete icon is tapped.
     */
    public void setDeleteOnClick(ListItemModel listItemModel) {
    }

    /**
     * Caches a row's child views; it is stored as the row view's tag so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        AsyncImageView portraitView;
        TextView nameTextView;
        TextView subtitleView;
        ImageView deleteView;
    }

    private class PinGeneralListAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount returns 0 before any data is set.
         */
        private List<ListItemModel> modelList = new ArrayList<>();

        public PinGeneralListAdapter() {
        }

        @Override
        public int getCount() {
            return modelList.size();
        }

        @Override
        public Object getItem(int position) {
            return modelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when rows are inserted or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Passing parent with false takes layout params from the ListView without
                // attaching the row; the ListView attaches it itself.
                convertView = LayoutInflater.from(PinGeneralListActivity.this).inflate(R.layout.rce_adapter_pin_general_list_item, parent, false);
                viewHolder.portraitView = (AsyncImageView) convertView.findViewById(R.id.rce_ad_item_pin_general_portrait);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.rce_tv_pin_general_title);
                viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.rce_tv_pin_general_subtitle);
                viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_pin_delete_receiver);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            bindView(position, viewHolder);
            return convertView;
        }

        public List<ListItemModel> getModelList() {
            return modelList;
        }

        public void setModelList(List<ListItemModel> modelList) {
            this.modelList = modelList;
        }

        /**
         * Fills one row from modelList[position]. Every view's state is set on both branches,
         * because a recycled row keeps whatever the previous model left.
         */
        private void bindView(int position, ViewHolder viewHolder) {
            final ListItemModel model = modelList.get(position);
            //绑定图片,如果文件已经存在,则直接加载,否则加载默认的图片
            if (FileUtils.isImageFile(model.getTitle())) {
                if (!loadAttachFromFile(model.getTitle(), viewHolder.portraitView)) {
                    viewHolder.portraitView.setAvatar(model.getPortraitUrl(), model.getDefaultIcon());
                }

            } else {
                viewHolder.portraitView.setAvatar(model.getPortraitUrl(), model.getDefaultIcon());
            }
            viewHolder.nameTextView.setText(model.getTitle());
            if (isShowDeleteView()) {
                viewHolder.deleteView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteView.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind so a recycled delete icon reports the model of
            // the row it now shows.
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDeleteOnClick(model);
                }
            });
            // A null or empty subtitle hides the view entirely.
            if (TextUtils.isEmpty(model.getSubtitle())) {
                viewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                viewHolder.subtitleView.setVisibility(View.VISIBLE);
                viewHolder.subtitleView.setText(model.getSubtitle());
            }
            // The ListView's single item-click listener is reset on every bind. It reads modelList
            // by the clicked position when the tap happens, not the model captured here.
            PinGeneralListActivity.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemClickListener != null) {
                        itemClickListener.onListItemClickListener(modelList.get(position));
                    }
                }
            });

        }
    }
}
