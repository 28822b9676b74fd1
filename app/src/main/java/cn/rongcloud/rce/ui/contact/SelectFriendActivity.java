/*
 * Lets the user pick friends from their friend list. The selection lives in a map shared with
 * SelectContactActivity through its static getSelectedContacts. Each loaded friend gets a check
 * state looked up in that map. updateSelectedCount turns the map's enabled entries into a
 * contacts-and-groups summary and enables or greys out the summary and confirm buttons. Confirm
 * returns the map's user ids with RESULT_OK. The summary opens SelectedContactActivity for
 * editing, after which counts and check marks are refreshed. A message recall event closes the
 * screen with FORWARD_RECALL_BACK.
 */
package cn.rongcloud.rce.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.forward.ForwardExtras;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectFriendActivity extends BaseActivity{

    private ContactListAdapter adapter;

    private RecyclerView friendsList;
    private TextView selectedCountText;
    private TextView confirmButton;
    private LinearLayout summaryLayout;
    private RelativeLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Read from the CREATE_NEW_CHAT extra and passed, together with fromForward, to the adapter in
     * onCreate.
     */
    private boolean selectable;

    private boolean fromForward;

    /**
     * Scans the shared map by user id: an enabled match gives CHECKED, a disabled match gives
     * CHECKED_GRAY, and no match gives NONE.
     */
    private ContactCheckType findCheckType(ContactEntry entry) {
        Map<String, SelectedContactInfo> contacts = SelectContactActivity.getSelectedContacts();
        for (SelectedContactInfo contact : contacts.values()) {
            if (contact.getUserId().equals(entry.getUserId())) {
                if (contact.isEnabled()) {
                    return ContactCheckType.CHECKED;
                } else {
                    return ContactCheckType.CHECKED_GRAY;
                }
            }
        }
        return ContactCheckType.NONE;
    }

    private void bindClickListeners() {
        selectedCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map size also counts disabled entries. Request code 30 is handled in
                // onActivityResult, which refreshes the screen on return.
                if (SelectContactActivity.getSelectedContacts().size() > 0) {
                    Intent intent = new Intent(SelectFriendActivity.this, SelectedContactActivity.class);
                    startActivityForResult(intent, 30);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every key in the shared map is returned, enabled or not. The caller reads them
                // from the "selectedContacts" string list extra.
                List<String> selectedContactslist = new ArrayList<String>();
                Set<String> userlist = SelectContactActivity.getSelectedContacts().keySet();
                for (String userId : userlist) {
                    selectedContactslist.add(userId);
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts", (ArrayList<String>) selectedContactslist);

                SelectFriendActivity.this.setResult(Activity.RESULT_OK, intent);
                SelectFriendActivity.this.finish();
            }
        });
    }

    private void loadFriends() {
        FriendTask.getInstance().getFriendList(new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                onFriendsLoaded((List<StaffInfo>) result);
            }

            // Each StaffInfo becomes an entry whose alias holds the department name and whose
            // check state comes from the shared map. An empty list hides the recycler and shows
            // the no-friends image and text instead.
            public void onFriendsLoaded(List<StaffInfo> friends) {
                if (friends.size() > 0) {
                    List<ContactEntry> entryList = new ArrayList<>();
                    for (StaffInfo staffInfo : friends) {
                        ContactEntry contactEntry = new ContactEntry();
                        contactEntry.setUserId(staffInfo.getUserId());
                        contactEntry.portraitUrl = staffInfo.getPortraitUrl();
                        contactEntry.name = staffInfo.getName();
                        contactEntry.checkType = findCheckType(contactEntry);
                        contactEntry.alias = staffInfo.getDepartmentName();
                        entryList.add(contactEntry);
                    }

                    adapter.setItems(entryList);
                } else {
                    friendsList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setBackgroundResource(R.drawable.rce_ic_no_friends);
                    emptyText.setText(R.string.rce_tips_no_friends);
                }
            }
        });
    }

    /**
     * Counts only enabled entries: those with the GROUP conversation type are groups and the rest
     * are contacts. For example, 3 enabled entries including 1 group give 2 contacts and 1 group,
     * and both strings are joined. With nothing enabled, the contacts string shows 0.
     */
    private void updateSelectedCount() {
        List<SelectedContactInfo> selectGroupsList = new ArrayList<SelectedContactInfo>();
        int selectedContactCount = 0;
        // If the map is null the text is left unchanged, but the colours and clickability below
        // still apply with a count of 0.
        if (SelectContactActivity.getSelectedContacts() != null) {
            for (SelectedContactInfo contactInfo : SelectContactActivity.getSelectedContacts().values()) {
                if (contactInfo.isEnabled()) {
                    selectedContactCount++;
                    if (contactInfo.getConversationType() != null && contactInfo.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        selectGroupsList.add(contactInfo);
                    }
                }
            }

            int groupsCount = selectGroupsList.size();// 群组的数量

            int contactsCount = selectedContactCount - groupsCount; // 联系人数量
            String countDescription = "";

            // Form selected description
            if (groupsCount != 0 && contactsCount != 0)
                countDescription = getString(R.string.rce_selected_contacts_count, contactsCount) + getString(R.string.rce_selected_groups_count, groupsCount);
            else if (contactsCount != 0)
                countDescription = getString(R.string.rce_selected_contacts_count, contactsCount);
            else if (groupsCount != 0)
                countDescription = getString(R.string.rce_selected_only_group, groupsCount);
            else
                countDescription = getString(R.string.rce_selected_contacts_count, selectedContactCount);

            selectedCountText.setText(countDescription);
        }

        confirmButton.setTextColor(selectedContactCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));

        selectedCountText.setTextColor(selectedContactCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));

        // Both views take taps only while at least one enabled entry is selected.
        selectedCountText.setClickable(selectedContactCount > 0);
        confirmButton.setClickable(selectedContactCount > 0);

    }

    /**
     * The changed id is not used; the whole summary is recomputed from the map.
     */
    void onSelectionChanged(String contactId) {
        updateSelectedCount();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled here; any other result goes to super.
        if(resultCode == RESULT_OK){

            switch (requestCode) {
                // Code 20 opens the group conversation named in the data when a target id is
                // present. The screen then ends with RESULT_CANCELED either way.
                case 20:
                    if (data.getStringExtra(Const.TARGET_ID) != null) {
                        String groupId = data.getStringExtra(Const.TARGET_ID);
                        String groupName = data.getStringExtra(Const.NAME);
                        RongIM.getInstance().startConversation(SelectFriendActivity.this, Conversation.ConversationType.GROUP, groupId, groupName);
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                    break;

                // Code 30 returns from SelectedContactActivity, where the map may have been
                // edited, so the counts and the adapter's check states are rebuilt.
                case 30:
                    updateSelectedCount();
                    adapter.refreshCheckTypes();
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two flags set the adapter's mode and must be read before setUp.
        selectable = getIntent().getBooleanExtra(ForwardExtras.CREATE_NEW_CHAT, false);
        fromForward = getIntent().getBooleanExtra(ForwardExtras.FROM_FORWARD, false);
        setContentView(R.layout.rce_activity_friends_list);
        friendsList = (RecyclerView) findViewById(R.id.list_friends);
        friendsList.setHasFixedSize(true);
        selectedCountText = (TextView) findViewById(R.id.friends_selectedContactsCount);
        confirmButton = (TextView) findViewById(R.id.friends_confirmButton);
        summaryLayout = (LinearLayout) findViewById(R.id.friends_summaryll);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_result);
        emptyImage = (ImageView) findViewById(R.id.img_empty);
        emptyText = (TextView) findViewById(R.id.text_empty);
        summaryLayout.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        friendsList.setLayoutManager(layoutManager);
        adapter = new ContactListAdapter();
        adapter.setUp(this, fromForward, selectable);
        friendsList.setAdapter(adapter);
        loadFriends();
        EventBus.getDefault().register(this);
        bindClickListeners();
        // Must run after bindClickListeners, because setOnClickListener makes a view clickable and
        // would undo the disabled state set here.
        updateSelectedCount();

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setTitle(getString(R.string.rce_select_contact));
        // INVISIBLE hides the option button but keeps its space in the bar.
        actionBar.setOptionVisible(View.INVISIBLE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 收到消息撤回事件时关闭界面
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        // The caller sees FORWARD_RECALL_BACK as the result code instead of RESULT_OK or
        // RESULT_CANCELED.
        setResult(IntentRequestCode.FORWARD_RECALL_BACK);
        finish();
    }

}
