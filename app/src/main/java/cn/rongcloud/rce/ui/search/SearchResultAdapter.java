/*
 * List adapter for search results that inflates one shared row layout. Per-type binding and click
 * handling are left to subclasses through bindItem and createItemClickListener, which do nothing
 * here. setItems swaps in the list and count and refreshes the view; a limited adapter shows at
 * most three rows. getView reuses rows through a ViewHolder stored as the row tag, restores full
 * opacity before binding, then attaches the subclass's click listener. The avatar helpers choose a
 * group portrait, a stored URL or a generated default.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.OnContactSelectedListener;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    protected List<? extends SearchItem> items = new ArrayList<>();

    private boolean multiSelect;
    private ArrayList<String> selectedIds = new ArrayList<>();
    protected OnContactSelectedListener contactPicker;
    private String keyword;
    protected int totalCount;
    private Conversation.ConversationType conversationType;

    protected Context context;
    private boolean limited;

    /**
     * Measures the view with no width or height limit, so the result is the natural width of its
     * content, not bounded by any parent.
     */
    public int measureTextWidth(TextView textView) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An UNSPECIFIED spec with size 0 serves for both dimensions, so one spec is reused.
        int heightMeasureSpec = widthMeasureSpec;
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        int textWidth = textView.getMeasuredWidth();
        return textWidth;
    }

    public static final class ViewHolder {
        public ImageView checkBox;
        public AsyncImageView portrait;
        public TextView title;
        public TextView time;
        public TextView phone;
        public TextView type;
        public TextView groupNumber;
        public TextView detail;
        public LinearLayout titleLayout;
        public ImageView delete;
        public ImageView rightIcon;

        protected ViewHolder() {
        }
    }

    /**
     * Returns null here, which removes any earlier listener from a reused row; subclasses return
     * the listener for the row.
     */
    protected View.OnClickListener createItemClickListener(View view, final int position) {
        return null;
    }

    /**
     * Reads the selection from SelectContactActivity's static accessor, not from this adapter's
     * selectedIds.
     */
    public LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        return SelectContactActivity.getSelectedContacts();
    }

    public void setContactPicker(OnContactSelectedListener contactPicker) {
        this.contactPicker = contactPicker;
    }

    /**
     * Clears the portrait tag first, so a recycled view no longer matches a pending group-portrait
     * callback. Group items and group conversations load a group portrait, other conversations and
     * messages load a default avatar, and any other item type gets nothing loaded here.
     */
    protected void loadItemAvatar(SearchItem item, AsyncImageView imageView) {
        imageView.setTag(R.id.rce_portrait, null);
        if (item instanceof SearchItem.GroupItem) {
            loadGroupPortrait(item.id, item.portraitUrl, imageView);
        } else if (item instanceof SearchItem.ConversationItem) {
            SearchItem.ConversationItem conversationItem = (SearchItem.ConversationItem) item;
            if (conversationItem.conversationType == Conversation.ConversationType.GROUP.getValue()) {
                loadGroupPortrait(conversationItem.id, conversationItem.portraitUrl, imageView);
            } else {
                loadDefaultAvatar(conversationItem, imageView);
            }
        } else if (item instanceof SearchItem.MessageItem) {
            loadDefaultAvatar((SearchItem.MessageItem) item, imageView);
        }
    }

    /**
     * With no existing portrait for this URL, one is generated and set in a callback on the UI
     * thread, if the view still shows this group.
     */
    private void loadGroupPortrait(final String groupId, String portraitUrl, final AsyncImageView imageView) {
        // The tag is set before the request. A row rebound to another item resets or replaces the
        // tag, so the later callback then skips this view.
        imageView.setTag(R.id.rce_portrait, groupId);
        if (!GroupTask.getInstance().isGroupPortraitExist(portraitUrl)) {
            GroupTask.getInstance().generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object portraitUri) {
                    onPortraitGenerated((Uri) portraitUri);
                }

                private void onPortraitGenerated(Uri portraitUri) {
                    if (groupId.equals(imageView.getTag(R.id.rce_portrait))) {
                        imageView.setAvatar(portraitUri);
                    }
                }
            });
        } else {
            // An existing portrait is shown straight from its URL string.
            imageView.setAvatar(Uri.parse(portraitUrl));
        }
    }

    /**
     * When the item has no portrait URL, builds one from the name and id, using avatarName for
     * messages. It writes the URL back into the item, so later binds of the same item reuse it.
     */
    private void loadDefaultAvatar(SearchItem item, AsyncImageView imageView) {
        String url;
        if (TextUtils.isEmpty(item.portraitUrl)) {
            if (item instanceof SearchItem.MessageItem) {
                item.portraitUrl = url = DefaultPortraitGenerate.generateDefaultAvatar(((SearchItem.MessageItem) item).avatarName, item.id);
            } else {
                item.portraitUrl = url = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
        } else {
            url = item.portraitUrl;
        }
        imageView.setAvatar(Uri.parse(url));
    }

    protected void bindItem(ViewHolder holder, int position) {

    }

    /**
     * Restores full opacity on the portrait, title and detail and then binds, so a reused row
     * never keeps an alpha set for an earlier item. Before API 16 only setAlpha(int) is available;
     * from 16 on setImageAlpha is used.
     */
    private void resetItemAlpha(ViewHolder holder, int position) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.portrait.setAlpha(255);
        } else {
            holder.portrait.setImageAlpha(255);
        }

        holder.title.setAlpha(1.0f);
        holder.detail.setAlpha(1.0f);
        bindItem(holder, position);
    }

    /**
     * Not limited by default.
     */
    public SearchResultAdapter(Context context) {
        this(context, false);
    }

    /**
     * When isLimited is true, getCount shows at most three rows.
     */
    public SearchResultAdapter(Context context, boolean isLimited) {
        super();
        this.context = context;
        this.limited = isLimited;
        inflater = LayoutInflater.from(context);
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Keeps the caller's list instance, so later changes by either side are shared.
     */
    public void setSelectedIds(ArrayList<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * totalCount is stored as given and is not checked against items.size().
     */
    public void setItems(List<? extends SearchItem> items, int totalCount) {
        this.items = items;
        this.totalCount = totalCount;
        notifyDataSetChanged();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    protected int getScreenWidth() {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.widthPixels;     // 屏幕宽度
    }

    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getKeyword() {
        return keyword;
    }

    public Conversation.ConversationType getConversationType2() {
        return conversationType;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public int getCount() {
        // For example, 5 items give 5 rows, or 3 when limited; 2 items give 2 rows either way.
        return limited ? Math.min(items.size(), 3) : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes the full list, not the limited count.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids do not stay with an item across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rce_search_list_item, null);
            holder = new ViewHolder();
            holder.checkBox = (ImageView) convertView.findViewById(R.id.rce_checkbox);
            holder.portrait = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
            holder.title = (TextView) convertView.findViewById(R.id.rce_title);
            holder.type = (TextView) convertView.findViewById(R.id.iv_group_type);
            holder.groupNumber = (TextView) convertView.findViewById(R.id.rce_group_number);
            holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.linear_title);
            holder.time = (TextView) convertView.findViewById(R.id.rce_time);
            holder.phone = (TextView) convertView.findViewById(R.id.rce_phone);
            holder.detail = (TextView) convertView.findViewById(R.id.rce_detail);
            holder.delete = (ImageView) convertView.findViewById(R.id.rce_delete);
            holder.rightIcon = (ImageView) convertView.findViewById(R.id.iv_right_icon);
            // The checkbox takes no clicks or focus, so taps reach the row's own listener.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        resetItemAlpha(holder, position);

        convertView.setOnClickListener(createItemClickListener(convertView, position));

        return convertView;
    }
}
