/*
 * Shows incoming friend requests and lets the user open a sender's details. It reuses the
 * friends-list layout, hides one divider, and fills a NewFriendsAdapter from
 * FriendTask.getFriendRequestList. Opening the screen clears the unread request count. Returning
 * from details and several EventBus events reload the list, while an accepted-request event only
 * marks the matching row.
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
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.eventbus.EventBus;

import java.util.List;

public class NewFriendsListActivity extends BaseActivity {
    private RecyclerView friendsList;
    private NewFriendsAdapter adapter;

    private RelativeLayout emptyLayout;
    private ImageView emptyImageView;
    private TextView emptyTextView;

    private void initViews() {
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_result);
        emptyImageView = (ImageView) findViewById(R.id.img_empty);
        emptyTextView = (TextView) findViewById(R.id.text_empty);
        // The layout is shared with the friends list, so the divider not needed here is hidden.
        findViewById(R.id.divider_1).setVisibility(View.GONE);
        friendsList = (RecyclerView) findViewById(R.id.list_friends);
        friendsList.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        friendsList.setLayoutManager(lm);
        adapter = new NewFriendsAdapter();
        adapter.init(this);
        adapter.setListener(new NewFriendsAdapter.OnRequestClickListener() {
            @Override
            public void onRequestClick(FriendRequestInfo friendRequestInfo) {
                Intent intent = new Intent(NewFriendsListActivity.this, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, friendRequestInfo.getUid());
                // The sender's uid and FROM_FRIEND set to true go to the detail screen; request
                // code 555 makes its return reload the requests.
                intent.putExtra(Const.FROM_FRIEND, true);
                startActivityForResult(intent, 555);
            }
        });
        friendsList.setAdapter(adapter);
    }

    private void loadFriendRequests() {
        FriendTask.getInstance().getFriendRequestList(new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                List<FriendRequestInfo> requestList = (List<FriendRequestInfo>) data;
                onRequestsLoaded(requestList);
            }

            private void onRequestsLoaded(List<FriendRequestInfo> data) {
                if (data != null && data.size() > 0) {
                    // Visibility is reset on every successful load because an earlier empty load
                    // may have hidden the list.
                    friendsList.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    adapter.setRequests(data);
                } else {
                    friendsList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);

                    // 强制让 EmptyLayout 的 view 下移
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) emptyLayout.getLayoutParams();
                    // The margin is assigned, not added, so repeated empty loads keep the same
                    // offset.
                    param.topMargin = getResources().getDimensionPixelOffset(R.dimen.rce_dimen_size_120);
                    emptyLayout.setLayoutParams(param);

                    emptyImageView.setBackgroundResource(R.drawable.rce_ic_no_friend_request);
                    emptyTextView.setText(R.string.rce_tips_no_friend_request);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, so any return from the detail screen started with 555 reloads the
        // requests.
        if (requestCode == 555) {
            loadFriendRequests();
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
        setContentView(R.layout.rce_activity_friends_list);
        EventBus.getDefault().register(this);
        initViews();
        loadFriendRequests();
        // The unread count is cleared with a null callback, so its outcome is not observed here.
        FriendTask.getInstance().clearFriendRequestUnreadCount(null);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The option button is hidden on this screen.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_new_friends);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only in onDestroy, so events are delivered for the activity's whole life.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(Event.FriendAcceptRequestEvent event) {
        // An acceptance updates one row by user id through the adapter instead of reloading the
        // list.
        adapter.markAccepted(event.getUserId());
    }

    public void onEventMainThread(Event.FriendRequestEvent event) {
        // A zero unread count triggers no reload; only a non-zero count fetches the list again.
        if (event.getRequestUnreadCount() != 0) {
            loadFriendRequests();
        }
    }

    public void onEventMainThread(Event.FriendRequestUpdateEvent event) {
        loadFriendRequests();
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        // Any staff info change reloads the whole request list.
        loadFriendRequests();
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    public void onEventMainThread(Event.AliasChangedEvent event) {
        // An empty alias is ignored; a non-empty one reloads the requests.
        if (!TextUtils.isEmpty(event.getAlias())) {
            loadFriendRequests();
        }
    }
}
