/*
 * Lists the user's favorite groups as forward targets. onCreate reads the forwarding extras,
 * copies preselected contacts into a class-wide static map, and loads favorite groups
 * asynchronously into GroupListAdapter. In single-select mode, tapping a group opens a
 * confirmation dialog that sends to it and finishes with FORWARD_SUCCESS_RETURN. In multi-select
 * mode, taps toggle the group in selectedGroups and in the static map as a GROUP-typed
 * ForwardContactInfo, and the action bar's OK finishes with result code 5. A remote recall event
 * closes the screen.
 */
package cn.rongcloud.rce.ui.forward;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.contactcard.message.ContactMessage;
import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ForwardSelectGroupActivity extends BaseActivity {

    private Message forwardMessage;
    private String myName;
    private boolean isMultiSelect;
    private boolean sendAsSingle;
    /**
     * Used when sendAsSingle is false; onCreate replaces it with the MESSAGE_LIST extra.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    /**
     * Replaced in onCreate by the SELECTED_CONTACTS extra, which is null when the extra is absent,
     * hence the null check before seeding.
     */
    private ArrayList<SelectedContactInfo> selectedContacts = new ArrayList<>();
    /**
     * Items checked in multi-select; toggling relies on contains and remove finding the same item
     * object.
     */
    private List<GroupListAdapter.GroupItem> selectedGroups;
    /**
     * Static, so entries persist across instances of this screen; onCreate adds to it without
     * clearing it. Keys are user ids for seeded contacts and group ids for checked groups.
     */
    private static LinkedHashMap<String, SelectedContactInfo> selectedContactMap = new LinkedHashMap<>();
    private RecyclerView recyclerView;

    /**
     * Both back paths set RESULT_OK after the base handling has run.
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        setResult(RESULT_OK);
    }

    /**
     * The tag line depends on group type: the department tag, the all-staff tag, or 0 for any
     * other type; getGroupType() must not be null here.
     */
    private void showGroupDialog(final GroupListAdapter.GroupItem group) {
        final ForwardConfirmDialog dialog = new ForwardConfirmDialog(this);
        dialog.setTitle(getString(R.string.rce_selected_contact_title));
        dialog.setSelectedNames(group.getName());
        dialog.setPortraitUrl(group.getPortraitUrl());
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        if (group.getGroupType().equals(GroupInfo.GroupType.DEPARTMENT)) {
            dialog.setCount(R.string.rce_group_tag_department);
        } else if(group.getGroupType().equals(GroupInfo.GroupType.ALL)){
            dialog.setCount(R.string.rce_group_tag_all);
        }else {
            dialog.setCount(0);
        }
        dialog.setDefaultPortraitRes(R.drawable.rce_ic_group_portrait);
        dialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
            @Override
            public void onSend() {
                // A single message is sent at once; a list is sent 300 ms apart, e.g. 3 messages
                // at 0, 300 and 600 ms after confirming.
                if (sendAsSingle) {
                    if (forwardMessage != null) {
                        sendForwardMessage(group.getGroupId(), Conversation.ConversationType.GROUP, forwardMessage);
                    }
                } else {
                    for (int i = 0; i < forwardMessages.size(); i++) {
                        final int finalI = i;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendForwardMessage(group.getGroupId(), Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                            }
                        }, i * 300);
                    }
                }

                // The success toast here uses the long duration, unlike the contact screen's short
                // one.
                Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_LONG).show();
                setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                finish();
            }

            // Cancelling only sets RESULT_CANCELED; the screen stays open for another pick.
            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
            }
        });
        dialog.show();
    }

    /**
     * Works as in ForwardSelectContactActivity: contact cards are rebuilt with the current user id
     * and myName, other content is wrapped in a new Message to targetId, and no send callback is
     * observed.
     */
    private void sendForwardMessage(String targetId, Conversation.ConversationType conversationType, Message forwardMessage) {

        if (null != forwardMessage.getContent() && forwardMessage.getContent() instanceof ContactMessage) {
            Message content = Message.obtain(targetId, conversationType,
                    ContactMessage.obtain(((ContactMessage) forwardMessage.getContent()).getId(), ((ContactMessage) forwardMessage.getContent()).getName(), ((ContactMessage) forwardMessage.getContent()).getImgUrl(), RongIM.getInstance().getCurrentUserId(), myName, null));
            IMTask.IMKitApi.sendMessage(content, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        } else {
            Message content = Message.obtain(targetId, conversationType, forwardMessage.getContent());
            IMTask.IMKitApi.sendMessage(content, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from a child screen is swallowed; only other results reach the base handling.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before findViewById below looks up the list.
        setContentView(R.layout.rce_activity_forward_select_group);
        EventBus.getDefault().register(this);

        // Without cached staff info, myName stays null and is passed as null into forwarded
        // contact cards.
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (null != myStaffInfo) {
            myName = myStaffInfo.getName();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults: single-message forwarding, multi-select off.
            sendAsSingle = intent.getBooleanExtra(ForwardExtras.SINGLE_TRANSMIT, true);
            isMultiSelect = intent.getBooleanExtra(ForwardExtras.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(ForwardExtras.MESSAGE);
            forwardMessages = intent.getParcelableArrayListExtra(ForwardExtras.MESSAGE_LIST);
            selectedContacts = intent.getParcelableArrayListExtra(ForwardExtras.SELECTED_CONTACTS);
        }

        if (selectedContacts != null ) {
            for (SelectedContactInfo info : selectedContacts) {
                // Seeded contacts are keyed by user id, so a later contact with the same id
                // overwrites an earlier one.
                selectedContactMap.put(info.getUserId(),info);
            }
        }

            // selectedGroups starts empty on each create, while the static map keeps earlier
            // entries.
            selectedGroups = new ArrayList<>();
            recyclerView = (RecyclerView) findViewById(R.id.rv_select_forward_group_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            final GroupListAdapter adapter = new GroupListAdapter();
            recyclerView.setAdapter(adapter);

            // Groups arrive asynchronously; onSuccessOnUiThread casts the result and calls
            // onFavGroupsLoaded, and a null list gives the adapter no items from this load.
            GroupTask.getInstance().getFavGroupList(new SimpleResultCallback() {

                public void onFavGroupsLoaded(List<FavGroupInfo> favGroups) {
                    ArrayList<GroupListAdapter.GroupItem> groupItems = new ArrayList<>();

                    if (favGroups != null) {
                        if (isMultiSelect) {
                            for (int i = 0; i < favGroups.size(); i++) {
                                final FavGroupInfo favGroupInfo = favGroups.get(i);
                                final GroupListAdapter.GroupItem groupItem = new GroupListAdapter.GroupItem();
                                groupItem.setGroupId(favGroupInfo.getId());
                                groupItem.setPortraitUrl(favGroupInfo.getPortraitUrl());
                                // The display name carries a member-count suffix, and that
                                // suffixed name is what a checked group's ForwardContactInfo
                                // receives.
                                groupItem.setName(favGroupInfo.getName() + getString(R.string.rce_counts, favGroupInfo.getCount()));
                                groupItem.setMemberCount(favGroupInfo.getCount());
                                groupItem.setSelectable(isMultiSelect);
                                groupItem.setDefaultPortrait(R.drawable.rce_ic_group_portrait);
                                groupItem.setGroupType(favGroupInfo.getType());
                                groupItem.setClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A second tap unchecks: the item leaves selectedGroups
                                        // and its group id leaves the static map, which also drops
                                        // a seeded contact stored under the same id.
                                        if (selectedGroups.contains(groupItem)) {
                                            selectedGroups.remove(groupItem);
                                            selectedContactMap.remove(groupItem.getGroupId());
                                            groupItem.setChecked(false);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            selectedGroups.add(groupItem);
                                            groupItem.setChecked(true);
                                            // A checked group is stored as a ForwardContactInfo so
                                            // its type reads GROUP; the group portrait drawable id
                                            // goes through setMemberCount.
                                            ForwardContactInfo forwardContactInfo = new ForwardContactInfo();
                                            forwardContactInfo.setUserId(groupItem.getGroupId());
                                            forwardContactInfo.setPortrait(groupItem.getPortraitUrl());
                                            forwardContactInfo.setName(groupItem.getName());
                                            forwardContactInfo.setConversationType(Conversation.ConversationType.GROUP);
                                            forwardContactInfo.setMemberCount(R.drawable.rce_ic_group_portrait);
                                            selectedContactMap.put(groupItem.getGroupId(), forwardContactInfo);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                groupItems.add(groupItem);
                            }
                        } else {
                            // Single-select: setSelectable is not called, and a tap opens the
                            // confirmation dialog for that group.
                            for (int i = 0; i < favGroups.size(); i++) {
                                final FavGroupInfo favGroupInfo = favGroups.get(i);
                                final GroupListAdapter.GroupItem groupItem = new GroupListAdapter.GroupItem();
                                groupItem.setGroupId(favGroupInfo.getId());
                                groupItem.setPortraitUrl(favGroupInfo.getPortraitUrl());
                                groupItem.setDefaultPortrait(R.drawable.rce_ic_group_portrait);
                                groupItem.setGroupType(favGroupInfo.getType());
                                groupItem.setName(favGroupInfo.getName() + getString(R.string.rce_counts, favGroupInfo.getCount()));
                                groupItem.setMemberCount(favGroupInfo.getCount());
                                groupItem.setClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showGroupDialog(groupItem);
                                    }
                                });
                                groupItems.add(groupItem);
                            }
                        }
                        adapter.setItems(groupItems);
                    }
                }


                @Override
                public void onSuccessOnUiThread(Object result) {
                    onFavGroupsLoaded((List<FavGroupInfo>) result);
                }

            }

            );

        }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        // Multi-select uses a custom bar whose OK finishes with result code 5 and an empty intent;
        // the checked groups are not in the intent but remain in the static selectedContactMap.
        if (isMultiSelect) {
            View navView = actionBar.setActionBar(R.layout.rce_activity_multi_select_group);
            ((TextView) navView.findViewById(R.id.tv_nav_title)).setText(getString(R.string.rce_select_forward_my_group));
            TextView confirmTv = (TextView) navView.findViewById(R.id.tv_ok);
            confirmTv.setText(getString(R.string.rce_OK));
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(5, intent);
                    finish();
                }
            });
        } else {
            // Single-select shows a plain title and hides the option button.
            actionBar.setTitle(getString(R.string.rce_select_forward_select_one_group));
            actionBar.setOptionVisible(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any recall event closes the screen. In multi-message mode the caller also receives FORWARD_RECALL_BACK.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        if (sendAsSingle) {
            finish();
        } else {
            setResult(IntentRequestCode.FORWARD_RECALL_BACK);
            finish();
        }
    }
}
