/*
 * Shows contacts as checkable rows in a picker and keeps them in step with the selected-contacts
 * map returned by SelectContactActivity.getSelectedContacts(). That shared map is the source of
 * truth. init must run first, because it creates the row list and the inflater. setDatas replaces
 * the rows, and updateSelectedCheckType rebuilds each row's state from the map. A tap toggles the
 * row, writes the change into the map and reports the id to the activity through
 * onSelectionChanged. When forwarding to many targets outside new-chat creation, new picks stop at
 * MAX_COUNT.
 */
package cn.rongcloud.rce.ui.contact;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择联系人
 */
public class SelectFriendAdapter extends RecyclerView.Adapter<SelectFriendAdapter.ItemViewHolder> {
    /**
     * Cap on forward targets. The check below refuses a new pick once the shared map already holds
     * MAX_COUNT entries. With 10 entries, 10 >= 10 and the pick is refused. With 9 entries,
     * 9 < 10, so it is allowed and the map grows to 10.
     */
    private static final int MAX_COUNT = 10;
    private SelectFriendActivity activity;
    private List<ContactEntry> datas;
    private LayoutInflater inflater;
    private boolean fromForwardMore;
    private boolean createNewChat;

    /**
     * Scans the shared map's values for an entry whose id equals the row's user id, and the first
     * match decides. A checkable entry gives CHECKED and a non-checkable one gives CHECKED_GRAY;
     * no match gives NONE. For example, if the map holds "u1" with checkable false, the row for
     * "u1" becomes CHECKED_GRAY.
     */
    private ContactCheckType getContactCheckType(ContactEntry contactModel) {
        ContactCheckType contactCheckType = ContactCheckType.NONE;
        for (SelectedContactInfo selectedContactInfo : SelectContactActivity.getSelectedContacts().values()) {
            if (selectedContactInfo.getId().equals(contactModel.getUserId())) {
                contactCheckType = selectedContactInfo.isCheckable() ? ContactCheckType.CHECKED : ContactCheckType.CHECKED_GRAY;
                break;
            }
        }
        return contactCheckType;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Until this runs, datas and inflater are null, so it must precede setDatas and any binding. A
     * second call swaps in a new empty list and drops the current rows.
     */
    public void init(SelectFriendActivity activity, boolean fromForwardMore, boolean createNewChat) {
        this.fromForwardMore = fromForwardMore;
        this.createNewChat = createNewChat;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.datas = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ContactEntry contactModel = datas.get(position);
        holder.bind(contactModel);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the root layout parameters in the XML are not
        // resolved against the RecyclerView.
        View view = inflater.inflate(R.layout.rce_check_contact_item, null);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the rows. Each entry keeps its current checkType; call updateSelectedCheckType to sync
     * it with the map.
     */
    public void setDatas(List<ContactEntry> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * Call this after the shared map changes elsewhere. It rewrites checkType on every entry and
     * then redraws all rows.
     */
    public void updateSelectedCheckType() {
        for (ContactEntry model : datas) {
            model.checkType = getContactCheckType(model);
        }
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portraitImageView;
        private ImageView checkBox;
        private TextView titleTextView;
        private ImageView deleteImageView; // 此处为占位符，此项目中并不需要删除功能

        public ItemViewHolder(View itemView) {
            super(itemView);
            portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (ImageView) itemView.findViewById(R.id.rce_checkbox);
            titleTextView = (TextView) itemView.findViewById(R.id.rce_title);
            deleteImageView = (ImageView) itemView.findViewById(R.id.rce_delete);
        }

        public void bind(final ContactEntry contactModel) {
            String url = contactModel.portraitUrl;

            // With no portrait URL, a default avatar is generated from the name and user id.
            if (TextUtils.isEmpty(url)) {
                url = DefaultPortraitGenerate.generateDefaultAvatar(contactModel.name, contactModel.getUserId());
            }
            portraitImageView.setAvatar(Uri.parse(url));
            titleTextView.setText(contactModel.name);

            deleteImageView.setVisibility(View.GONE);

            // Gray rows are disabled, so taps on them do not reach the click listener below, and a
            // preselected, locked contact cannot be toggled.
            if (contactModel.checkType == ContactCheckType.CHECKED_GRAY) {
                itemView.setEnabled(false);
                checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
            } else {
                itemView.setEnabled(true);
                checkBox.setImageResource(contactModel.checkType == ContactCheckType.CHECKED ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            }
            // The listener is set again on each bind and captures this row's entry, so a recycled
            // view always acts on the contact it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cap applies only when forwarding to many targets outside new-chat
                    // creation, and only when adding a row in state NONE. Unchecking is never
                    // blocked.
                    if (!createNewChat && fromForwardMore && (contactModel.checkType == ContactCheckType.NONE)) {
                        Map<String, SelectedContactInfo> selectedContactInfoMap = SelectContactActivity.getSelectedContacts();
                        if (selectedContactInfoMap.size() >= MAX_COUNT) {
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.rce_forward_message_exceed_max_limit, MAX_COUNT),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }
                    }
                    // Toggles the state: NONE becomes CHECKED, and CHECKED becomes NONE.
                    contactModel.checkType = (contactModel.checkType == ContactCheckType.NONE) ? ContactCheckType.CHECKED : ContactCheckType.NONE;
                    boolean isChecked = contactModel.checkType == ContactCheckType.CHECKED;
                    checkBox.setImageResource(isChecked ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);

                    // Builds a new info object from the row. The alias is stored as the department
                    // name.
                    SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                    selectedContactInfo.setId(contactModel.getUserId());
                    selectedContactInfo.setName(contactModel.name);
                    selectedContactInfo.setPortraitUrl(contactModel.portraitUrl);
                    selectedContactInfo.setDepartName(contactModel.alias);
                    if (isChecked) {
                        // put replaces any entry with the same id and keeps this new object.
                        // Because of that, copying the old checkable flag onto it below also
                        // changes the stored entry.
                        SelectedContactInfo oldValue = SelectContactActivity.getSelectedContacts().put(selectedContactInfo.getId(), selectedContactInfo);
                        activity.onSelectionChanged(selectedContactInfo.getId());
                        if (oldValue != null) {
                            selectedContactInfo.setCheckable(oldValue.isCheckable());
                        }
                    } else {
                        // Whether to remove depends on the checkable flag of this newly built
                        // object, not on the entry held in the map.
                        if (selectedContactInfo.isCheckable()) {
                            SelectContactActivity.getSelectedContacts().remove(selectedContactInfo.getId());
                            activity.onSelectionChanged(selectedContactInfo.getId());
                        }
                    }
                }
            });
        }
    }
}
