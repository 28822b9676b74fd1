/*
 * Lets the user pick whom to mention in a group: everyone, a listed member other than the current
 * user, or a member found through search. Each pick ends the activity with RESULT_OK and an intent
 * carrying Const.ALL_MEMBER and, for a single member, Const.USER_INFO. GroupTask fills the members
 * list asynchronously, and MemberAdapter and the click handler read from that same list.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ChatMentionActivity extends BaseActivity {
    private String targetId;
    /**
     * Filled once from the group fetch; its indexes match the list view's positions, which the
     * item click handler relies on.
     */
    private List<GroupMemberInfo> members = new ArrayList<>();
    private TextView titleView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed search leaves this activity open so another pick can be made.
        if (resultCode != RESULT_OK) return;
        // Request code SELECT_CONTACT is the member search started in onOptionClick. Its pick is passed back
        // to this activity's caller unchanged.
        if (requestCode == IntentRequestCode.SELECT_CONTACT && data != null) {
            UserInfo userInfo = data.getParcelableExtra(Const.USER_INFO);
            boolean isAll = data.getBooleanExtra(Const.ALL_MEMBER, false);
            Intent intent = new Intent();
            intent.putExtra(Const.ALL_MEMBER, isAll);
            intent.putExtra(Const.USER_INFO, userInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        targetId = getIntent().getStringExtra(Const.TARGET_ID);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_mention_list);
        // The "all members" row sits outside the list; clicking it returns ALL_MEMBER true with no
        // USER_INFO.
        RelativeLayout allMemberItemView = (RelativeLayout) findViewById(R.id.rce_rl_allMembers);
        AsyncImageView portraitImageView = (AsyncImageView) allMemberItemView.findViewById(R.id.rce_portrait);
        titleView = (TextView) allMemberItemView.findViewById(R.id.rce_title);
        portraitImageView.setImageResource(R.drawable.rce_ic_tab_team);
        titleView.setText(getResources().getString(R.string.rce_mention_all_member));
        allMemberItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(Const.ALL_MEMBER, true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.rce_mention_list);
        final MemberAdapter adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {

            public void addMembers(List<GroupMemberInfo> infos) {
                for (GroupMemberInfo info : infos) {
                    // The current user is left out, so nobody can mention themselves.
                    if (!info.getMemberId().equals(CacheTask.getInstance().getUserId())) {
                        members.add(info);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> runResult) {
                addMembers(runResult);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes members directly because the list view has no header rows.
                GroupMemberInfo info = members.get(position);
                // If getView already replaced an empty portrait URL with a generated one, that
                // generated URL is what gets returned here.
                UserInfo userInfo = new UserInfo(info.getMemberId(), info.getName(), Uri.parse(info.getPortraitUrl()));
                Intent intent = new Intent();
                intent.putExtra(Const.ALL_MEMBER, false);
                intent.putExtra(Const.USER_INFO, userInfo);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_search));
        actionBar.setTitle(R.string.rce_mention_title);
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SearchActivity.class);
        // The search is scoped to this group, and it runs in mention-member mode.
        intent.putExtra("type", SearchActivity.TYPE_MENTION_GROUP_MEMBER_SEARCH);
        intent.putExtra("groupId", targetId);
        // The result comes back to onActivityResult under request code SELECT_CONTACT.
        startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT);
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused; items are found by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled, and the holder caches the two child views so later binds skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_normal_list_item, null);
                vh = new ViewHolder();
                vh.portraitView = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
                vh.titleView = (TextView) convertView.findViewById(R.id.rce_title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            GroupMemberInfo memberInfo = members.get(position);
            // The generated avatar URL is written back into the member so later binds and the
            // click handler reuse it instead of generating it again.
            if (TextUtils.isEmpty(memberInfo.getPortraitUrl())) {
                String url = DefaultPortraitGenerate.generateDefaultAvatar(memberInfo.getName(), memberInfo.getMemberId());
                memberInfo.setPortraitUrl(url);
                vh.portraitView.setAvatar(Uri.parse(url));
            } else {
                vh.portraitView.setAvatar(Uri.parse(memberInfo.getPortraitUrl()));
            }
            // The shown name comes from GroupTask for this group, with the member's own name
            // passed as the fallback argument.
            vh.titleView.setText(GroupTask.getInstance().getDisplayName(targetId, memberInfo.getMemberId(), memberInfo.getName()));
            return convertView;
        }
    }

    private static class ViewHolder {
        AsyncImageView portraitView;
        TextView titleView;
    }
}
