/*
 * Shows a list of StaffInfo records in a RecyclerView, with each row displaying the alias, or else
 * the name, and a portrait, and it passes row taps to an OnStaffClickListener. setContext must be
 * called first, because it supplies the inflater context and also creates the backing list that
 * setStaffList, updateStaff and getItemCount use. setStaffList replaces the whole list and redraws
 * every row, while updateStaff patches one stored record in place and redraws only that row. The
 * holder hides the checkbox, delete icon and detail text, so a row offers nothing beyond the tap.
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

class StaffAdapter extends RecyclerView.Adapter {

    /**
     * Null until setContext creates it.
     */
    private List<StaffInfo> staffs;
    private Context context;

    private OnStaffClickListener listener;

    public void updateStaff(int position, StaffInfo staffInfo) {

        // -1 means no row and is ignored; any other position outside 0 to size-1 throws from
        // List.get.
        if (position == -1) {
            return;
        }

        StaffInfo staffInfo1 = staffs.get(position);


        // Copies the values only when the user ids match, so a stale position pointing at a
        // different staff member leaves the list alone; the stored object is changed in place.
        if (staffInfo1.getUserId().equals(staffInfo.getUserId())) {
            staffInfo1.setName(staffInfo.getName());
            staffInfo1.setAlias(staffInfo.getAlias());
            staffInfo1.setPortraitUrl(staffInfo.getPortraitUrl());


            notifyItemChanged(position);
        }
    }

    public void setContext(Context context) {
        this.context = context;
        // Calling setContext again discards any list already set, without notifying the
        // RecyclerView.
        staffs = new ArrayList<>();
    }

    public void setOnStaffClickListener(OnStaffClickListener listener) {
        this.listener = listener;
    }

    public void setStaffList(List<StaffInfo> list) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not seen; a null argument throws.
        staffs.clear();
        staffs.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return staffs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        StaffViewHolder holder = (StaffViewHolder) viewHolder;
        holder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout params on the root of the row layout are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_image_list_item, null);
        return new StaffViewHolder(view);
    }

    private class StaffViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private CheckBox checkBox;
        private ImageView deleteIcon;
        private AsyncImageView portrait;

        private TextView detail;

        StaffViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.rce_title);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            deleteIcon = (ImageView) itemView.findViewById(R.id.rce_delete);

            detail = (TextView) itemView.findViewById(R.id.rce_detail);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);

            // These views are hidden once here, and bind never shows them, so recycled holders
            // stay consistent.
            detail.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        void bind(int position){
            final StaffInfo staff = staffs.get(position);


            // A null or empty alias falls back to the name.
            if (!TextUtils.isEmpty(staff.getAlias())) {
                title.setText(staff.getAlias());
            } else {
                title.setText(staff.getName());
            }
            String url = staff.getPortraitUrl();
            // With no portrait URL, a default avatar is generated from the name and user id, and
            // that value is what Uri.parse receives.
            if (TextUtils.isEmpty(url)) {
                url = DefaultPortraitGenerate.generateDefaultAvatar(staff.getName(), staff.getUserId());
            }

            portrait.setAvatar(Uri.parse(url));

            // A new listener is attached on every bind, so a recycled view reports its current
            // staff member and bind-time position; setOnStaffClickListener must be called first,
            // because onClick uses listener without a null check.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStaffClicked(position, staff);

                }
            });
        }
    }


    /**
     * Receives the position the row was bound at and the StaffInfo object held in the adapter's
     * list.
     */
    public interface OnStaffClickListener {
        void onStaffClicked(int position, StaffInfo staffInfo);
    }
}
