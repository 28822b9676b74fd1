/*
 * Shows one level of the organization tree as a list of department, divider and staff rows, chosen
 * by each ContactItem's item type. OrganizationActivity supplies the entries and the breadcrumb
 * path. Tapping a department opens a new OrganizationActivity one level deeper. Tapping a staff
 * member either reports the selection or opens the user detail screen. Staff rows load details
 * through UserTask, read the job title from a JSON extra, and mask the mobile number unless IAM
 * grants it. updateStaff and updateAlias let the activity patch one row by position and redraw
 * only that row.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class OrganizationAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so the list is blank before setEntries; setEntries replaces it by reference.
     */
    private ArrayList<ContactItem> entries = new ArrayList<>();
    /**
     * Supplies the breadcrumb nodes and the context for every activity started from a row.
     */
    private final OrganizationActivity activity;

    public OrganizationAdapter(OrganizationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((OrganizationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Maps TITLE to a department row, DIVIDER to a plain divider and FAVORITE_STAFF to a staff
     * row. Each layout is inflated without attaching it, so its XML layout params apply.
     */
    public OrganizationViewHolder createHolder(ViewGroup parent, int viewType) {
        OrganizationViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // department entry
            case ContactItem.TITLE:
                viewHolder = new DepartmentViewHolder(inflater.inflate(R.layout.rce_image_list_item, parent, false));
                break;
            // divider
            case ContactItem.DIVIDER:
                viewHolder = new DividerViewHolder(inflater.inflate(R.layout.rce_item_divider_20, parent, false));
                break;
            // staff entry
            case ContactItem.FAVORITE_STAFF:
                viewHolder = new StaffViewHolder(inflater.inflate(R.layout.rce_image_list_item_organzation, parent, false));
                break;
        }
        return viewHolder;
    }

    /**
     * pos of -1 means no row. The update applies only if that row is a StaffItem whose id matches
     * the staff info, so a position that now holds another entry is left untouched. It copies
     * name, alias and portrait and redraws just that row; pos must still be below the entry count.
     */
    public void updateStaff(int pos, StaffInfo staffInfo) {

        if (pos != -1 && entries.size() > 0) {
            ContactItem item = entries.get(pos);

            if (item instanceof ContactItem.StaffItem) {
                if (item.id.equals(staffInfo.getUserId())) {
                    item.name = staffInfo.getName();
                    item.alias = staffInfo.getAlias();
                    item.portraitUrl = staffInfo.getPortraitUrl();
                    notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Unlike updateStaff, this has no type or id check: pos must index a StaffItem, or the cast
     * throws.
     */
    public void updateAlias(int pos, String alias) {
        if (pos != -1 && entries.size() > 0) {
            ContactItem.StaffItem item = ((ContactItem.StaffItem) entries.get(pos));
            item.alias = alias;
            notifyItemChanged(pos);
        }
    }

    public void bindViewHolder(OrganizationViewHolder viewHolder, final int position) {
        viewHolder.bind(position);
    }

    /**
     * Keeps the caller's list by reference and redraws all rows.
     */
    void setEntries(ArrayList<ContactItem> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).getItemType();
    }

    abstract class OrganizationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Private constructor, so only the holder classes nested in this adapter can extend it.
         */
        private OrganizationViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(int position);
    }

    /**
     * Base for rows built on the shared image list layouts. It finds the common widgets once, so
     * bind only sets content.
     */
    private abstract class ContactItemViewHolder extends OrganizationViewHolder {

        protected View rootView;
        protected CheckBox checkBox;
        protected AsyncImageView portraitView;
        protected TextView titleView;
        protected TextView detailView;
        protected ImageView deleteView;
        protected View dividerView;

        ContactItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            detailView = (TextView) itemView.findViewById(R.id.rce_detail);
            deleteView = (ImageView) itemView.findViewById(R.id.rce_delete);
            dividerView = itemView.findViewById(R.id.rce_divider);
        }
    }

    private class DepartmentViewHolder extends ContactItemViewHolder {

        /**
         * Department rows never use the checkbox or the delete icon.
         */
        DepartmentViewHolder(View itemView) {
            super(itemView);
            checkBox.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }

        /**
         * Hides the divider but keeps its space when the next entry is a DividerItem. The last row
         * (position + 1 == size) always shows it.
         */
        private void updateDividerVisibility(int position) {
            if (position + 1 < entries.size() && entries.get(position + 1) instanceof ContactItem.DividerItem) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void bind(final int position) {
            titleView.setText("");
            detailView.setText("");
            final ContactItem.TitleItem item = (ContactItem.TitleItem) entries.get(position);
            titleView.setText(item.name);
            // Shows the member count followed by a fixed suffix.
            detailView.setText(item.count + " 人");
            // rce_ic_tab_team is passed as the default image for the department portrait.
            portraitView.setAvatar(item.portraitUrl, R.drawable.rce_ic_tab_team);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity's current path is copied, extended with this department's name
                    // and id, and passed to a fresh OrganizationActivity. The current screen is
                    // not finished.
                    ArrayList<CrumbView.CrumbNode> nodes = activity.copyCrumbNodes();
                    nodes.add(new CrumbView.CrumbNode(item.name, item.id));
                    Intent intent = new Intent(activity, OrganizationActivity.class);
                    intent.putParcelableArrayListExtra(Const.CRUMB_DATA, nodes);
                    activity.startActivity(intent);
                }
            });
            updateDividerVisibility(position);
        }
    }

    private class StaffViewHolder extends ContactItemViewHolder {

        /**
         * Phone fields filled only by the async staff lookup.
         */
        private TextView mobileView;
        private TextView telView;
        /**
         * Id of the staff item currently bound. Lookups compare it with their own item's id and
         * drop results for a holder that has moved to another person.
         */
        private String boundId;

        StaffViewHolder(View itemView) {
            super(itemView);
            checkBox.setVisibility(View.GONE);
            detailView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);
            mobileView = (TextView) itemView.findViewById(R.id.rce_mobile);
            telView = (TextView) itemView.findViewById(R.id.rce_tel);
        }

        @Override
        void bind(final int position) {
            // Clears every text first, so a recycled holder shows nothing of its previous person
            // while the lookup runs. The texts stay blank if no lookup is made.
            mobileView.setText("");
            telView.setText("");
            titleView.setText("");
            detailView.setText("");
            final ContactItem.StaffItem item = (ContactItem.StaffItem) entries.get(position);
            boundId = item.id;
            // A non-empty alias is shown in place of the name.
            if (!TextUtils.isEmpty(item.alias)) {
                titleView.setText(item.alias);
            } else {
                titleView.setText(item.name);
            }

            String portraitUrl = item.portraitUrl;
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }

            // No lookup is made if either the row's id or the signed-in user's id is empty, which
            // leaves the detail and phone fields blank.
            final String userId = CacheTask.getInstance().getUserId();
            if (!TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(userId)) {
                // The signed-in user's own row is fetched from the server and shows any mobile
                // number without the IAM check. Other rows use getStaffInfo and go through that
                // check.
                if (userId.equals(item.id)) {
                    UserTask.getInstance().getStaffInfoFromServer(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            applyStaffInfo(staffInfo);
                        }

                        public void applyStaffInfo(StaffInfo staffInfo) {
                            if (!item.id.equals(boundId)) {
                                return;
                            }
                            // duty_name from the extra JSON becomes the detail text. For example,
                            // {"duty_name":"Engineer"} shows Engineer, while a JSON null, a
                            // missing key or unparsable text shows an empty line.
                            if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                                final String extras = staffInfo.getExtra();
                                try {
                                    JSONObject jsonObject = new JSONObject(extras);
                                    if (jsonObject.has("duty_name")) {
                                        String dutyName = jsonObject.isNull("duty_name") ? "" : jsonObject.optString("duty_name");
                                        detailView.setText(dutyName);
                                    } else {
                                        detailView.setText("");
                                    }
                                } catch (JSONException e) {
                                    detailView.setText("");
                                    e.printStackTrace();
                                }
                            }
                            if (!TextUtils.isEmpty(staffInfo.getMobile())) {
                                mobileView.setText(staffInfo.getMobile());
                            }
                            if (!TextUtils.isEmpty(staffInfo.getTel())) {
                                telView.setText(staffInfo.getTel());
                            }
                        }
                    });
                } else {
                    UserTask.getInstance().getStaffInfo(item.id, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            applyStaffInfo(staffInfo);
                        }

                        public void applyStaffInfo(StaffInfo staffInfo) {
                            // Null info, or a holder rebound to another id, stops here and keeps
                            // the cleared texts.
                            if (staffInfo == null || !item.id.equals(boundId)) {
                                return;
                            }
                            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
                                final String extras = staffInfo.getExtra();
                                try {
                                    JSONObject jsonObject = new JSONObject(extras);
                                    if (jsonObject.has("duty_name")) {
                                        String dutyName = jsonObject.isNull("duty_name") ? "" : jsonObject.optString("duty_name");
                                        detailView.setText(dutyName);
                                    } else {
                                        detailView.setText("");
                                    }
                                } catch (JSONException e) {
                                    detailView.setText("");
                                    e.printStackTrace();
                                }
                            }
                            // IAM.granted decides from the staff id and the executive flag whether
                            // the real mobile number may be shown. If it may not, a fixed row of
                            // asterisks replaces it, even when no number exists.
                            if (IAM.granted(item.id, staffInfo.isExecutive())) {
                                if (!TextUtils.isEmpty(staffInfo.getMobile())) {
                                    mobileView.setText(staffInfo.getMobile());
                                }
                            } else {
                                mobileView.setText("***********");
                            }

                            if (!TextUtils.isEmpty(staffInfo.getTel())) {
                                telView.setText(staffInfo.getTel());
                            }
                        }
                    });
                }
            }

            portraitView.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode the choice is reported and finishAffinity closes this
                    // activity together with the ones below it of the same affinity. Otherwise the
                    // user detail screen opens, carrying the row position and request code VIEW_USER_DETAIL.
                    if (item.listener != null) {
                        item.listener.onContactSelected(item.id, item.name, item.portraitUrl);
                        ActivityCompat.finishAffinity(activity);
                    } else {
                        Intent intent = new Intent(activity, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, item.id);
                        intent.putExtra(Const.POSITION, position);
                        activity.startActivityForResult(intent, IntentRequestCode.VIEW_USER_DETAIL);
                    }
                }
            });
            // Same divider rule as the department rows: hidden when the next entry is a
            // DividerItem.
            if (position + 1 < entries.size() && entries.get(position + 1) instanceof ContactItem.DividerItem) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Divider rows are static layouts, so bind has nothing to set.
     */
    private class DividerViewHolder extends OrganizationViewHolder {

        DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(int position) {

        }

    }
}
