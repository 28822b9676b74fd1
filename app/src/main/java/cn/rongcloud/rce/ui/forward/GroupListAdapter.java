/*
 * Shows a list of groups, each with a portrait, a trimmed name, a member count, a tag for
 * DEPARTMENT and ALL groups, and an optional checkbox. Each GroupItem carries its own click
 * listener and its selectable and checked flags, which GroupViewHolder applies on bind. When
 * GroupTask reports that an item's portrait does not exist, bind shows what it has and asks
 * GroupTask to generate one for the group id. The result is written back into the item so that
 * later binds use it. setItems swaps the whole list and refreshes.
 */
package cn.rongcloud.rce.ui.forward;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {

    public static class GroupItem {
        private String portraitUrl;
        private String name;
        private String groupId;
        private int defaultPortrait;
        private GroupInfo.GroupType groupType;
        private int memberCount;
        private View.OnClickListener clickListener;
        /**
         * The checkbox appears only when selectable is true; checked then picks the filled or the
         * empty image.
         */
        private boolean selectable = false;
        private boolean checked = false;

        public int getDefaultPortrait() {
            return defaultPortrait;
        }

        public void setDefaultPortrait(int defaultPortrait) {
            this.defaultPortrait = defaultPortrait;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public void setMemberCount(int memberCount) {
            this.memberCount = memberCount;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getName() {
            return name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView memberCount;
        private TextView groupTag;
        private AsyncImageView portrait;
        private CheckBox checkBox;
        private View itemView;
        /**
         * Remembers which item this holder last bound, so a late portrait callback can tell
         * whether the row still shows that item.
         */
        private GroupItem boundItem;

        public GroupViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.rce_checkbox);
            portrait = (AsyncImageView) view.findViewById(R.id.rce_portrait);
            name = (TextView) view.findViewById(R.id.rce_title);
            memberCount = (TextView) view.findViewById(R.id.rce_detail);
            groupTag = (TextView) view.findViewById(R.id.my_group_type);
            view.findViewById(R.id.rce_delete).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            itemView = view;
        }

        public void bind(int position) {
            final GroupItem item = items.get(position);
            boundItem = item;
            // A missing generated portrait shows the current URL with its placeholder first and
            // then asks GroupTask to build one for this group id.
            if (!GroupTask.getInstance().isGroupPortraitExist(item.getPortraitUrl())) {
                portrait.setAvatar(item.getPortraitUrl(), item.getDefaultPortrait());
                GroupTask.getInstance().generateAndRefreshGroupPortrait(item.getGroupId(), new SimpleResultCallback() {
                    public void onPortraitReady(Uri portraitUri) {
                        // The holder may be recycled for another group before generation finishes,
                        // so the image is updated only if it still shows this item; the Uri is
                        // cached on the item either way.
                        if (boundItem == item) {
                            portrait.setAvatar(portraitUri);
                        }
                        item.setPortraitUrl(portraitUri.toString());
                    }

                    @Override
                    public void onSuccessOnUiThread(Object object) {
                        // The success result is cast to Uri and handed to onPortraitReady.
                        onPortraitReady((Uri) object);
                    }
                });
            } else {
                portrait.setAvatar(item.getPortraitUrl(),item.getDefaultPortrait());
            }
            // Cuts the name at the first "(": for example, "Design (12)" becomes "Design " with
            // its trailing space kept. The name must be non-null.
            if (item.getName().contains("(")) {
                name.setText(item.getName().substring(0, item.getName().indexOf("(")));
            } else {
                name.setText(item.getName());
            }
            // Fills the rce_member_count format string with the item's count.
            memberCount.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), item.getMemberCount()));
            if (item.getGroupType() == GroupInfo.GroupType.DEPARTMENT) {
                groupTag.setVisibility(View.VISIBLE);
                groupTag.setText(R.string.rce_group_tag_department);
            } else if (item.getGroupType() == GroupInfo.GroupType.ALL) {
                groupTag.setVisibility(View.VISIBLE);
                groupTag.setText(R.string.rce_group_tag_all);
            } else {
                groupTag.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(item.getClickListener());
            // The state is shown through the checkbox's background image, read from the selectable
            // field directly.
            if (item.selectable) {
                checkBox.setVisibility(View.VISIBLE);
                if (item.isChecked()) {
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    private List<GroupItem> items;

    public GroupListAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Replaces the list and refreshes every row.
     */
    public void setItems(List<GroupItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder)
            ((GroupViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Every row uses the same shared list-item layout, whose delete button the holder
        // constructor hides.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_image_list_item, parent, false);
        return new GroupViewHolder(itemView);
    }
}
