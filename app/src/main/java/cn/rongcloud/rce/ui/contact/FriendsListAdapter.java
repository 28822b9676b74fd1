/*
 * Shows staff members in a RecyclerView, each row with a display name and portrait, and passes row
 * taps to a listener. init must run first, because it sets the context used to inflate rows and
 * creates the list that getItemCount, setData and update read. setData replaces the whole list,
 * while update patches one row in place.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

class FriendsListAdapter extends RecyclerView.Adapter {
    private List<StaffInfo> friends;
    private Context context;
    private onItemClickListener onItemClickListener;

    @Override
    public int getItemCount() {
        // Throws if init has not run yet, since friends is only created there.
        return friends.size();
    }

    public void init(Context context) {
        this.context = context;
        this.friends = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
        friendViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_ attributes on the row's root are not applied
        // against the RecyclerView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.rce_image_list_item, null);
        FriendViewHolder holder = new FriendViewHolder(rootView);
        return holder;
    }

    public void setData(List<StaffInfo> staffInfoList) {
        // Copies into the adapter's own list, so later changes to the caller's list do not reach
        // the adapter.
        friends.clear();
        friends.addAll(staffInfoList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void update(int position, StaffInfo staffInfo) {
        // -1 means no row to update and is ignored; any other out-of-range position makes get
        // throw.
        if (position == -1) {
            return;
        }
        StaffInfo oldStaffInfo = friends.get(position);
        // Copies name, alias and portrait only when the user IDs match. For example, if position 3
        // holds user A but staffInfo is user B, nothing changes and no redraw is requested.
        if (oldStaffInfo.getUserId().equals(staffInfo.getUserId())) {
            oldStaffInfo.setName(staffInfo.getName());
            oldStaffInfo.setAlias(staffInfo.getAlias());
            oldStaffInfo.setPortraitUrl(staffInfo.getPortraitUrl());
            notifyItemChanged(position);
        }
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private CheckBox checkBox;
        private ImageView imgDelete;
        private TextView tvDetail;
        private AsyncImageView imgPortrait;


        FriendViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.rce_title);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            imgDelete = (ImageView) itemView.findViewById(R.id.rce_delete);
            tvDetail = (TextView) itemView.findViewById(R.id.rce_detail);
            imgPortrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            // The shared row layout also has detail, delete and checkbox views; hiding them leaves
            // only the name and portrait.
            tvDetail.setVisibility(View.GONE);
            imgDelete.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        void bind(final int position) {
            final StaffInfo friendInfo = friends.get(position);
            // A non-empty alias is shown in place of the real name.
            if (!TextUtils.isEmpty(friendInfo.getAlias())) {
                tvName.setText(friendInfo.getAlias());
            } else {
                tvName.setText(friendInfo.getName());
            }
            String portrait = friendInfo.getPortraitUrl();
            if (TextUtils.isEmpty(portrait)) {
                // With no portrait URL, a default avatar string generated from the name and user
                // ID is parsed as the URI instead.
                portrait = DefaultPortraitGenerate.
                    generateDefaultAvatar(friendInfo.getName(), friendInfo.getUserId());
            }
            imgPortrait.setAvatar(Uri.parse(portrait));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time. The listener is called without a
                    // null check, so it must be set before any row is tapped.
                    onItemClickListener.onFriendItemClick(position, friendInfo);
                }
            });
        }
    }

    public interface onItemClickListener {
        void onFriendItemClick(int position, StaffInfo friendInfo);
    }
}
