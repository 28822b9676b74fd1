/*
 * Shows the user's friends and either opens a friend's details or, when ContactManager holds a
 * selection listener, acts as a picker that hands the chosen contact back and closes. onCreate
 * builds the views, loads the list through FriendTask and shows the unread friend-request count
 * read from the local database. EventBus events then keep the list, the badge and single rows
 * current. Returning from screens opened with request code 555 reloads the list, as do accepted
 * requests and non-empty alias changes.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.ListIterator;

public class MyFriendsListActivity extends BaseActivity implements StaffAdapter.OnStaffClickListener {
    private TextView titleView;
    private TextView unreadCountView;
    private RelativeLayout newFriendsEntry;

    private RelativeLayout emptyResultLayout;
    private ImageView emptyImageView;
    private TextView emptyTextView;
    private View divider;

    private StaffAdapter adapter;
    private RecyclerView friendsListView;
    /**
     * Non-null means picker mode; it is read once in initViews and decides both click handling and
     * the list filtering.
     */
    private OnContactSelectedListener selectHandler;
    /**
     * Filled from the intent only in picker mode, after each successful load.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.rce_title);
        titleView.setText(R.string.rce_new_friends);
        unreadCountView = (TextView) findViewById(R.id.rce_unread_count);
        newFriendsEntry = (RelativeLayout) findViewById(R.id.rce_ll_newfriend);
        divider = findViewById(R.id.divider_2);

        emptyResultLayout = (RelativeLayout) findViewById(R.id.empty_result);
        emptyImageView = (ImageView) findViewById(R.id.img_empty);
        emptyTextView = (TextView) findViewById(R.id.text_empty);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        friendsListView = (RecyclerView) findViewById(R.id.list_friends);
        friendsListView.setLayoutManager(linearLayoutManager);
        friendsListView.setHasFixedSize(true);
        adapter = new StaffAdapter();
        adapter.setOnStaffClickListener(this);
        adapter.setContext(this);
        friendsListView.setAdapter(adapter);

        selectHandler = ContactManager.getInstance().getListener();
        // Only outside picker mode does the new-friends entry get a click handler and become
        // visible together with its divider.
        if (selectHandler == null) {
            newFriendsEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyFriendsListActivity.this, NewFriendsListActivity.class);
                    // Request code 555 makes onActivityResult reload the friend list when the
                    // new-friends screen returns.
                    startActivityForResult(intent, 555);
                }
            });
            newFriendsEntry.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private void showUnreadCount(int count) {
        if (count > 0) {
            unreadCountView.setVisibility(View.VISIBLE);
            // Counts above 99 collapse to "..", so 7 shows "7" while 150 shows ".."; zero or
            // negative hides the badge.
            unreadCountView.setText(count > 99 ? ".." : String.valueOf(count));
        } else {
            unreadCountView.setVisibility(View.GONE);
        }
    }

    private void loadFriendList() {
        FriendTask.getInstance().getFriendList(new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                // FriendTask delivers the friends as a List of StaffInfo; the cast is unchecked.
                List<StaffInfo> staffInfos = (List<StaffInfo>) data;
                onFriendsLoaded(staffInfos);
            }

            private void onFriendsLoaded(List<StaffInfo> data) {
                if (data != null && data.size() > 0) {
                    friendsListView.setVisibility(View.VISIBLE);
                    emptyResultLayout.setVisibility(View.GONE);
                    if (selectHandler != null) {
                        targetId = getIntent().getStringExtra(Const.TARGET_ID);
                        conversationType = (Conversation.ConversationType) getIntent().getSerializableExtra(Const.CONVERSATION_TYPE);
                        // Only a private conversation with a known peer is filtered, so the user
                        // cannot pick the person already in that chat.
                        if (Conversation.ConversationType.PRIVATE == conversationType
                                && !TextUtils.isEmpty(targetId)) {
                            // Removing through the ListIterator edits the list in place during the
                            // walk; every entry whose user id matches is dropped.
                            ListIterator<StaffInfo> listIterator = data.listIterator();
                            while (listIterator.hasNext()) {
                                StaffInfo info = listIterator.next();
                                if (targetId.equals(info.getUserId())) {
                                    listIterator.remove();
                                }
                            }
                        }
                    }
                }
                // Size is checked again because filtering can empty the list. For example, a
                // single friend who is the chat peer leaves zero entries, and the empty view is
                // shown.
                if (data != null && data.size() > 0) {
                    adapter.setStaffList(data);
                } else {
                    friendsListView.setVisibility(View.GONE);
                    emptyResultLayout.setVisibility(View.VISIBLE);
                    emptyImageView.setBackgroundResource(R.drawable.rce_ic_no_friends);
                    emptyTextView.setText(R.string.rce_tips_no_friends);
                }
            }
        });
    }

    @Override
    public void onStaffClicked(int position, StaffInfo staffInfo) {
        if (selectHandler != null) {
            // Picker mode passes id, name and portrait to the listener and closes without opening
            // any detail screen.
            selectHandler.onContactSelected(staffInfo.getUserId(), staffInfo.getName(), staffInfo.getPortraitUrl());
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra(Const.PORTRAIT, staffInfo.getPortraitUrl());
            // The file transfer robot opens its own helper screen with only the portrait and no
            // request code, so returning from it does not reload.
            if (staffInfo.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                intent.setClass(this, FileHelperDetailActivity.class);
                startActivity(intent);
            } else {
                intent.putExtra(Const.USER_ID, staffInfo.getUserId());
                intent.putExtra(Const.USER_NAME, staffInfo.getName());
                // The row position travels with the intent; StaffInfoUpdateEvent also carries a
                // position, which updateStaff uses to replace a single row.
                intent.putExtra(Const.POSITION, position);
                intent.setClass(this, UserDetailActivity.class);
                startActivityForResult(intent, 555);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, so any return from a screen started with 555 reloads the list.
        if (requestCode == 555) {
            loadFriendList();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_friends_list);
        // Registration lasts until onDestroy, so events are delivered for the activity's whole
        // life, including while another screen is on top.
        EventBus.getDefault().register(this);
        initViews();
        loadFriendList();
        // The badge starts from the locally stored count; later FriendRequestEvents overwrite it.
        int unreadCount = FriendTask.getInstance().getRequestUnReadCountFromDb();
        showUnreadCount(unreadCount);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_addfriend));
        actionBar.setTitle(R.string.rce_contact_my_friends);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(Event.FriendAcceptRequestEvent event) {
        loadFriendList();
    }

    public void onEventMainThread(Event.FriendRequestEvent event) {
        // Guards against an event arriving before initViews has bound the badge view.
        if (unreadCountView != null) {
            showUnreadCount(event.getRequestUnreadCount());
        }
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        // Staff updated
        adapter.updateStaff(event.getPosition(), event.getStaffInfo());
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    @Override
    public void onOptionClick() {
        // The option button opens search in add-friend mode.
        Intent intent = new Intent(MyFriendsListActivity.this, SearchActivity.class);
        intent.putExtra("type", SearchActivity.TYPE_ADD_FRIEND_CONTACT_SEARCH);
        startActivity(intent);
    }

    public void onEventMainThread(Event.AliasChangedEvent event) {
        // An empty alias triggers no reload.
        if (!TextUtils.isEmpty(event.getAlias())) {
            loadFriendList();
        }
    }
}
