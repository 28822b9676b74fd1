/*
 * Lets the user pick one or more chats and forwards either a single message or a list of messages
 * to them through the IM kit. onCreate builds the views, reads the forward payload from the
 * launching intent and loads recent conversations in the background. Group and staff details come
 * from the local database and become ForwardTarget records, which are sorted newest first by an
 * iterative quicksort and shown as adapter rows below fixed action rows. In single mode one tap
 * confirms and sends; in multi mode up to 10 targets collect in a static map exposed through
 * getSelectedContacts and are sent on confirm. A search swaps the list to group and staff hits,
 * and results from child screens or recall events can close the screen with a result code.
 */
package cn.rongcloud.rce.ui.forward;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.contactcard.message.ContactMessage;
import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.RobotUserInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ForwardActivity extends BaseActivity {
    /**
     * Current multi-select picks, keyed by target id. LinkedHashMap keeps tap order, so the
     * confirm dialog lists targets in the order they were picked. Because the map is static it
     * outlives the instance until onDestroy clears it, and each new instance replaces it in
     * initViews.
     */
    private static LinkedHashMap<String, SelectedContactInfo> selectedContacts;
    /**
     * Holds the map this instance created in initViews. onDestroy compares the static field
     * against it, so an instance clears the static map only while it still holds that instance's
     * own map.
     */
    private LinkedHashMap<String, SelectedContactInfo> ownSelectedContacts;
    /**
     * True when the adapter list currently holds an ActionItem. refreshMoreRow recomputes it and
     * uses it to decide whether to drop or restore the create-new-chat row.
     */
    boolean hasMoreRow = false;
    /**
     * Read when buildRows runs, so rows built before a mode toggle keep their old click behaviour
     * until refreshMoreRow reassigns their listeners.
     */
    private boolean multiSelect = false;
    private EditText searchEdit;
    /**
     * Row objects checked in multi mode. onActivityResult walks this set to check or uncheck rows
     * by id after a child screen returns.
     */
    private HashSet<ForwardAdapter.ForwardItem> selectedRows;
    private ForwardAdapter adapter;
    private LinearLayout selectedContainer;
    private TextView selectedText;
    private TextView confirmView;
    /**
     * initViews replaces this with the intent's MESSAGE_LIST extra, which is null when the extra
     * is absent. The list sends iterate it only when singleForward is false.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    /**
     * Defaults to true when the launching intent lacks SINGLE_TRANSMIT. True sends forwardMessage;
     * false sends every entry of messages.
     */
    private boolean singleForward;
    private Message forwardMessage;
    private List<ForwardAdapter.ForwardItem> allRows;
    /**
     * Static set of picked ids kept alongside selectedContacts; the selection code adds and
     * removes the same id in both.
     */
    private static HashSet<String> selectedIds;
    /**
     * ForwardTarget records filled by the two database callbacks in loadConversations, groups
     * first and then private chats, before buildRows sorts them in place.
     */
    private List<ForwardTarget> items;

    /**
     * Returns the live static map itself rather than a copy, so callers read the current selection
     * directly.
     */
    public static LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Linear scan for the first staff entry whose user id matches; returns null when none matches,
     * so the row then gets a null name.
     */
    private String getStaffName(String id, List<StaffInfo> infos) {
        String name = null;
        for (StaffInfo info: infos){
            if (info.getUserId().equals(id)){
                name = info.getName();
                break;
            }
        }
        return name;
    }


    /**
     * Same lookup as getStaffName but for the portrait URL; a null or empty result makes
     * loadConversations fall back to a generated default avatar.
     */
    private String getStaffPortraitUrl(String id, List<StaffInfo> infos) {
        String url = null;
        for (StaffInfo info: infos){
            if (info.getUserId().equals(id)){
                url = info.getPortraitUrl();
                break;
            }
        }
        return url;
    }

    /**
     * Flat holder for one candidate target, built from a stored conversation or from a search hit.
     * buildRows copies it into a ContactItem: sentTime drives the newest-first sort, and
     * memberCount is read directly as a field because it has no getter. Fields its builder does
     * not set stay null, false or 0; search hits, for example, keep sentTime 0.
     */
    private class ForwardTarget {
        private String name;
        private String targetId;
        private String portraitUrl;
        private String mobile;
        private String tel;
        private boolean executive;
        private Conversation.ConversationType conversationType;
        private Conversation conversation;
        private long sentTime;
        private GroupInfo.GroupType groupType;
        private int memberCount = 0;

        public ForwardTarget() {
        }
        public long getSentTime() {
            return sentTime;
        }

        public void setMemberCount(int memberCount) {
            this.memberCount = memberCount;
        }

        public void setSentTime(long sentTime) {
            this.sentTime = sentTime;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public void setConversation(Conversation conversation) {
            this.conversation = conversation;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the display name given to setName; it is null when no matching group or staff
         * record was found.
         */
        public String getName2() {
            return name;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getTargetId() {
            return targetId;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public void setExecutive(boolean executive) {
            this.executive = executive;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public String getMobile() {
            return mobile;
        }

        public String getTel() {
            return tel;
        }

        public boolean isExecutive() {
            return executive;
        }
    }

    /**
     * Returns the first GroupInfo whose id matches, or null. loadConversations uses it so the
     * group type is set only for cached groups.
     */
    private GroupInfo findGroup(String id, List<GroupInfo> groupInfos) {
        GroupInfo group = null;
        for (GroupInfo info : groupInfos) {
            if (info.getId().equals(id)) {
                group = info;
                break;
            }
        }
        return group;
    }

    /**
     * Returns the matching group's member count, or 0 when the id is not among groupInfos, so an
     * uncached group shows 0 members.
     */
    private int getGroupMemberCount(String id, List<GroupInfo> groupInfos) {
        int count = 0;
        for (GroupInfo info : groupInfos) {
            if (info.getId().equals(id)) {
                count = info.getMemberCnt();
                break;
            }
        }
        return count;
    }

    /**
     * Returns the matching group's portrait URL, or null when the group is not in groupInfos.
     */
    private String getGroupPortraitUrl(String id, List<GroupInfo> groupInfos) {
        String url = null;
        for (GroupInfo info : groupInfos) {
            if (info.getId().equals(id)) {
                url = info.getPortraitUrl();
                break;
            }
        }
        return url;
    }

    /**
     * Returns the matching group's name, or null when the group is not in groupInfos.
     */
    private String getGroupName(String id, List<GroupInfo> groupInfos) {
        String name = null;
        for (GroupInfo info : groupInfos) {
            if (info.getId().equals(id)) {
                name = info.getName();
                break;
            }
        }
        return name;
    }

    private void initViews() {
        // Creates fresh selection containers for this instance. The static ones replace whatever
        // an earlier instance left, and ownSelectedContacts records which map this instance owns.
        selectedRows = new HashSet<>();
        selectedIds = new HashSet<>();
        selectedContacts = new LinkedHashMap<>();
        ownSelectedContacts = selectedContacts;
        items = new ArrayList<>();
        RecyclerView listView = (RecyclerView) findViewById(R.id.rv_select_forward_contact);
        selectedContainer = (LinearLayout) findViewById(R.id.ll_selected_show_view);
        selectedText = (TextView) findViewById(R.id.tv_selected_show_view);
        confirmView = (TextView) findViewById(R.id.tv_selected_confirm);
        adapter = new ForwardAdapter(this);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        // Runs only after selectedContacts, selectedText and confirmView are set, because
        // updateButtons reads all three. With an empty map both buttons start unclickable and
        // gray.
        updateButtons();
        selectedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectedDetailActivity.class);
                // Request code REMOVE_ITEMS is handled in onActivityResult, where it removes the entries
                // dropped on the detail screen.
                startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmForward();
            }
        });
        // The payload is read last. Without an intent, singleForward keeps false, forwardMessage
        // stays null and messages stays the empty list set at its declaration.
        Intent intent = getIntent();
        if (intent != null) {
            singleForward = intent.getBooleanExtra(ForwardExtras.SINGLE_TRANSMIT, true);
            // forwardMessage is the payload when singleForward is true; getParcelableExtra returns
            // null when the extra is missing.
            forwardMessage = intent.getParcelableExtra(ForwardExtras.MESSAGE);
            messages = intent.getParcelableArrayListExtra(ForwardExtras.MESSAGE_LIST);
        }
    }

    private void loadConversations() {
        // rows is the one list object handed to the adapter below and also captured by the async
        // callbacks, so conversation rows appended later appear once the staff callback calls
        // notifyDataSetChanged.
        final List<ForwardAdapter.ForwardItem> rows = new ArrayList<>();
        ForwardAdapter.DividerItem divider = new ForwardAdapter.DividerItem();
        // Head rows go in a fixed order: create-new-chat at index 0, then select-group, then a
        // divider. refreshMoreRow depends on create-new-chat being at index 0 when it removes that
        // row in multi mode.
        ForwardAdapter.ActionItem createChatItem = new ForwardAdapter.ActionItem(getString(R.string.rce_select_forward_create_new_chat), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                intent.putExtra(ForwardExtras.IS_FORWARD, true);
                intent.putExtra(ForwardExtras.SINGLE_TRANSMIT, singleForward);
                intent.putExtra(ForwardExtras.CREATE_NEW_CHAT, true);
                intent.putExtra(ForwardExtras.MESSAGE, forwardMessage);
                intent.putExtra(ForwardExtras.MESSAGE_LIST, messages);
                // Request FORWARD_NEW_CONTACT. A result code of FORWARD_SUCCESS_RETURN or FORWARD_RECALL_BACK from that screen closes this one (see
                // onActivityResult).
                startActivityForResult(intent, IntentRequestCode.FORWARD_NEW_CONTACT);
            }
        });
        ForwardAdapter.ActionItem selectGroupItem = new ForwardAdapter.ActionItem(getString(R.string.rce_select_forward_select_group), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current picks into a list so the group screen receives them, together
                // with the payload, as a parcelable array extra.
                ArrayList<SelectedContactInfo> selecteds = new ArrayList<>();
                for (SelectedContactInfo info : selectedContacts.values()) {
                    selecteds.add(info);
                }
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectGroupActivity.class);
                intent.putExtra(ForwardExtras.IS_FORWARD, true);
                intent.putExtra(ForwardExtras.SINGLE_TRANSMIT, singleForward);
                intent.putExtra(ForwardExtras.MESSAGE, forwardMessage);
                intent.putExtra(ForwardExtras.MESSAGE_LIST, messages);
                intent.putParcelableArrayListExtra(ForwardExtras.SELECTED_CONTACTS, selecteds);
                startActivityForResult(intent, IntentRequestCode.FORWARD_GROUP);
            }
        });
        rows.add(createChatItem);
        rows.add(selectGroupItem);
        rows.add(divider);
        // Asynchronous: the callback chain below runs after this method returns, so the adapter
        // first shows only the three head rows.
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(final List<Conversation> conversations) {
                List<String> groupIds = new ArrayList<String>();
                List<String> privateIds = new ArrayList<>();
                // Splits target ids by type for the two database lookups. The approval robot's
                // private chat is skipped, and every other non-group conversation, not only
                // PRIVATE ones, goes into privateIds.
                for (Conversation c : conversations) {
                    if (c.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        groupIds.add(c.getTargetId());
                    } else if (c.getConversationType() == Conversation.ConversationType.PRIVATE && c.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                        continue;
                    } else {
                        privateIds.add(c.getTargetId());
                    }
                }
                // Group details come from the local database. Group targets are added to items
                // before the staff query starts, so all group targets precede private ones until
                // buildRows sorts them.
                GroupTask.getInstance().getGroupInfosFromDb(groupIds, new SimpleResultCallback<List<GroupInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupInfo> groupInfos) {
                        for (Conversation conversation : conversations) {
                            ForwardTarget item = new ForwardTarget();
                            item.setConversation(conversation);
                            if (conversation.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                                item.setSentTime(conversation.getSentTime());
                                // A group missing from groupInfos still gets a row, with a null
                                // name and portrait and a member count of 0.
                                item.setMemberCount(getGroupMemberCount(conversation.getTargetId(), groupInfos));
                                item.setName(getGroupName(conversation.getTargetId(), groupInfos));
                                item.setPortraitUrl(getGroupPortraitUrl(conversation.getTargetId(), groupInfos));
                                item.setConversationType(Conversation.ConversationType.GROUP);
                                item.setTargetId(conversation.getTargetId());
                                // The group type is set only when the group is cached; otherwise
                                // it stays null.
                                if (findGroup(conversation.getTargetId(), groupInfos) != null) {
                                    item.setGroupType(findGroup(conversation.getTargetId(), groupInfos).getType());
                                }
                                items.add(item);
                            }
                        }
                        // This lookup is nested so it starts only after the group targets are in
                        // items.
                        UserTask.getInstance().getStaffInfoList(privateIds, new SimpleResultCallback<List<StaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                                for (Conversation conversation : conversations) {
                                    RobotUserInfo robotUserInfo = UserTask.getInstance().getRobotUserInfoFromDb(conversation.getTargetId());
                                    // Skips the approval robot and any private chat whose cached
                                    // user record has type ROBOT. Conversations of other types
                                    // pass this check but fail the PRIVATE check below, so they
                                    // are not added either.
                                    if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE && (conversation.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId()) || robotUserInfo != null && robotUserInfo.getUserType() == UserType.ROBOT)) {
                                        continue;
                                    } else {
                                        ForwardTarget item = new ForwardTarget();
                                        item.setConversation(conversation);
                                        if (conversation.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                                            item.setSentTime(conversation.getSentTime());
                                            item.setName(getStaffName(conversation.getTargetId(), staffInfos));
                                            item.setConversationType(Conversation.ConversationType.PRIVATE);
                                            item.setTargetId(conversation.getTargetId());
                                            String portraitUrl = getStaffPortraitUrl(conversation.getTargetId(), staffInfos);
                                            // Falls back to an avatar generated from the name and
                                            // id when no portrait URL is known, for example for a
                                            // staff member missing from staffInfos.
                                            item.setPortraitUrl(TextUtils.isEmpty(portraitUrl) ? DefaultPortraitGenerate.generateDefaultAvatar(getStaffName(conversation.getTargetId(), staffInfos), conversation.getTargetId()) : portraitUrl);
                                            items.add(item);
                                        }
                                    }
                                }
                                // This local items shadows the field. It holds the sorted
                                // ContactItems built from all collected targets and is appended
                                // after the divider in the shared rows list.
                                List<ForwardAdapter.ForwardItem> items = buildRows(ForwardActivity.this.items);
                                if (items != null) {
                                    rows.addAll(items);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            // On failure nothing is appended, so the list keeps only the three head rows.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
        // Assigned synchronously, before the callbacks fill it. The search box restores this same
        // list object when its text is cleared.
        allRows = rows;
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns targets into ContactItems, sorting the input list in place newest first. Null or empty
     * input returns an empty list, which also keeps sortItems from running on an empty list.
     */
    private List<ForwardAdapter.ForwardItem> buildRows(List<ForwardTarget> items) {
        List<ForwardAdapter.ForwardItem> rows = new ArrayList<>();
        if (items == null || items.size() == 0) {
            return rows;
        }
        sortItems(items);
        for (final ForwardTarget entry: items) {
            final String name = entry.getName2();
            final String portrait = entry.getPortraitUrl();
            final ForwardAdapter.ContactItem contact = new ForwardAdapter.ContactItem();
            GroupInfo.GroupType groupType = entry.getGroupType();
            contact.setConversationType(entry.getConversationType());
            contact.setName(name);
            contact.setValue(entry.getTargetId());
            contact.setPortraitUrl(portrait);
            contact.setGroupType(groupType);
            // memberCount is read as a field. Mobile becomes the subtitle, tel becomes the detail,
            // and the executive flag is stored as the checked flag, which the multi-select
            // listener copies back into ForwardContactInfo.
            contact.setMemberCount(entry.memberCount);
            contact.setSubtitle(entry.getMobile());
            contact.setDetail(entry.getTel());
            contact.setChecked(entry.isExecutive());
            // The listener is fixed here from the current multiSelect value.
            if (multiSelect) {
                contact.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row that is already picked removes its id from selectedIds,
                        // selectedRows and selectedContacts together, then refreshes the buttons
                        // and the list.
                        if (selectedContacts.keySet().contains(contact.getValue())) {
                            selectedIds.remove(contact.getValue());
                            selectedRows.remove(contact);
                            selectedContacts.remove(contact.getValue());
                            updateButtons();
                            contact.setSelected(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Cap of 10 targets: with 9 picked, the tap adds the tenth; with 10
                            // already picked, the next tap only shows the limit toast with 10 as
                            // its argument.
                            if (selectedContacts.size() < 10) {
                                selectedIds.add(contact.getValue());
                                selectedRows.add(contact);
                                contact.setSelected(true);
                                // Stored as ForwardContactInfo, which confirmForward recognizes by
                                // instanceof. It carries the row's type, member count, group type
                                // and contact fields.
                                ForwardContactInfo selectedContact = new ForwardContactInfo();
                                selectedContact.setId(contact.getValue());
                                selectedContact.setPortraitUrl(contact.getPortraitUrl());
                                selectedContact.setName(contact.getName());
                                selectedContact.setConversationType(contact.getConversationType());
                                selectedContact.setMemberCount(entry.memberCount);
                                selectedContact.setGroupType(contact.getGroupType());
                                selectedContact.setMobile(contact.getSubtitle());
                                selectedContact.setTel(contact.getDetail());
                                selectedContact.setExecutive(contact.isChecked());
                                selectedContacts.put(contact.getValue(), selectedContact);
                                updateButtons();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ForwardActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, 10), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                contact.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Single mode: the tap opens a one-target confirm dialog showing this
                        // row's name and portrait.
                        hideKeyboard();
                        final ForwardConfirmDialog forwardConfirmDialog = new ForwardConfirmDialog(ForwardActivity.this);
                        forwardConfirmDialog.setTitle(getString(R.string.rce_selected_contact_title));
                        forwardConfirmDialog.setSelectedNames(name);
                        forwardConfirmDialog.setPortraitUrl(portrait);
                        forwardConfirmDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                        forwardConfirmDialog.setDefaultPortraitRes(contact.getPortraitRes());
                        forwardConfirmDialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
                            @Override
                            public void onSend() {
                                // A single message is sent at once. A list is sent one message per
                                // 300 ms on the background handler, in list order; three messages
                                // go at 0, 300 and 600 ms.
                                if (singleForward) {
                                    sendForwardMessage(entry.getTargetId(), entry.getConversationType(), forwardMessage);
                                } else {
                                    for (int i = 0; i < messages.size(); i++) {
                                        final int index = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendForwardMessage(entry.getTargetId(), entry.getConversationType(), messages.get(index));
                                            }
                                        }, i * 300);
                                    }
                                }
                                // The toast, the result and finish happen right after scheduling,
                                // so any delayed sends run after this screen has closed.
                                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                // FORWARD_SUCCESS tells the caller that the forward was sent. Child screens
                                // that return FORWARD_SUCCESS_RETURN are mapped to this same code.
                                setResult(IntentRequestCode.FORWARD_SUCCESS);
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        forwardConfirmDialog.show();
                    }
                });
            }
            rows.add(contact);
        }
        return rows;
    }

    // Sorts by sent time, newest first, with an iterative quicksort.
    private void sortItems(List<ForwardTarget> items) {
        quickSort(items,0,items.size()-1);
    }

    /**
     * Iterative quicksort over lt from l to h, using sk as an explicit stack of bounds. Bounds are
     * pushed high then low, so each pop yields low first. Each round partitions one range and
     * pushes its left and right sub-ranges only when they hold at least two elements. Example with
     * sent times [5, 9, 1, 7]: the first partition puts 5 at index 2, giving [7, 9, 5, 1]; only
     * the range 0..1 is pushed, and partitioning it gives [9, 7, 5, 1].
     */
    private void quickSort(List<ForwardTarget> lt, int l, int h) {
        int i,j,m;
        LinkedList<Integer> sk = new LinkedList<>();
        // A range with fewer than two elements needs no work; this includes an empty list, where h
        // is -1.
        if(l<h)  {
            sk.push(h);
            sk.push(l);
            while (!sk.isEmpty()){
                i=sk.pop();
                j=sk.pop();
                m=partition(lt,i,j);
                // i < m-1 means the left part holds at least two items; the test below does the
                // same for the right part.
                if(i<m-1){
                    sk.push(m-1);
                    sk.push(i);
                }
                if(j>m+1){
                    sk.push(j);
                    sk.push(m+1);
                }
            }
        }
    }

    /**
     * Hole-based partition with items[l] as pivot. From the right it skips items with sentTime at
     * or below the pivot and moves the first newer one into the hole at l. From the left it skips
     * items at or above the pivot and moves the first older one into the hole at h. When l meets h
     * the pivot fills that slot and its index is returned, with newer or equal items before it and
     * older or equal items after it.
     */
    private int partition(List<ForwardTarget> items, int l, int h) {
        ForwardTarget it = items.get(l);
        while (l < h) {
            // Both scans skip items equal to the pivot, so ties can end up on either side without
            // being swapped.
            while (l < h && items.get(h).getSentTime() <= it.getSentTime()) {
                --h;
            }
            items.set(l, items.get(h));
            while (l < h && items.get(l).getSentTime() >= it.getSentTime()) {
                ++l;
            }
            items.set(h, items.get(l));
        }
        items.set(l, it);
        return l;
    }

    private void confirmForward() {
        ForwardConfirmDialog forwardConfirmDialog = new ForwardConfirmDialog(this);
        forwardConfirmDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        forwardConfirmDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
        List<String> contactIds = new ArrayList<>();
        contactIds.add(IMTask.IMLibApi.getCurrentUserId());
        contactIds.addAll(selectedContacts.keySet());
        // Snapshot of the picks taken when the dialog opens. onSend iterates this list, not the
        // live map.
        final List<SelectedContactInfo> selected = new ArrayList<>();
        selected.addAll(selectedContacts.values());
        forwardConfirmDialog.setSelectedContacts(selected);
        forwardConfirmDialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
            @Override
            public void onSend() {
                // i counts targets and sets each target's start delay.
                int i = 0;
                for (SelectedContactInfo info : selected) {
                    Conversation.ConversationType type;
                    String targetId;
                    // Rows picked on this screen are stored as ForwardContactInfo. Entries
                    // returned from the contact picker (request TO_FORWARD_SELECT_ACTIVITY) are plain
                    // SelectedContactInfo.
                    if (info instanceof ForwardContactInfo) {
                        type = ((ForwardContactInfo) info).getConversationType();
                        targetId = ((ForwardContactInfo) info).getId();
                    } else {
                        type = info.getConversationType();
                        targetId = info.getId();
                    }
                    // One message: target k is sent at k × 300 ms, so three targets go at 0, 300
                    // and 600 ms.
                    if (singleForward) {
                        final Conversation.ConversationType conversationType = type;
                        final String id = targetId;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendForwardMessage(id, conversationType, forwardMessage);
                            }
                        }, i * 300);
                        i = i + 1;
                    } else {
                        // Message list: target k starts at messages.size() × 300 × k ms and then
                        // sends its messages 300 ms apart. With 2 messages and 3 targets, sends
                        // happen at 0 and 300 ms for the first target, 600 and 900 for the second
                        // and 1200 and 1500 for the third, so no two sends share a slot.
                        final Conversation.ConversationType conversationType = type;
                        final String id = targetId;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int j = 0; j < messages.size(); j++) {
                                    final int index = j;
                                    TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendForwardMessage(id, conversationType, messages.get(index));
                                        }
                                    }, j * 300);
                                }
                            }
                        }, messages.size() * 300 * i);
                        i = i + 1;
                    }
                }
                // The toast, the result and finish come before the delayed sends, whose runnables
                // run on the background handler after the screen closes.
                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
                setResult(IntentRequestCode.FORWARD_SUCCESS);
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        forwardConfirmDialog.show();
    }

    /**
     * Builds a new Message addressed to the target instead of resending the original. Contact
     * cards are rebuilt with the current user as sender; any other content object is attached as
     * is.
     */
    private void sendForwardMessage(String targetId, Conversation.ConversationType conversationType, Message forwardMessage) {
        if (forwardMessage.getContent() != null && forwardMessage.getContent() instanceof ContactMessage) {
            String portraitUrl = ((ContactMessage) forwardMessage.getContent()).getImgUrl();
            if (TextUtils.isEmpty(portraitUrl) || portraitUrl.toLowerCase().startsWith("file://")) {
                portraitUrl = null;
            }
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            // Falls back to an empty sender name when no staff record for the current user is
            // cached.
            String myName = myStaffInfo != null ? myStaffInfo.getName() : "";
            Message m = Message.obtain(targetId, conversationType, ContactMessage.obtain(
                    ((ContactMessage) forwardMessage.getContent()).getId(),
                    ((ContactMessage) forwardMessage.getContent()).getName(),
                    portraitUrl,
                    RongIM.getInstance().getCurrentUserId(),
                    myName, null));
            // The remaining arguments, including the callback, are null, so this method does not
            // observe the send result.
            IMTask.IMKitApi.sendMessage(m, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        } else {
            Message m = Message.obtain(targetId, conversationType, forwardMessage.getContent());
            IMTask.IMKitApi.sendMessage(m, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        }
    }

    /**
     * Builds the selection label. Entries with a null conversation type count toward neither
     * total. With no groups it shows the whole map size; with only groups it shows the group
     * count; otherwise it joins both, e.g. 2 private chats and 1 group give the contact text for 2
     * followed by the group text for 1.
     */
    private void updateSelectedCount() {
        if (selectedContacts != null && selectedText != null) {
            int groupCount = 0;
            int contactCount = 0;
            for (SelectedContactInfo info : selectedContacts.values()) {
                if (info.getConversationType() != null) {
                    if (info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        groupCount++;
                    } else {
                        contactCount++;
                    }
                }
            }
            if (groupCount == 0) {
                selectedText.setText(getString(R.string.rce_selected_contacts_count, selectedContacts.size()));
            } else {
                if (contactCount == 0) {
                    selectedText.setText(getString(R.string.rce_selected_only_group, groupCount));
                } else {
                    String text = getString(R.string.rce_selected_contacts_count, contactCount) + getString(R.string.rce_selected_groups_count, groupCount);
                    selectedText.setText(text);
                }
            }
        }
    }

    /**
     * Reports the mode flag that the title-bar toggle switches.
     */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Send and detail are enabled only if at least one entry reports isEnabled().
     * selectedContacts must be non-null, so this method cannot run before initViews or after
     * onDestroy.
     */
    protected void updateButtons() {
        // Counts only entries whose isEnabled() is true; updateSelectedCount refreshes the label
        // text from all entries.
        int addCount = 0;
        for (SelectedContactInfo info : selectedContacts.values()) {
            if (info.isEnabled())
                addCount++;
        }
        // Both buttons follow one rule: clickable and primary-colored when addCount > 0, gray and
        // unclickable otherwise.
        selectedText.setClickable(addCount > 0);
        selectedText.setTextColor(addCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        updateSelectedCount();
        confirmView.setClickable(addCount > 0);
        confirmView.setTextColor(addCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    /**
     * Uses the search box's window token, so it needs searchEdit, which onCreateActionBar assigns.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Request REMOVE_ITEMS is the selected-detail screen. Request TO_FORWARD_SELECT_ACTIVITY is the more-contacts picker, which
     * returns RESULT_BACK. Codes FORWARD_SUCCESS_RETURN and FORWARD_RECALL_BACK from any child close this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK results are matched by request code; only REMOVE_ITEMS is handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 多选时删除选中的item
                case IntentRequestCode.REMOVE_ITEMS:
                    // Expects data carrying the REMOVED id list. Only ids still present in
                    // selectedContacts are acted on: the id leaves selectedIds, the buttons
                    // refresh, and any row in selectedRows with that value is unchecked.
                    ArrayList<String> removes = data.getStringArrayListExtra(ForwardExtras.REMOVED);
                    for (String s : removes) {
                        if (selectedContacts.keySet().contains(s)) {
                            selectedIds.remove(s);
                            updateButtons();
                            for (ForwardAdapter.ForwardItem item: selectedRows) {
                                if (item.getValue().equals(s)) {
                                    ((ForwardAdapter.ContactItem) item).setSelected(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

            }
        } else if (resultCode == IntentRequestCode.RESULT_BACK) {
            switch (requestCode) {
                case IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY: {
                    // A null list from the picker is treated as empty, that is, the picker
                    // returned no picks.
                    List<SelectedContactInfo> data1 = data.getParcelableArrayListExtra(ForwardExtras.SELECTED_CONTENTS);
                    if (data1 == null) {
                        data1 = new ArrayList<>();
                    }
                    List<String> selectedContactss = new ArrayList<>();
                    List<String> strings = new ArrayList<>();
                    // First pass: every returned id that is not yet picked is added to selectedIds
                    // and to selectedContacts, storing the picker's own SelectedContactInfo
                    // object, and matching rows in selectedRows are checked.
                    for (int i=0; i<data1.size(); i++) {
                        selectedContactss.add(data1.get(i).getId());
                        if (!selectedIds.contains(data1.get(i).getId())) {
                            selectedIds.add(data1.get(i).getId());
                            selectedContacts.put(data1.get(i).getId(), data1.get(i));
                        }
                        updateButtons();
                        for (ForwardAdapter.ForwardItem item: selectedRows) {
                            if (item.getValue().equals(data1.get(i).getId())) {
                                ((ForwardAdapter.ContactItem) item).setSelected(true);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // selectedIds is copied into strings first because the next pass removes from
                    // selectedIds, and removing from a HashSet while iterating it with for-each
                    // throws ConcurrentModificationException.
                    for (String id: selectedIds) {
                        strings.add(id);
                    }
                    // Second pass: for each picked id absent from the picker's returned list, the
                    // inner loop removes it from selectedIds and selectedContacts, refreshes the
                    // buttons and unchecks rows.
                    for (int j=0; j<strings.size(); j++) {
                        for (ForwardAdapter.ForwardItem item: selectedRows) {
                            if (!selectedContactss.contains(strings.get(j))) {
                                selectedIds.remove(strings.get(j));
                                selectedContacts.remove(strings.get(j));
                                updateButtons();
                                ((ForwardAdapter.ContactItem) item).setSelected(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            }
        } else if (resultCode == IntentRequestCode.FORWARD_SUCCESS_RETURN) {
            // A child screen already forwarded the message, so this screen reports FORWARD_SUCCESS and closes
            // too.
            setResult(IntentRequestCode.FORWARD_SUCCESS);
            finish();
        } else if (resultCode == IntentRequestCode.FORWARD_RECALL_BACK) {
            // Recall result from a child: returns RESULT_OK to this screen's caller and closes.
            setResult(RESULT_OK);
            finish();
        } else {
            // Any other result code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_select_forward_contact);
        // initViews must run first: it creates the adapter and the selection containers that
        // loadConversations and updateButtons use.
        initViews();
        loadConversations();
        // Registration lets onEventMainThread receive recall events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Wires the custom title bar: cancel, the single/multi toggle and the search box.
        View titleBar = actionBar.setActionBar(R.layout.rce_activity_select_forward_contact_title_bar);
        titleBar.findViewById(R.id.tv_select_forward_contact_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before closing, using the search box's token.
                hideKeyboard();
                finish();
            }
        });
        final TextView multiText = (TextView) titleBar.findViewById(R.id.tv_select_forward_contact_multi);
        multiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the mode a tap will switch to, refreshMoreRow rewires the
                // current rows for the new mode, and the selection strip is visible only in multi
                // mode.
                if (multiSelect) {
                    multiText.setText(getString(R.string.rce_select_forward_contact_multi));
                    multiSelect = false;
                    refreshMoreRow(false);
                    selectedContainer.setVisibility(View.GONE);
                } else {
                    multiText.setText(getString(R.string.rce_select_forward_contact_single));
                    multiSelect = true;
                    refreshMoreRow(true);
                    selectedContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit = (EditText) titleBar.findViewById(R.id.ac_et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box restores allRows and shows the toggle. A non-empty key hides the
                // toggle, so the mode cannot change during a search, and starts a search.
                String key = searchEdit.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    multiText.setVisibility(View.VISIBLE);
                    adapter.setItems(allRows);
                    adapter.notifyDataSetChanged();
                } else {
                    multiText.setVisibility(View.GONE);
                    searchContacts(key);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is static, so it is cleared and set to null here when this instance created it.
        // getSelectedContacts returns null afterwards.
        if (selectedContacts != null && selectedContacts == ownSelectedContacts) {
            selectedContacts.clear();
            selectedContacts = null;
        }
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs a group search and then a staff search on the same key. groups collects hits from both
     * callbacks, so the first update shows groups only and the second shows groups plus staff.
     * Each update is built with buildRows, re-checks rows already in selectedContacts and is shown
     * only while the search box still holds key.
     */
    private void searchContacts(String key) {
        final List<ForwardTarget> groups = new ArrayList<>();
        GroupTask.getInstance().searchGroupFromDb(key, new SimpleResultCallback<List<SearchGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> groupInfos) {
                if (groupInfos != null) {
                    for (SearchGroupInfo info : groupInfos) {
                        ForwardTarget group = new ForwardTarget();
                        group.setName(info.getGroupName());
                        group.setPortraitUrl(info.getGroupPortraitUrl());
                        group.setMemberCount(info.getMemberCnt());
                        group.setGroupType(GroupInfo.GroupType.valueOf(info.getType()));
                        group.setConversationType(Conversation.ConversationType.GROUP);
                        group.setTargetId(info.getId());
                        groups.add(group);
                    }
                    List<ForwardAdapter.ForwardItem> rows = buildRows(groups);
                    // Marks result rows whose id is already picked, so a search in multi mode
                    // shows existing picks as checked.
                    if (selectedContacts != null && selectedContacts.size() > 0 && rows != null && rows.size() > 0) {
                        for (SelectedContactInfo selectedItem : selectedContacts.values()) {
                            for (int j = 0; j < rows.size(); j++) {
                                if (rows.get(j).getValue().equals(selectedItem.getId())) {
                                    ((ForwardAdapter.ContactItem) rows.get(j)).setSelected(true);
                                }
                            }
                        }
                    }
                    // Stale check: results for an earlier key are discarded if the text has
                    // changed since.
                    if (key.equals(searchEdit.getText().toString())) {
                        adapter.setItems(rows);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Issued inside the group callback even when groupInfos is null; in that case only
                // staff hits are shown.
                UserTask.getInstance().searchStaff(key, new SimpleResultCallback<List<SearchStaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfos) {
                        if (searchStaffInfos != null) {
                            for (SearchStaffInfo info : searchStaffInfos) {
                                ForwardTarget user = new ForwardTarget();
                                user.setName(info.getName());
                                // Uses the same default-avatar fallback as loadConversations when
                                // the hit has no portrait URL.
                                user.setPortraitUrl(TextUtils.isEmpty(info.getPortraitUrl()) ? DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getId()) : info.getPortraitUrl());
                                user.setConversationType(Conversation.ConversationType.PRIVATE);
                                user.setTargetId(info.getId());
                                user.setMobile(info.getMobile());
                                user.setTel(info.getTel());
                                user.setExecutive(info.isExecutive());
                                groups.add(user);
                            }
                            List<ForwardAdapter.ForwardItem> rows = buildRows(groups);
                            if (selectedContacts != null && selectedContacts.size() > 0 && rows != null && rows.size() > 0) {
                                for (SelectedContactInfo selectedItem : selectedContacts.values()) {
                                    for (int i = 0; i < rows.size(); i++) {
                                        if (rows.get(i).getValue().equals(selectedItem.getId())) {
                                            ((ForwardAdapter.ContactItem) rows.get(i)).setSelected(true);
                                        }
                                    }
                                }
                            }
                            if (key.equals(searchEdit.getText().toString())) {
                                adapter.setItems(rows);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rewires the rows currently in the adapter for the given mode, editing the adapter's list in
     * place. hasMoreRow is true only when an ActionItem is present, which holds for the
     * conversation list but not for search results.
     */
    private void refreshMoreRow(boolean isMulti) {
        hasMoreRow = false;
        List<ForwardAdapter.ForwardItem> items = adapter.getItems();
        if (items != null) {
            for (ForwardAdapter.ForwardItem entry: items) {
                if (entry instanceof ForwardAdapter.ActionItem) {
                    hasMoreRow = true;
                }
            }
            if (isMulti) {
                if (hasMoreRow) {
                    // Removes the create-new-chat row, which loadConversations puts at index 0 and
                    // the single-mode branch below puts back there.
                    items.remove(0);
                }
                for (final ForwardAdapter.ForwardItem item: items) {
                    if (item instanceof ForwardAdapter.ActionItem) {
                        ForwardAdapter.ActionItem actionItem = (ForwardAdapter.ActionItem) item;
                        // In multi mode, the remaining action row opens the contact picker as
                        // "more contacts". It uses request TO_FORWARD_SELECT_ACTIVITY and the same limit of 10.
                        actionItem.setText(getString(R.string.rce_select_forward_more_contact));
                        actionItem.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Copies each pick into a plain SelectedContactInfo with name, id,
                                // portrait, type, mobile and tel; member count and group type are
                                // not copied.
                                ArrayList<SelectedContactInfo> selecteds = new ArrayList<>();
                                for (SelectedContactInfo info : selectedContacts.values()) {
                                    SelectedContactInfo contact = new SelectedContactInfo();
                                    contact.setName(info.getName());
                                    contact.setId(info.getId());
                                    contact.setPortraitUrl(info.getPortraitUrl());
                                    contact.setConversationType(info.getConversationType());
                                    contact.setMobile(info.getMobile());
                                    contact.setTel(info.getTel());
                                    selecteds.add(contact);
                                }
                                Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                                // The picker gets the cap of 10 and multi mode through a
                                // SelectConfig extra. Its answer comes back as RESULT_BACK with
                                // request TO_FORWARD_SELECT_ACTIVITY.
                                SelectConfig selectConfig = new SelectConfig();
                                selectConfig.setMaxCount(10);
                                selectConfig.setMultiSelect(true);
                                intent.putExtra("selectConfig", selectConfig);
                                intent.putExtra(ForwardExtras.IS_MULTI_SELECT, true);
                                intent.putExtra(ForwardExtras.CREATE_NEW_CHAT, false);
                                intent.putExtra(ForwardExtras.SINGLE_TRANSMIT, singleForward);
                                intent.putExtra(ForwardExtras.MESSAGE, forwardMessage);
                                intent.putExtra(ForwardExtras.MESSAGE_LIST, messages);
                                intent.putParcelableArrayListExtra(ForwardExtras.SELECTED_CONTACTS, selecteds);
                                startActivityForResult(intent, IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY);
                            }
                        });
                    } else if (item instanceof ForwardAdapter.ContactItem) {
                        ((ForwardAdapter.ContactItem) item).setSelected(false);
                        // Entering multi mode unchecks every contact row and empties the
                        // selection. The clear repeats for each row but has the same effect as one
                        // clear.
                        if (selectedContacts != null) {
                            selectedContacts.clear();
                            selectedIds.clear();
                        }
                        updateButtons();
                        ((ForwardAdapter.ContactItem) item).setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same toggle and cap of 10 as the multi listener in buildRows,
                                // but the stored ForwardContactInfo gets no mobile, tel or
                                // executive values.
                                if (selectedContacts.keySet().contains(item.getValue())) {
                                    selectedIds.remove(item.getValue());
                                    selectedRows.remove(item);
                                    selectedContacts.remove(item.getValue());
                                    updateButtons();
                                    ((ForwardAdapter.ContactItem) item).setSelected(false);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (selectedContacts.size() < 10) {
                                        selectedIds.add(item.getValue());
                                        selectedRows.add(item);
                                        ((ForwardAdapter.ContactItem) item).setSelected(true);
                                        ForwardContactInfo selectedContact = new ForwardContactInfo();
                                        selectedContact.setId(item.getValue());
                                        selectedContact.setPortraitUrl(((ForwardAdapter.ContactItem) item).getPortraitUrl());
                                        selectedContact.setName(((ForwardAdapter.ContactItem) item).getName());
                                        selectedContact.setConversationType(((ForwardAdapter.ContactItem) item).getConversationType());
                                        selectedContact.setMemberCount(((ForwardAdapter.ContactItem) item).getMemberCount());
                                        selectedContact.setGroupType(((ForwardAdapter.ContactItem) item).getGroupType());
                                        selectedContacts.put(item.getValue(), selectedContact);
                                        updateButtons();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(ForwardActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, 10), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });
                    }
                }
            } else {
                for (final ForwardAdapter.ForwardItem item : items) {
                    if (item instanceof ForwardAdapter.ActionItem) {
                        ForwardAdapter.ActionItem actionItem = (ForwardAdapter.ActionItem) item;
                        // Back in single mode, the action row becomes select-group again.
                        actionItem.setText(getString(R.string.rce_select_forward_select_group));
                        actionItem.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ForwardActivity.this, ForwardSelectGroupActivity.class);
                                intent.putExtra(ForwardExtras.IS_FORWARD, true);
                                intent.putExtra(ForwardExtras.SINGLE_TRANSMIT, singleForward);
                                intent.putExtra(ForwardExtras.MESSAGE, forwardMessage);
                                intent.putExtra(ForwardExtras.MESSAGE_LIST, messages);
                                startActivityForResult(intent, IntentRequestCode.FORWARD_GROUP);
                            }
                        });
                    } else if (item instanceof ForwardAdapter.ContactItem) {
                        final ForwardAdapter.ContactItem contactItem = (ForwardAdapter.ContactItem) item;
                        contactItem.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same confirm-and-send flow as the single-mode listener in
                                // buildRows, taking the id, type, name and portrait from the row.
                                final ForwardConfirmDialog forwardConfirmDialog = new ForwardConfirmDialog(ForwardActivity.this);
                                forwardConfirmDialog.setTitle(getString(R.string.rce_selected_contact_title));
                                forwardConfirmDialog.setSelectedNames(contactItem.getName());
                                forwardConfirmDialog.setPortraitUrl(contactItem.getPortraitUrl());
                                forwardConfirmDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                                forwardConfirmDialog.setDefaultPortraitRes(contactItem.getPortraitRes());
                                forwardConfirmDialog.setListener(new ForwardConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onSend() {
                                        if (singleForward) {
                                            sendForwardMessage(contactItem.getValue(), contactItem.getConversationType(), forwardMessage);
                                        } else {
                                            for (int i = 0; i < messages.size(); i++) {
                                                final int index = i;
                                                TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sendForwardMessage(contactItem.getValue(), contactItem.getConversationType(), messages.get(index));
                                                    }
                                                }, i * 300);
                                            }
                                        }
                                        Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                        setResult(IntentRequestCode.FORWARD_SUCCESS);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                forwardConfirmDialog.show();
                            }
                        });
                    }
                }
                ForwardAdapter.ActionItem createChatItem = new ForwardAdapter.ActionItem(getString(R.string.rce_select_forward_create_new_chat), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                        intent.putExtra(ForwardExtras.IS_FORWARD, true);
                        intent.putExtra(ForwardExtras.CREATE_NEW_CHAT, true);
                        intent.putExtra(ForwardExtras.SINGLE_TRANSMIT, singleForward);
                        intent.putExtra(ForwardExtras.MESSAGE, forwardMessage);
                        intent.putExtra(ForwardExtras.MESSAGE_LIST, messages);
                        startActivityForResult(intent, IntentRequestCode.FORWARD_NEW_CONTACT);
                    }
                });
                // The create-new-chat row goes back to index 0 only when action rows exist, so
                // search results stay without it.
                if (hasMoreRow) {
                    items.add(0, createChatItem);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A recall event for a message being forwarded closes the picker. In list mode it also
     * returns RESULT_OK to the caller.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        boolean related = false;
        if (singleForward) {
            // Single mode compares the recalled id with forwardMessage; list mode matches any
            // entry of messages. A null forwardMessage or null list never matches.
            related = forwardMessage != null && forwardMessage.getMessageId() == event.getMessageId();
        } else if (messages != null) {
            for (Message m : messages) {
                if (m.getMessageId() == event.getMessageId()) {
                    related = true;
                }
            }
        }
        if (!related) {
            return;
        }
        if (singleForward) {
            finish();
        } else {
            // List mode also returns RESULT_OK; single mode closes without setting a result.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-derives each contact row's checked state from selectedContacts and refreshes the
        // buttons, so the list matches the map each time this screen comes back to the front.
        for (final ForwardAdapter.ForwardItem item: adapter.getItems()) {
            if (item instanceof ForwardAdapter.ContactItem) {
                final ForwardAdapter.ContactItem contactItem = (ForwardAdapter.ContactItem) item;
                if (selectedContacts.keySet().contains(item.getValue())) {
                    contactItem.setSelected(true);
                } else {
                    contactItem.setSelected(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }
}
