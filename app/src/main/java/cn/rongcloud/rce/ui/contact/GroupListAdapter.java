/*
 * Shows the user's favourite groups as a RecyclerView list built from ContactItem entries that
 * MyGroupActivity supplies through setGroups, with getItemViewType reading each entry's item type
 * to pick the holder. Binding a row fills the name, portrait and member count at once. It then
 * starts asynchronous GroupTask lookups whose UI-thread callbacks update the row only if the
 * holder still shows the same item. A tap opens the group conversation and finishes the activity.
 * A long press offers removal from the favourites, and that menu appears only after group info
 * reports a custom group.
 */
package cn.rongcloud.rce.ui.contact;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

class GroupListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so getItemCount returns 0 before setGroups. setGroups replaces it by reference,
     * so an entry removed by a row's delete callback also leaves the caller's list.
     */
    private ArrayList<ContactItem> groups = new ArrayList<>();
    /**
     * Serves as the Context for starting a conversation, and is finished right after, so a tap
     * leaves the group list.
     */
    private final MyGroupActivity activity;

    public GroupListAdapter(MyGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only builds GroupBaseViewHolder subclasses.
        bindViewHolder((GroupBaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Inflates rce_image_list_item without attaching it, so its XML layout params apply. FAV_GROUP
     * is the only view type given a holder here.
     */
    public GroupBaseViewHolder createHolder(ViewGroup parent, int viewType) {
        GroupBaseViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // group entry
            case ContactItem.FAV_GROUP:
                viewHolder = new GroupViewHolder(inflater.inflate(R.layout.rce_image_list_item, parent, false));
                break;
        }
        return viewHolder;
    }

    public void bindViewHolder(GroupBaseViewHolder viewHolder, final int position) {
        viewHolder.bind(position);
    }

    /**
     * Keeps the given list by reference and redraws every row.
     */
    void setGroups(ArrayList<ContactItem> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return groups.get(position).getItemType();
    }

    /**
     * Looks up the shared row widgets by id once per holder, so bind only sets their content.
     * Subclasses decide which of the widgets are shown.
     */
    abstract class GroupBaseViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected CheckBox checkBox;
        protected AsyncImageView portraitView;
        protected TextView titleView;
        protected TextView detailView;
        protected ImageView deleteView;
        protected View dividerView;
        protected TextView groupTypeView;

        GroupBaseViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            detailView = (TextView) itemView.findViewById(R.id.rce_detail);
            deleteView = (ImageView) itemView.findViewById(R.id.rce_delete);
            dividerView = itemView.findViewById(R.id.rce_divider);
            groupTypeView = (TextView) itemView.findViewById(R.id.my_group_type);
        }

        abstract void bind(int position);
    }

    /**
     * Row for one favourite group. boundItem lets the async callbacks detect that the holder has
     * since been rebound to another entry.
     */
    private class GroupViewHolder extends GroupBaseViewHolder {
        /**
         * Reset to false on each bind and set when this row's getGroupInfo callback arrives.
         */
        private boolean removable;
        /**
         * Entry currently shown. Callbacks compare it by identity with the item they were started
         * for and drop their result on a mismatch.
         */
        private ContactItem.FavGroupItem boundItem;

        GroupViewHolder(View itemView) {
            super(itemView);
            // This row never uses the checkbox or the delete icon. The detail line is hidden here,
            // but bind shows it again once it holds the member count.
            checkBox.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }

        /**
         * Hides the divider (INVISIBLE, keeping its space) when the next entry is a DividerItem,
         * since that separator already follows. For example, with 5 entries, row 2 hides its line
         * if entry 3 is a DividerItem, while the last row (4 + 1 == 5) always shows it.
         */
        private void updateDividerVisibility(int position) {
            if (position + 1 < groups.size() && groups.get(position + 1) instanceof ContactItem.DividerItem) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void bind(final int position) {
            final ContactItem.FavGroupItem item = (ContactItem.FavGroupItem) groups.get(position);
            boundItem = item;
            // Cleared on every bind, so a recycled holder cannot offer removal for its new group
            // until that group's info arrives.
            removable = false;
            // The tag stays hidden until getGroupInfo reports a non-custom type.
            groupTypeView.setVisibility(View.GONE);
            titleView.setText(item.name);
            // An existing portrait is loaded with the default group icon as fallback. Otherwise
            // the default is shown now and a portrait is generated; the callback's Object result
            // is cast to a Uri.
            if (GroupTask.getInstance().isGroupPortraitExist(item.portraitUrl)) {
                portraitView.setAvatar(item.portraitUrl, R.drawable.rce_ic_group_portrait);
            } else {
                portraitView.setImageResource(R.drawable.rce_ic_group_portrait);
                GroupTask.getInstance().generateAndRefreshGroupPortrait(item.id, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        // Skips the update if the holder was rebound while the portrait was being
                        // generated.
                        if (boundItem == item) {
                            updatePortrait((Uri) result);
                        }
                    }

                    public void updatePortrait(Uri uri) {
                        portraitView.setAvatar(uri);
                    }
                });
            }
            // Fills the rce_member_count format with the member count.
            detailView.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), item.count));
            detailView.setVisibility(View.VISIBLE);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the group conversation, then finishes MyGroupActivity.
                    IMTask.IMKitApi.startConversation(
                            activity, Conversation.ConversationType.GROUP, item.id, item.name);
                    activity.finish();
                }
            });
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Until removable is set, the long press shows nothing, yet returning true
                    // still consumes it so no click follows.
                    if (removable) {
                        OptionsPopupDialog.newInstance(v.getContext(), new String[] {
                                v.getContext().getResources().getString(R.string.rce_options_remove_from_contacts_list)
                        }).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            @Override
                            public void onOptionsItemClicked(int which) {
                                // The row is dropped locally only after the server reports
                                // success. remove returns false if the item is already gone, and
                                // that skips the redraw.
                                GroupTask.getInstance().deleteFavGroup(item.id, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        if (groups.remove(item)) {
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }).show();
                    }
                    return true;
                }
            });
            // Group info decides the type tag and whether removal is allowed, and it is fetched
            // again on every bind.
            GroupTask.getInstance().getGroupInfo(item.id, new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupInfo result) {
                    if (boundItem == item) {
                        applyGroupInfo(result);
                    }
                }

                public void applyGroupInfo(GroupInfo info) {

                    // Null info or a CUSTOM group counts as removable with no tag. Any other type
                    // shows the tag and blocks removal, and DEPARTMENT or ALL choose the label
                    // text.
                    if (info != null && !info.getType().equals(GroupInfo.GroupType.CUSTOM)) {
                        removable = false;
                        groupTypeView.setVisibility(View.VISIBLE);
                        if (info.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                            groupTypeView.setText(R.string.rce_group_tag_department);
                        } else if (info.getType().equals(GroupInfo.GroupType.ALL)) {
                            groupTypeView.setText(R.string.rce_group_tag_all);
                        }
                    } else {
                        removable = true;
                        groupTypeView.setVisibility(View.GONE);
                    }
                }
            });
            updateDividerVisibility(position);
        }
    }
}
