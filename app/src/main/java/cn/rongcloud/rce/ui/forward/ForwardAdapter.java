/*
 * Renders a mixed list of forward targets in a RecyclerView, built from ForwardItem subclasses:
 * dividers, tappable action rows and contact or conversation rows. getItemViewType maps each
 * item's class to a layout resource id. onCreateViewHolder inflates that same id and picks the
 * matching BaseViewHolder subclass, and onBindViewHolder passes the position to that holder's
 * bind. Holders read the adapter's items list directly, and contact rows also ask the owning
 * ForwardActivity whether multi-select mode is on. Click handling comes from the items themselves:
 * each row attaches the listener its item carries.
 */
package cn.rongcloud.rce.ui.forward;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ForwardAdapter extends RecyclerView.Adapter {

    /**
     * Base row model holding only the value string; the concrete subclass decides which layout and
     * holder the row gets.
     */
    public static class ForwardItem {
        String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Carries no data of its own; its class alone makes getItemViewType choose the divider layout,
     * whose holder binds nothing.
     */
    public static class DividerItem extends ForwardItem {

    }

    /**
     * Row showing a single line of text; the listener stored here is attached to the whole row
     * view on every bind, so a null listener leaves the row with no click handler.
     */
    public static class ActionItem extends ForwardItem {
        public ActionItem() {
        }

        public ActionItem(String text, View.OnClickListener clickListener) {
            this.text = text;
            this.clickListener = clickListener;
        }

        private String text;

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        private View.OnClickListener clickListener;
    }

    /**
     * Contact or conversation row; ContactViewHolder reads the portrait URL and placeholder, name,
     * group type, click listener and the selected flag.
     */
    public static class ContactItem extends ForwardItem {
        private String portraitUrl;
        private String name;
        private String subtitle;
        private String detail;
        private int portraitRes;
        private int memberCount;
        private View.OnClickListener clickListener;
        private Conversation.ConversationType conversationType;
        private GroupInfo.GroupType groupType;
        /**
         * Drives the multi-select checkbox image in ContactViewHolder; the separate checked flag
         * further down is not consulted there.
         */
        private boolean selected = false;

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        /**
         * conversationType must be non-null, since equals is called on it. This is the only place
         * portraitRes is set: GROUP gets the group placeholder and every other type the
         * single-person one, and until this runs portraitRes stays 0.
         */
        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
            portraitRes = conversationType.equals(Conversation.ConversationType.GROUP) ?
                    R.drawable.rce_ic_group_portrait : R.drawable.rce_default_portrait;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        private boolean checked;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPortraitRes() {
            return portraitRes;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public void setMemberCount(int memberCount) {
            this.memberCount = memberCount;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public boolean isSelected() {
            return selected;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getDetail() {
            return detail;
        }

        public boolean isChecked() {
            return checked;
        }
    }

    /**
     * Holder for divider rows; the layout is static, so bind has nothing to set.
     */
    public class DividerViewHolder extends BaseViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {
        }
    }

    public class ActionViewHolder extends BaseViewHolder {
        private View root;
        private View clickTarget;
        private TextView title;

        public ActionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            root = itemView;
            this.clickTarget = root;
        }

        @Override
        public void bind(int position) {
            // The cast holds because onCreateViewHolder builds this holder only for the action
            // layout, which getItemViewType returns only for ActionItem.
            ActionItem actionItem = (ActionItem) items.get(position);
            title.setText(actionItem.getText());
            // Set on every bind so a recycled view never keeps the previous item's listener.
            root.setOnClickListener(actionItem.getClickListener());
        }
    }

    public class ContactViewHolder extends BaseViewHolder {

        private AsyncImageView portrait;
        private ImageView checkBox;
        private TextView title;
        private View itemView;
        private TextView departIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);
            checkBox = (ImageView) itemView.findViewById(R.id.rce_checkbox);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            title = (TextView) itemView.findViewById(R.id.rce_title);
            departIcon = (TextView) itemView.findViewById(R.id.rce_depart_icon);
            // The shared contact layout's delete button stays hidden for good; the checkbox starts
            // hidden and bind shows it again only in multi-select mode.
            itemView.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            this.itemView = itemView;
        }

        @Override
        public void bind(int position) {
            ContactItem contactItem = (ContactItem) items.get(position);
            portrait.setAvatar(contactItem.getPortraitUrl(), contactItem.getPortraitRes());
            // An empty or null name clears the title explicitly, so a recycled row never shows the
            // previous contact's name.
            if (!TextUtils.isEmpty(contactItem.getName())) {
                title.setText(contactItem.getName());
            } else {
                title.setText("");
            }
            // DEPARTMENT and ALL groups get a text tag; any other group type, or none at all,
            // hides the tag.
            if (contactItem.getGroupType() != null) {
                if (contactItem.getGroupType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_department);
                } else if (contactItem.getGroupType().equals(GroupInfo.GroupType.ALL)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_all);
                } else {
                    departIcon.setVisibility(View.GONE);
                }
            } else {
                departIcon.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(contactItem.getClickListener());
            // The mode is read from the activity at bind time, so after it changes the rows have
            // to be rebound (for example with notifyDataSetChanged) before checkboxes appear or
            // disappear.
            if (activity.isMultiSelect()) {
                checkBox.setVisibility(View.VISIBLE);
                if (contactItem.isSelected()) {
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Common parent that lets onBindViewHolder dispatch through one cast; each subclass looks up
     * its own item in items by position.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(int position);
    }

    /**
     * Owning screen, queried for multi-select mode while binding contact rows.
     */
    private ForwardActivity activity;
    private List<ForwardItem> items;

    public ForwardAdapter(ForwardActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers can add or remove items in place and then notify the
     * adapter.
     */
    public List<ForwardItem> getItems() {
        return items;
    }

    /**
     * Swaps the list reference without notifying; the caller has to trigger the refresh. A null
     * list gives a count of zero.
     */
    public void setItems(List<ForwardItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
        // viewType directly. An item of any other class falls to the default type, which
        // onCreateViewHolder maps to no holder.
        ForwardItem item = items.get(position);
        if (item instanceof DividerItem) {
            return R.layout.rce_item_forward_message_divider;
        } else if (item instanceof ActionItem) {
            return R.layout.rce_item_forward_message_select;
        } else if (item instanceof ContactItem) {
            return R.layout.rce_check_contact_item;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(viewType, parent, false);
        BaseViewHolder viewHolder = null;
        if (viewType == R.layout.rce_item_forward_message_divider) {
            viewHolder = new DividerViewHolder(itemView);
        } else if (viewType == R.layout.rce_item_forward_message_select) {
            viewHolder = new ActionViewHolder(itemView);
        } else if (viewType == R.layout.rce_check_contact_item) {
            viewHolder = new ContactViewHolder(itemView);
        }
        return viewHolder;
    }
}
