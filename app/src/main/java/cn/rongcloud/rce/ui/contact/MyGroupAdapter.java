/*
 * Lists the user's groups for MyGroupActivity. setItemModelList swaps in a list of ItemModel rows,
 * getItemViewType reads each row's type, and onCreateViewHolder builds a GroupItemHolder for
 * GroupItemModel rows. Each bind fills in the name, member count and portrait, then asks GroupTask
 * for the group info to decide whether the row is a custom group. A tap opens the group
 * conversation and finishes the activity, and a long press on a custom group offers removal
 * through deleteFavGroup. Async callbacks compare the holder's boundModel with the model they were
 * started for, so results that arrive after a view is recycled are dropped.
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

class MyGroupAdapter extends RecyclerView.Adapter<MyGroupAdapter.ItemHolder> {

    private final MyGroupActivity activity;
    /**
     * Shared by every holder: holders read rows from it by position and the delete callback
     * removes from it. setItemModelList stores the caller's list reference in its place.
     */
    private ArrayList<ItemModel> itemModelList = new ArrayList<>();

    public MyGroupAdapter(MyGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return itemModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType that RecyclerView later passes to
        // onCreateViewHolder.
        return itemModelList.get(position).getType();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.update(position);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemHolder holder = null;
        // Only the group type gets a holder here. The layout is inflated with attachToRoot false
        // because RecyclerView attaches the view itself.
        switch (viewType) {
            case ItemModel.GroupItemModel.TYPE:
                View view = inflater.inflate(R.layout.rce_image_list_item, parent, false);
                holder = new GroupItemHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Replaces the whole list and redraws every row, so every holder is rebound to its new
     * position and model.
     */
    void setItemModelList(ArrayList<ItemModel> itemModelList) {
        this.itemModelList = itemModelList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the shared views of rce_image_list_item once per holder, so subclasses only toggle
     * visibility and fill values in update.
     */
    abstract class ItemHolder extends RecyclerView.ViewHolder {
        protected View mainView;
        protected CheckBox checkBox;
        protected AsyncImageView portrait;
        protected TextView name;
        protected TextView detail;
        protected ImageView imgBtn;
        protected View divider;
        protected TextView groupTypeImg;

        ItemHolder(View mainView) {
            super(mainView);
            this.mainView = mainView;
            checkBox = (CheckBox) mainView.findViewById(R.id.rce_checkbox);
            portrait = (AsyncImageView) mainView.findViewById(R.id.rce_portrait);
            name = (TextView) mainView.findViewById(R.id.rce_title);
            detail = (TextView) mainView.findViewById(R.id.rce_detail);
            imgBtn = (ImageView) mainView.findViewById(R.id.rce_delete);
            divider = mainView.findViewById(R.id.rce_divider);
            groupTypeImg = (TextView) mainView.findViewById(R.id.my_group_type);
        }

        abstract void update(int position);
    }

    private class GroupItemHolder extends ItemHolder {
        /**
         * customGroup is set by the getGroupInfo callback and read by the long-press listener.
         * boundModel records which model the holder currently shows, so callbacks for an earlier
         * bind can ignore themselves.
         */
        private boolean customGroup;
        private ItemModel.GroupItemModel boundModel;

        GroupItemHolder(View view) {
            super(view);
            // Hidden once per holder. update turns detail back on to show the member count.
            checkBox.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            imgBtn.setVisibility(View.GONE);
        }

        private void setDividerLayout(int position) {
            // Hides this row's divider when the next row is a DivideItemModel; INVISIBLE keeps the
            // divider's space. Example: in a list of size 3 with a divider at index 1, position 0
            // gets INVISIBLE. At position 2, 3 < 3 fails and the divider stays VISIBLE.
            if (position + 1 < itemModelList.size() && itemModelList.get(position + 1) instanceof ItemModel.DivideItemModel) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void update(final int position) {
            final ItemModel.GroupItemModel model = (ItemModel.GroupItemModel) itemModelList.get(position);
            // Set before any async call so the callbacks below can tell whether this holder has
            // since been rebound to another row.
            boundModel = model;
            name.setText(model.name);
            // Uses the existing portrait when GroupTask has one. Otherwise it asks GroupTask to
            // generate one and applies the returned Uri only if the holder still shows this model.
            if (GroupTask.getInstance().isGroupPortraitExist(model.portraitUrl)) {
                portrait.setAvatar(model.portraitUrl, R.drawable.rce_ic_group_portrait);
            } else {
                GroupTask.getInstance().generateAndRefreshGroupPortrait(model.id, new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri uri) {
                        if (boundModel != model) {
                            return;
                        }
                        portrait.setAvatar(uri);
                    }
                });
            }

            // rce_member_count is used as a format string filled with memberCount.
            detail.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), model.memberCount));
            detail.setVisibility(View.VISIBLE);
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    IMTask.IMKitApi.startConversation(activity, Conversation.ConversationType.GROUP, model.id, model.name);
                    activity.finish();


                }
            });
            // Always consumes the long press by returning true. It shows the remove option only
            // when the last getGroupInfo answer for this holder marked the group custom.
            mainView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (customGroup) {
                        String[] options = {v.getContext().getResources().getString(R.string.rce_options_remove_from_contacts_list)};
                        OptionsPopupDialog.newInstance(v.getContext(), options).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            @Override
                            public void onOptionsItemClicked(int which) {
                                GroupTask.getInstance().deleteFavGroup(model.id, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        // Removes the bound model wherever it now sits.
                                        // notifyDataSetChanged then rebinds every row, so later
                                        // positions are recomputed.
                                        if (itemModelList.remove(model)) {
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
            // A null group is treated as custom and shows no tag. DEPARTMENT and ALL get their own
            // tag text.
            GroupTask.getInstance().getGroupInfo(model.id, new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupInfo group) {
                    if (boundModel != model) {
                        return;
                    }
                    if (group == null || group.getType().equals(GroupInfo.GroupType.CUSTOM)) {
                        customGroup = true;
                        groupTypeImg.setVisibility(View.GONE);
                    } else {
                        customGroup = false;
                        groupTypeImg.setVisibility(View.VISIBLE);
                        if (group.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                            groupTypeImg.setText(R.string.rce_group_tag_department);
                        } else if (group.getType().equals(GroupInfo.GroupType.ALL)) {
                            groupTypeImg.setText(R.string.rce_group_tag_all);
                        }
                    }
                }
            });
            // The divider depends on the following row, so it is recomputed on each bind.
            setDividerLayout(position);
        }
    }
}
