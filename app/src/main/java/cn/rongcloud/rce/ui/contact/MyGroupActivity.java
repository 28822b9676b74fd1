/*
 * Lists the user's favorite groups. onCreate connects the RecyclerView to a GroupListAdapter and
 * asks GroupTask for the favorite groups. Each FavGroupInfo is wrapped as a
 * ContactItem.FavGroupItem for the adapter; when nothing comes back, an empty-state image and text
 * are shown instead. The action bar option opens search in favorite-group mode, and a
 * BackToConversationListEvent closes the screen.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyGroupActivity extends BaseActivity {
    private RecyclerView groupList;
    private GroupListAdapter adapter;
    private RelativeLayout emptyLayout;
    private ImageView emptyImageView;
    private TextView emptyTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_my_group);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_result);
        emptyImageView = (ImageView) findViewById(R.id.img_empty);
        emptyTextView = (TextView) findViewById(R.id.text_empty);
        groupList = (RecyclerView) findViewById(R.id.recyclerView);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupListAdapter(this);
        groupList.setAdapter(adapter);
        // The list is requested only here, once per screen.
        loadFavGroups();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Keeps the action bar in the inherited field; loadFavGroups sets the title through this
        // field, so the load depends on it already being set.
        this.actionBar = actionBar;
        this.actionBar.setOptionDrawable(ContextCompat.getDrawable(MyGroupActivity.this, R.drawable.ac_rce_ic_nav_option_search));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown, so no event reaches the activity after this point.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadFavGroups() {
        actionBar.setTitle(R.string.rce_contact_my_groups);
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                // GroupTask delivers a List of FavGroupInfo; the cast is unchecked.
                List<FavGroupInfo> groupList = (List<FavGroupInfo>) data;
                onFavGroupsLoaded(groupList);
            }

            private void onFavGroupsLoaded(List<FavGroupInfo> data) {
                // Every favorite group is wrapped as a FavGroupItem because the adapter takes
                // ContactItems.
                ArrayList<ContactItem> groups = new ArrayList<>();
                if (data != null && data.size() > 0) {
                    for (FavGroupInfo groupInfo : data) {
                        groups.add(new ContactItem.FavGroupItem(groupInfo));
                    }
                    adapter.setGroups(groups);
                } else {
                    // Since the list loads only once, the non-empty branch never has to undo this
                    // empty state.
                    groupList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImageView.setBackgroundResource(R.drawable.rce_ic_no_groups);
                    emptyTextView.setText(R.string.rce_tips_no_groups);
                }
            }
        });
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(MyGroupActivity.this, SearchActivity.class);
        intent.putExtra("type", SearchActivity.TYPE_FAV_GROUP_SEARCH);
        startActivity(intent);
    }
}
