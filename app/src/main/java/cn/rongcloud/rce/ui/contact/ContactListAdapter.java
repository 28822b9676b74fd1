/*
 * Binds a list of contacts to check-box rows and keeps each row's check state in step with the
 * selection map shared through SelectContactActivity.getSelectedContacts(). setUp must run before
 * anything else, since it creates the backing list and the inflater. setItems replaces the rows,
 * and refreshCheckTypes derives every entry's checkType again from the shared map. A tap on a row
 * flips its state, writes the change into that map and tells the owning SelectFriendActivity
 * through onSelectionChanged.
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
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

    private List<ContactEntry> items;

    private SelectFriendActivity activity;

    /**
     * When true and not forwarding, a tap that would add an unchecked contact is refused once the
     * shared selection is large enough; see the click handler.
     */
    private boolean limitSelection;

    private boolean forwarding;

    private LayoutInflater inflater;

    public void setUp(final SelectFriendActivity activity, boolean limitSelection, boolean forwarding) {
        this.limitSelection = limitSelection;
        this.forwarding = forwarding;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Each call starts with a fresh empty list, dropping rows from any earlier setUp.
        items = new ArrayList<>();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.rce_check_contact_item, null);
        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Copies the entries into the adapter's own list after clearing it, so later changes to the
     * passed list do not show until setItems is called again.
     */
    public void setItems(List<ContactEntry> entries) {
        items.clear();
        items.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 通过检索 SelectContactActivity 中已选择的
     * 数据刷新选择的数据状态
     */
    public void refreshCheckTypes() {
        for (ContactEntry item : items) {
            item.checkType = getCheckType(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Scans the shared map's values for the entry's user id and stops at the first match: an
     * enabled match gives CHECKED, a disabled one gives CHECKED_GRAY, and no match leaves NONE.
     */
    private ContactCheckType getCheckType(ContactEntry entry) {
        Map<String, SelectedContactInfo> map = SelectContactActivity
                .getSelectedContacts();
        Collection<SelectedContactInfo> sciValues = map.values();
        ContactCheckType type = ContactCheckType.NONE;
        for (SelectedContactInfo sci : sciValues) {
            if (sci.getUserId().equals(entry.getUserId())) {
                if (sci.isEnabled()) {
                    type = ContactCheckType.CHECKED;
                } else {
                    type = ContactCheckType.CHECKED_GRAY;
                }
                break;
            }
        }
        return type;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        // 头像
        private AsyncImageView portraitView;
        // 选择框
        private ImageView checkBox;
        // 名称
        private TextView titleView;
        // 删除联系人
        private ImageView deleteView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (ImageView) itemView.findViewById(R.id.rce_checkbox);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            deleteView = (ImageView) itemView.findViewById(R.id.rce_delete);
        }

        public void bind(final ContactEntry entry) {
            final String portraitUrl;
            // Rows without a portrait URL get a default avatar generated from the name and user
            // id, so every row gets an image.
            if (TextUtils.isEmpty(entry.portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate
                        .generateDefaultAvatar(entry.name,
                                entry.getUserId());
            } else {
                portraitUrl = entry.portraitUrl;
            }
            portraitView.setAvatar(Uri.parse(portraitUrl));

            titleView.setText(entry.name);

            deleteView.setVisibility(View.GONE);

            // Gray-checked entries are selected but locked, so the row is disabled and shows the
            // gray full box. Every other state enables the row again, which matters because a
            // recycled holder may still carry the disabled flag from an earlier binding.
            if (entry.checkType == ContactCheckType.CHECKED_GRAY) {
                itemView.setEnabled(false);
                checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
            } else {
                itemView.setEnabled(true);
                checkBox.setImageResource(entry.checkType == ContactCheckType.CHECKED ?
                        R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The limit applies only outside forwarding mode, only with limitSelection on,
                    // and only to checking an unchecked contact; unchecking always goes through.
                    // Example: with 11 entries in the shared map, 11 - 1 = 10 meets the bound, so
                    // a toast reports the limit of 10 and the row stays unchecked; with 10
                    // entries, 9 falls short and the row is checked.
                    if (!forwarding && limitSelection && entry.checkType == ContactCheckType.NONE
                            && SelectContactActivity.getSelectedContacts().size() - 1 >= 10) {
                        Toast.makeText(activity, activity.getString(R.string.rce_forward_message_exceed_max_limit, 10), Toast.LENGTH_SHORT).show();
                    } else {
                        // Flips between NONE and CHECKED; the checkbox image is then updated in
                        // place rather than through a rebind.
                        entry.checkType = entry.checkType == ContactCheckType.NONE ? ContactCheckType.CHECKED : ContactCheckType.NONE;
                        boolean checked = entry.checkType == ContactCheckType.CHECKED;

                        checkBox.setImageResource(checked ? R.drawable.rce_ic_checkbox_full
                                : R.drawable.rce_ic_checkbox_none);
                        SelectedContactInfo contactInfo = new SelectedContactInfo();
                        contactInfo.setUserId(entry.getUserId());
                        contactInfo.setName(entry.name);
                        contactInfo.setPortrait(entry.portraitUrl);
                        // The entry's alias is stored as the group name on the selection record.
                        contactInfo.setGroupName(entry.alias);

                        Map<String, SelectedContactInfo> map = SelectContactActivity
                                .getSelectedContacts();
                        // Checking puts the record under the user id, replacing any record for
                        // that user, and then notifies the activity. When a record already
                        // existed, its enabled flag is copied onto the new record, which is the
                        // one the map now holds.
                        if (checked) {
                            SelectedContactInfo oldInfo = map
                                    .put(contactInfo.getUserId(), contactInfo);
                            activity.onSelectionChanged(contactInfo.getUserId());
                            if (oldInfo != null) {
                                contactInfo.setEnabled(oldInfo.isEnabled());
                            }
                        } else {
                            // Unchecking removes the user from the shared map and notifies the
                            // activity only while the new record reports itself enabled.
                            if (contactInfo.isEnabled()) {
                                map.remove(contactInfo.getUserId());
                                activity.onSelectionChanged(contactInfo.getUserId());
                            }
                        }
                    }
                }
            });
        }
    }
}
