/*
 * Shows a RecyclerView list of group rows for picking forward targets, each row bound from a
 * ForwardGroupModel in modelList. onCreateViewHolder inflates one row layout, and onBindViewHolder
 * passes the position to ForwardGroupViewHolder.update. update reads the model at that index and
 * fills the portrait, trimmed name, member count, group tag, click listener and check state. Group
 * portraits that do not exist yet are generated asynchronously through GroupTask and written back
 * into the model. setModelList replaces the list wholesale, and getModelList returns that same
 * instance so callers can change check flags and rebind.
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
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ForwardSelectGroupAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty so getItemCount returns 0 before setModelList is called; after that it holds
     * the caller's list by reference, not a copy.
     */
    private List<ForwardGroupModel> modelList = new ArrayList<>();

    public class ForwardGroupViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private AsyncImageView portraitImageView;
        private TextView nameTextView;
        private TextView detailTextView;
        private TextView imgGroupType;
        private View view;
        /**
         * Model last bound to this holder. The asynchronous portrait callback compares against it
         * because a recycled holder may have been rebound to another row before generation
         * finishes.
         */
        private ForwardGroupModel boundModel;

        public ForwardGroupViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox)itemView.findViewById(R.id.rce_checkbox);
            portraitImageView = (AsyncImageView)itemView.findViewById(R.id.rce_portrait);
            nameTextView = (TextView)itemView.findViewById(R.id.rce_title);
            detailTextView = (TextView)itemView.findViewById(R.id.rce_detail);
            imgGroupType = (TextView) itemView.findViewById(R.id.my_group_type);
            View deleteView = itemView.findViewById(R.id.rce_delete);
            // The delete control is never used in this list, and the checkbox starts hidden;
            // update shows the checkbox again only for models in multi-select mode.
            deleteView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            view = itemView;
        }

        public void update(int position) {
            final ForwardGroupModel model = modelList.get(position);
            boundModel = model;
            if (!GroupTask.getInstance().isGroupPortraitExist(model.getPortraitUri())) {   //如果群头像还未生成
                GroupTask.getInstance().generateAndRefreshGroupPortrait(model.getId(), new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri result) {
                        if (boundModel == model) {
                            portraitImageView.setAvatar(result);
                        }
                        // The URI is stored on the model even if this holder now shows another
                        // row, so a later bind of the same model checks this generated URI.
                        model.setPortraitUri(result.toString());
                    }
                });
            } else {
                portraitImageView.setAvatar(model.getPortraitUri(), model.getDefaultIcon());
            }

            // 去掉名字中 "(" 及其后面的部分
            if(model.getName().contains("(")){
              // Keeps only the text before the first '(': for example "Sales (12)" becomes "Sales
              // " with the trailing space kept. getName must be non-null here, since contains is
              // called on it.
              nameTextView.setText(model.getName().substring(0, model.getName().indexOf("(")));
            }else {
                nameTextView.setText(model.getName());
            }

            // The member count is formatted into the rce_member_count resource string; memberCnt
            // stays 0 unless setMemberCnt was called.
            String str = String.format(itemView.getContext().getString(R.string.rce_member_count), model.getMemberCnt());
            detailTextView.setText(str);
            // A null group type falls to the last branch and hides the tag; every constructor
            // leaves it null unless setGroupType is called.
            if (model.getGroupType() == GroupInfo.GroupType.DEPARTMENT) {
                imgGroupType.setVisibility(View.VISIBLE);
                imgGroupType.setText(R.string.rce_group_tag_department);
            } else if (model.getGroupType() == GroupInfo.GroupType.ALL) {
                imgGroupType.setVisibility(View.VISIBLE);
                imgGroupType.setText(R.string.rce_group_tag_all);
            } else {
                imgGroupType.setVisibility(View.GONE);
            }
            // A null listener clears any listener left over from an earlier binding of this
            // recycled view.
            view.setOnClickListener(model.getListener());

            if (model.isMulti) {
                checkBox.setVisibility(View.VISIBLE);
                if (model.isChecked()) {
                    // The check state is shown by swapping the checkbox background drawable, not
                    // by calling setChecked.
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_none);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates ForwardGroupViewHolder, so this type check always
        // passes.
        if (holder instanceof ForwardGroupViewHolder) {
            ForwardSelectGroupAdapter.ForwardGroupViewHolder h = (ForwardSelectGroupAdapter.ForwardGroupViewHolder) holder;
            h.update(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches row views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_image_list_item, parent, false);
        ForwardSelectGroupAdapter.ForwardGroupViewHolder holder = new ForwardSelectGroupAdapter.ForwardGroupViewHolder(view);
        return holder;
    }

    public void setModelList(List<ForwardGroupModel> modelList) {
        this.modelList = modelList;
        // Full refresh only. After editing models in the list returned by getModelList, callers
        // must send their own change notifications.
        notifyDataSetChanged();
    }

    public List<ForwardGroupModel> getModelList() {
        return modelList;
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Plain holder for one row. isMulti and isChecked both start false, so a row shows no checkbox
     * until setMulti(true) is called.
     */
    public static class ForwardGroupModel {
        private String id;
        private String name;
        private String portraitUri;
        private int defaultIcon;
        private Conversation.ConversationType conversationType;
        private GroupInfo.GroupType groupType;
        private int memberCnt;
        private boolean isMulti = false;
        private boolean isChecked = false;

        private View.OnClickListener listener;

        public ForwardGroupModel() {}

        public ForwardGroupModel(String id, String name, String portraitUri) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
        }

        /**
         * Sets neither group type nor member count, so the row shows no tag and a count of 0
         * unless those are set separately.
         */
        public ForwardGroupModel(String id, String name, String portraitUri, int defaultIcon, Conversation.ConversationType type, View.OnClickListener listener) {
            this.id = id;
            this.name = name;
            this.portraitUri = portraitUri;
            this.defaultIcon = defaultIcon;
            this.conversationType = type;
            this.listener = listener;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public int getDefaultIcon() {
            return defaultIcon;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public String getId() {
            return id;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public int getMemberCnt() {
            return memberCnt;
        }

        public String getName() {
            return name;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public boolean isMulti() {
            return isMulti;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public void setDefaultIcon(int defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public void setMemberCnt(int memberCnt) {
            this.memberCnt = memberCnt;
        }

        public void setMulti(boolean multi) {
            isMulti = multi;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPortraitUri(String portraitUri) {
            this.portraitUri = portraitUri;
        }

    }
}
