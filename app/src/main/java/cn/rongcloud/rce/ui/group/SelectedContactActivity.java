/*
 * Lists the enabled entries of the picker's static selection map and lets the user delete them,
 * editing that shared map directly so SelectContactActivity sees the change when it refreshes.
 * selectedList is a filtered snapshot, built in onCreate and rebuilt after the search screen
 * returns; each delete updates both the snapshot and the map. Leaving always sets RESULT_OK.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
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
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectedContactActivity extends BaseActivity {
    private ContactAdapter adapter;
    private ActionBar actionBar;
    /**
     * Same instance as the static map in SelectContactActivity, not a copy.
     */
    private LinkedHashMap<String, SelectedContactInfo> selectedMap;
    /**
     * Enabled entries only, in map order; adapter positions index straight into this list.
     */
    private List<SelectedContactInfo> selectedList = new ArrayList<>();
    /**
     * Delegates to the static getter on each call, so it is null if the picker has already cleared
     * its maps.
     */
    public LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        return SelectContactActivity.getSelectedContacts();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            //更新 selectedList数据
            selectedList.clear();
            for (SelectedContactInfo info : getSelectedContacts().values()) {
                if (info.isEnabled()) {
                    selectedList.add(info);
                }
            }
            actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), selectedList.size()));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackClick() {
        setResult(Activity.RESULT_OK);
        super.onBackClick();
    }

    @Override
    public void onBackPressed() {
        onBackClick();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_selected_contact);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);

        // The static map must be non-null here; entries that are disabled (locked) are never
        // listed, so they cannot be deleted.
        selectedMap = getSelectedContacts();
        for (SelectedContactInfo info : selectedMap.values()) {
            if (info.isEnabled()) {
                selectedList.add(info);
            }
        }
        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), selectedList.size()));
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_back));
    }

    @Override
    public void onOptionClick() {
        ArrayList<String> strs = new ArrayList<>();
        for (SelectedContactInfo info : selectedList) {
            strs.add(info.getUserId());
        }
        Intent i = new Intent(SelectedContactActivity.this, SearchActivity.class);
        i.putExtra("type", SearchActivity.TYPE_SELECTED_CONTACT_MANAGEMENT);
        i.putStringArrayListExtra("selectedContact", strs);
        startActivityForResult(i, 1);
    }

    /**
     * Uses a single view type: the layout ID is the view type and is inflated directly in
     * onCreateViewHolder.
     */
    private class ContactAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return selectedList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.rce_image_list_item;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((ContactViewHolder) viewHolder).bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ContactViewHolder(itemView);
        }

    }


    private class ContactViewHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portrait;

        private CheckBox checkBox;

        private TextView titleText;

        private TextView detailText;

        private ImageView deleteButton;

        ContactViewHolder(View itemView) {
            super(itemView);
            portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (CheckBox) itemView.findViewById(R.id.rce_checkbox);
            titleText = (TextView) itemView.findViewById(R.id.rce_title);
            detailText = (TextView) itemView.findViewById(R.id.rce_detail);
            deleteButton = (ImageView) itemView.findViewById(R.id.rce_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is negative while the holder is not bound to an adapter
                    // position, so such a tap is ignored. Otherwise the entry is removed from the
                    // map and the list together, keeping positions aligned, and the title count is
                    // updated.
                    int pos = getAdapterPosition();
                    if (pos >= 0) {
                        SelectedContactInfo info = selectedList.get(pos);
                        getSelectedContacts().remove(info.getUserId());
                        selectedList.remove(info);
                        getSelectedContacts().remove(info.getUserId());
                        adapter.notifyItemRemoved(pos);
                        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), selectedList.size()));
                    }
                }
            });
        }

        /**
         * Holders are reused, so visibility is reset on each bind: the check box is hidden and the
         * delete button shown. The detail line appears only when a group name exists. An empty
         * portrait gets a default avatar generated from the name and user ID.
         */
        void bind(int position) {
            SelectedContactInfo contact = selectedList.get(position);
            titleText.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detailText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

            portrait.setVisibility(View.VISIBLE);

            if (contact != null) {
                String portraitUri = contact.getPortrait();
                if (TextUtils.isEmpty(portraitUri)) {
                    portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(contact.getName(), contact.getUserId());
                }
                portrait.setAvatar(Uri.parse(portraitUri));
                titleText.setText(contact.getName());

                if (!TextUtils.isEmpty(contact.getGroupName())) {
                    detailText.setVisibility(View.VISIBLE);
                    detailText.setText(contact.getGroupName());
                }
            }
        }

    }
}
