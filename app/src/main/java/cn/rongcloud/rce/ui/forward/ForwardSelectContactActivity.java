/*
 * Extends the contact picker so that one message, or a list of messages, can be forwarded.
 * onCreate reads the forwarding extras and seeds the inherited selection map with preselected
 * contacts. When picking ends, staff details for the picked users are fetched and a confirmation
 * dialog is built. In multi-select mode the dialog sends to every selected conversation; otherwise
 * two or more picked users first get a new group, and one picked user gets a private message.
 * After the dialog's send the screen finishes with FORWARD_SUCCESS_RETURN, while a remote recall
 * event closes it early.
 */
package cn.rongcloud.rce.ui.forward;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.contactcard.message.ContactMessage;
import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectContactAdapter;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForwardSelectContactActivity extends SelectContactActivity {
    private static final String logTag = ForwardSelectContactActivity.class.getSimpleName();
    /**
     * The single message forwarded when sendAsSingle is true; it comes from the MESSAGE extra.
     */
    private Message forwardMessage;
    private ArrayList<SelectedContactInfo> selectedContacts2;
    private SelectContactAdapter adapter2;
    private boolean isMultiSelect;
    private boolean sendAsSingle;
    /**
     * Messages forwarded one by one when sendAsSingle is false; updateCountText replaces this list
     * with the MESSAGE_LIST extra.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    private String myName;
    /**
     * Set from the CREATE_NEW_CHAT extra, default true; when false, the current user's own entry
     * is left out of the multi-select targets.
     */
    private boolean skipSelfConversation = true;

    /**
     * Contact cards are rebuilt from the original card's id, name and image plus the current user
     * id and myName; any other content is reused as is in a new Message addressed to targetId. No
     * send callback is passed, so results are not observed here.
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

    /**
     * Builds one dialog per call; selectedList holds the picked users' staff records from
     * loadStaffInfo, and in the group branch buildGroupName inserts into it.
     */
    private void showConfirmDialog(final ArrayList<StaffInfo> selectedList) {
        final ForwardConfirmDialog dialog = new ForwardConfirmDialog(this);
        dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        dialog.setTitle(getString(R.string.rce_selected_contact_title));
        float portraitSize = getResources().getDimension(R.dimen.rce_dimen_size_75);


        // number of selected staff portraits used for the combined group avatar
        int memberCount = selectedList.size() > 8 ? 9 : (selectedList.size() + 1);

        final List<UserInfo> userInfos = new ArrayList<>();
        final List<String> memberIds = new ArrayList<>();
        // memberIds lists the current user first and then every picked user, so its size is one
        // more than selectedList's: more than two ids selects the new-group branch, exactly two
        // the private branch.
        memberIds.add(IMTask.IMLibApi.getCurrentUserId());


        for (StaffInfo staff : selectedList) {
            memberIds.add(staff.getUserId());
        }

        final List<SelectedContactInfo> selected = new ArrayList<>();

        // Reads the inherited selection map, which also holds contacts seeded from the
        // SELECTED_CONTACTS extra; these entries, not selectedList, are the multi-select targets.
        for (SelectedContactInfo info : getSelectedContacts().values()) {
            // Only when skipSelfConversation is false are entries whose id equals the current
            // user id dropped.
            if (!skipSelfConversation && info.getUserId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                continue;
            }
            // An entry with no conversation type is treated as a user: a PRIVATE-typed copy is
            // added, so the entry in the selection map stays unchanged.
            if (info.getConversationType() == null) {
                SelectedContactInfo temp = new SelectedContactInfo();
                temp.setConversationType(Conversation.ConversationType.PRIVATE);
                temp.setName(info.getName());
                temp.setPortrait(info.getPortrait());
                temp.setUserId(info.getUserId());
                selected.add(temp);

            } else {
                selected.add(info);
            }
        }
        if (isMultiSelect) {
            //多选转发
            dialog.setSelectedContacts(selected);
            dialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
                @Override
                public void onSend() {
                    int index = 0;
                    // index counts contacts so that each contact's sends are offset after the
                    // previous contact's.
                    for (final SelectedContactInfo contact : selected) {
                        final Conversation.ConversationType type = contact.getConversationType();
                        // Single message: contact k is sent k * 300 ms after confirming, e.g. the
                        // third contact at 600 ms.
                        if (sendAsSingle) {
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendForwardMessage(contact.getUserId(), type, forwardMessage);
                                }
                            }, index * 300);
                            index++;
                        } else {
                            // List mode: each contact's batch starts after list size * 300 ms
                            // times its index, and its messages follow i * 300 ms apart. With 3
                            // messages, the second contact's batch starts at 900 ms and sends at
                            // 900, 1200 and 1500 ms.
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < forwardMessages.size(); i++) {
                                        final int finalI = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendForwardMessage(contact.getUserId(), type, forwardMessages.get(finalI));
                                            }
                                        }, i * 300);
                                    }
                                }
                            }, (forwardMessages.size() * 300) * index);
                            index++;
                        }
                    }
                    // The toast and finish happen at once, before the delayed sends run on the
                    // background handler. FORWARD_SUCCESS_RETURN is the same code onActivityResult passes upward.
                    Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_SHORT).show();
                    setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (memberIds.size() > 2) {
            //新建群聊
            StringBuilder sb = new StringBuilder();
            // Runs before buildGroupName prepends the current user, so only picked staff are read
            // here: 3 picked gives memberCount 4 and 3 entries, 12 picked gives memberCount 9 and
            // 9 entries; the current user is added at index 0 afterwards, giving 4 or 10
            // portraits.
            for (int i = 0; i < memberCount && i < selectedList.size(); i++) {
                StaffInfo staffInfo = selectedList.get(i);
                Uri imgUri = TextUtils.isEmpty(staffInfo.getPortraitUrl()) ? null : Uri.parse(staffInfo.getPortraitUrl());
                userInfos.add(new UserInfo(staffInfo.getUserId(), staffInfo.getName(), imgUri));
            }

            // buildGroupName inserts the current user's StaffInfo at index 0 of selectedList, so
            // the count appended next includes the current user: 3 picked users show a count of 4.
            final String groupName = buildGroupName(selectedList);
            sb.append(groupName);
            sb.append(getString(R.string.rce_counts, selectedList.size()));
            dialog.setSelectedNames(sb.toString());

            // The current user's portrait goes first in the avatar inputs; an absent URL yields a
            // null Uri.
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            String itemUri = myStaffInfo.getPortraitUrl();
            userInfos.add(0, new UserInfo(myStaffInfo.getUserId(), myStaffInfo.getName(), itemUri != null ? Uri.parse(itemUri) : null));
            String salt = Utils.shortMD5(memberIds);
            // The bitmap arrives through a runnable posted to the main handler, so dialog.show
            // below runs first and the dialog appears before its portrait is set.
            PortraitUtils.getInstance().assembleAvatar(salt, (int) portraitSize, new PortraitUtils.CreatePortraitCallback() {
                @Override
                public void onCreated(final Bitmap bitmap, File file) {
                    // The bitmap is handed to the dialog through RceApp.mainHandler rather than set
                    // directly in the callback.
                    RceApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setPortraitBitmap(bitmap);
                        }
                    });
                }

                @Override
                public void onError() {
                    RceLog.e(logTag, "createPortrait error");
                }
            }, userInfos);

            dialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
                @Override
                public void onSend() {
                    // The group is created with the built name, an empty second argument and
                    // memberIds; forwarding waits for the new group id delivered to
                    // onSuccessOnUiThread.
                    GroupTask.getInstance().createGroup(groupName, "", memberIds, new SimpleResultCallback() {

                        public void onGroupCreated(String groupId) {

                            // Unlike multi-select, a single message is sent at once, and list
                            // messages are spaced i * 300 ms from group creation.
                            if (sendAsSingle) {
                                if (forwardMessage != null) {
                                    sendForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessage);
                                }
                            } else {
                                for (int i = 0; i < forwardMessages.size(); i++) {
                                    final int finalI = i;
                                    TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                                        }
                                    }, i * 300);
                                }
                            }

                            Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_SHORT).show();
                            setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                            finish();
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            // On failure nothing is sent and the screen stays open; only the base
                            // callback's handling runs.
                            super.onFailOnUiThread(errorCode);
                        }

                        @Override
                        public void onSuccessOnUiThread(Object result) {
                            // The result is the new group's id as a String.
                            onGroupCreated((String) result);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        } else if (memberIds.size() == 2) {
            //私聊转发
            final String userId = selectedList.get(0).getUserId();
            dialog.setSelectedNames(selectedList.get(0).getName());
            // An empty portrait URL falls back to a default avatar generated from the user's name
            // and id.
            dialog.setPortraitUrl(TextUtils.isEmpty(selectedList.get(0).getPortraitUrl()) ?DefaultPortraitGenerate
                    .generateDefaultAvatar(selectedList.get(0).getName(), userId):selectedList.get(0).getPortraitUrl());
            dialog.setDefaultPortraitRes(R.drawable.rce_default_portrait);
            dialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
                @Override
                public void onSend() {
                    // Same timing as the group branch: a single message goes at once, a list is
                    // spaced 300 ms apart starting at 0 ms.
                    if (sendAsSingle) {
                        if (forwardMessage != null) {
                            sendForwardMessage(userId, Conversation.ConversationType.PRIVATE, forwardMessage);
                        }
                    } else {
                        for (int i = 0; i < forwardMessages.size(); i++) {
                            final int finalI = i;
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendForwardMessage(userId, Conversation.ConversationType.PRIVATE, forwardMessages.get(finalI));
                                }
                            }, i * 300);
                        }
                    }

                    Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_forward__message_success), Toast.LENGTH_SHORT).show();
                    setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        }
        // Called after the branch above has set the listener, so confirming uses the send path
        // chosen there.
        dialog.show();
    }

    /**
     * Modifies its argument: the current user's StaffInfo is inserted at index 0 before names are
     * joined. Names that are empty or longer than 10 characters are skipped; joining stops when
     * the next name would push the length past 10 or once it reaches 10, and a trailing separator
     * is dropped. Example: current user Ann with picked Bob and Carol gives Ann、 (4), Ann、Bob、
     * (8), then 8 + 5 > 10 stops, returning Ann、Bob. If every name is skipped the result is empty.
     */
    private String buildGroupName(ArrayList<StaffInfo> selectedList) {
        String groupName = "";
        selectedList.add(0, CacheTask.getInstance().getMyStaffInfo());
        for (StaffInfo info : selectedList) {
            if (TextUtils.isEmpty(info.getName())
                    || info.getName().length() > 10) {
                continue;
            }

            if (groupName.length() + info.getName().length() > 10) {
                break;
            }

            groupName += (info.getName() + "、");
            if (groupName.length() >= 10) {
                break;
            }
        }
        if (groupName.endsWith("、")) {
            groupName = groupName.substring(0, groupName.length() - 1);
        }

        return groupName;
    }


    /**
     * Ids from getSelectConfig().getSelectedIds() are removed before the fetch, so those users are
     * not in the staff list the dialog receives.
     */
    private void loadStaffInfo(ArrayList<String> selectedUsers) {
        ArrayList<String> needGetStaff = new ArrayList<>();
        needGetStaff.addAll(selectedUsers);
        needGetStaff.removeAll(getSelectConfig().getSelectedIds());
        UserTask.getInstance().getStaffInfoList(needGetStaff, new SimpleResultCallback() {

            public void onStaffInfoLoaded(List<StaffInfo> staffList) {
                showConfirmDialog((ArrayList<StaffInfo>) staffList);
            }


            @Override
            public void onSuccessOnUiThread(Object result) {
                onStaffInfoLoaded((List<StaffInfo>) result);
            }
        });
    }

    /**
     * Reads the forwarding extras (single message by default, multi-select off by default) and
     * caches the current user's name for contact cards. It then puts each preselected contact into
     * the inherited selection map keyed by user id, so a duplicate id keeps the later entry.
     */
    private void updateCountText() {
        selectedContacts2 = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            sendAsSingle = intent.getBooleanExtra(ForwardExtras.SINGLE_TRANSMIT, true);
            isMultiSelect = intent.getBooleanExtra(ForwardExtras.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(ForwardExtras.MESSAGE);
            forwardMessages = intent.getParcelableArrayListExtra(ForwardExtras.MESSAGE_LIST);
            if (intent.getParcelableArrayListExtra(ForwardExtras.SELECTED_CONTACTS) != null) {
                selectedContacts2 = intent.getParcelableArrayListExtra(ForwardExtras.SELECTED_CONTACTS);
            }
            skipSelfConversation = getIntent().getBooleanExtra(ForwardExtras.CREATE_NEW_CHAT, true);
        }
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (null != myStaffInfo) {
            myName = myStaffInfo.getName();
        }
        // Needs adapter2, which only createAdapter assigns; check marks and the confirm button
        // state are refreshed after each put.
        if (selectedContacts2 != null) {
            for (SelectedContactInfo info : selectedContacts2) {
                getSelectedContacts().put(info.getUserId(), info);
                adapter2.refreshCheckStates();
                updateConfirmState();
            }
        }
    }

    @Override
    public SelectContactAdapter createAdapter() {
        adapter2 = super.createAdapter();
        return adapter2;
    }

    @Override
    protected void onSelectFinished(ArrayList<String> selectedUsers, ArrayList<String> selectedGroups,
            ArrayList<String> selectedDepartments) {
        // Only picked users are forwarded from here; picked groups and departments are ignored.
        loadStaffInfo(selectedUsers);
    }

    @Override
    public void onSelectAllClick() {
        // Select-all is replaced by a toast naming a limit of 10; nothing is selected.
        Toast.makeText(this, getString(R.string.rce_forward_message_exceed_max_limit, 10), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FORWARD_RECALL_BACK and FORWARD_SUCCESS_RETURN from a child screen are passed upward and close this screen too.
        if (resultCode == IntentRequestCode.FORWARD_RECALL_BACK) {
            setResult(IntentRequestCode.FORWARD_RECALL_BACK);
            finish();
        } else if (resultCode == IntentRequestCode.FORWARD_SUCCESS_RETURN) {
            setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
            finish();
        } else {
            // Any other result refreshes check marks before the base handling.
            adapter2.refreshCheckStates();
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate because it needs adapter2 when preselected contacts exist.
        updateCountText();
        // Registration lets onEventMainThread receive recall events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any recall event closes the screen, whichever message was recalled. In multi-message mode
     * the caller also receives FORWARD_RECALL_BACK.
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
