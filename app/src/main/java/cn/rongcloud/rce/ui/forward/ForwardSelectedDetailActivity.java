/*
 * Lists the recipients currently chosen for forwarding and lets the user remove them one at a
 * time. onCreate copies the enabled entries from ForwardActivity's shared selected-contacts map
 * into a local list that backs SelectedAdapter. Each delete removes the contact from both the
 * shared map and the local list and records its user id. When the user leaves after at least one
 * removal, the ids go back to the caller in a RESULT_OK Intent under ForwardExtras.REMOVED. The
 * action bar title tracks the remaining count.
 */
package cn.rongcloud.rce.ui.forward;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class ForwardSelectedDetailActivity extends BaseActivity {

    private class SelectedViewHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portrait;

        private CheckBox checkBox;

        private TextView title;

        private TextView groupTag;

        private TextView detail;

        private ImageView deleteButton;

        SelectedViewHolder(View itemView) {
            super(itemView);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            title = (TextView) itemView.findViewById(R.id.rce_title);
            detail = (TextView) itemView.findViewById(R.id.rce_detail);
            groupTag = (TextView) itemView.findViewById(R.id.my_group_type);
            deleteButton = (ImageView) itemView.findViewById(R.id.rce_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative (NO_POSITION) while the row is being removed
                    // or laid out, so a quick second tap is ignored instead of indexing the list.
                    int index = getAdapterPosition();
                    if (index >= 0) {
                        SelectedContactInfo info = selectedContacts.get(index);
                        // Removing from the shared map affects ForwardActivity's selection at
                        // once, and removedIds also reports the dropped id. For example, with 3
                        // contacts listed, one delete leaves 2 and the title is formatted with 2.
                        ForwardActivity.getSelectedContacts().remove(info.getUserId());
                        selectedContacts.remove(info);
                        removedIds.add(info.getUserId());
                        adapter.notifyItemRemoved(index);
                        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count),
                                selectedContacts.size()));
                    }
                }
            });
        }

        /**
         * Every visibility is reset on each bind because holders are recycled between rows.
         * Without a stored portrait URL, a default avatar generated from the name and user id is
         * loaded as a Uri.
         */
        void bind(int position) {
            SelectedContactInfo info = selectedContacts.get(position);
            title.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            portrait.setVisibility(View.VISIBLE);
            if (info != null) {
                String portrait = info.getPortrait();
                if (TextUtils.isEmpty(portrait)) {
                    portrait = DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getUserId());
                }
                this.portrait.setAvatar(Uri.parse(portrait));
                title.setText(info.getName());
            }
            // DEPARTMENT and ALL groups show a text tag; other types, or no type, hide it.
            if (info.getGroupType() != null) {
                if (info.getGroupType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                    groupTag.setText(R.string.rce_group_tag_department);
                    groupTag.setVisibility(View.VISIBLE);
                } else if (info.getGroupType().equals(GroupInfo.GroupType.ALL)) {
                    groupTag.setText(R.string.rce_group_tag_all);
                    groupTag.setVisibility(View.VISIBLE);
                } else {
                    groupTag.setVisibility(View.GONE);
                }
            } else {
                groupTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Has a single view type; the layout id serves as the type, so onCreateViewHolder inflates
     * viewType directly.
     */
    private class SelectedAdapter extends RecyclerView.Adapter<SelectedViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return R.layout.rce_image_list_item;
        }

        @Override
        public int getItemCount() {
            return selectedContacts.size();
        }

        @Override
        public void onBindViewHolder(SelectedViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(viewType, parent, false);
            return new SelectedViewHolder(itemView);
        }
    }

    private SelectedAdapter adapter;

    private ActionBar actionBar;

    /**
     * Filled in onCreate with enabled entries only; disabled contacts stay in the shared map and
     * are never offered for removal.
     */
    private List<SelectedContactInfo> selectedContacts;

    /**
     * Created in onCreate and read by both back handlers, so those handlers rely on onCreate
     * having run.
     */
    private ArrayList<String> removedIds;

    public ForwardSelectedDetailActivity() {
        selectedContacts = new ArrayList<>();
    }

    private void updateTitle() {
        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), selectedContacts.size()));
    }

    /**
     * Hardware back; when anything was removed it returns the ids the same way onBackClick does.
     */
    @Override
    public void onBackPressed() {
        if (removedIds.size() > 0) {
            if (removedIds.size() > 0) {
                Intent data = new Intent();
                data.putStringArrayListExtra(ForwardExtras.REMOVED, removedIds);
                setResult(RESULT_OK, data);
                finish();
            } else {
                super.onBackPressed();
            }
        }
        super.onBackPressed();
    }

    /**
     * Toolbar back: after at least one removal it finishes with RESULT_OK and the removed ids;
     * otherwise it falls back to the default back handling.
     */
    @Override
    public void onBackClick() {
        if (removedIds.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra(ForwardExtras.REMOVED, removedIds);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Filled before super.onCreate runs, since the action bar title is computed from this
        // list's size.
        for (SelectedContactInfo selectedContactInfo : ForwardActivity.getSelectedContacts().values()) {
            if (selectedContactInfo.isEnabled()) {
                selectedContacts.add(selectedContactInfo);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_selected_contact);
        removedIds = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectedAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        actionBar.setOptionVisible(View.GONE);
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_back));
        updateTitle();
    }
}
