/*
 * Lets the user pick group members to add to a conference call. The group's member list loads
 * asynchronously into a ListAdapter. Already-invited members, including the current user, appear
 * checked and locked. Tapping any other row toggles it in selectedMember, and together with the
 * invited members the total is capped at 16. A search bar narrows the list by name. The confirm
 * button either opens CallOpeningActivity with the selection or hands the selection back to the
 * caller as a result, depending on the FROM_WHERE extra.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.ui.register.CharacterParser;
import cn.rongcloud.rce.ui.search.EmptySearchListener;
import cn.rongcloud.rce.ui.search.SearchBarView;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter and the click handlers both read and write the activity's fields directly:
 * selectedMember, invitedMembers, memberInfos and groupId.
 */
public class ConferenceCallSelectMemberActivity extends Activity{
    private ListView mList;
    private ListAdapter mAdapter;
    private TextView tvStart, tvSelectedNum;
    /**
     * selectedMember holds ids ticked on this screen and never contains an invited id.
     * invitedMembers is the same list object the adapter checks, so the current user added in
     * onCreate also shows as locked.
     */
    private ArrayList<String> selectedMember, invitedMembers;
    private String fromWhere, groupId;
    private ImageView ivBack;
    private RelativeLayout rlSearchTop;
    /**
     * Holds the full, unfiltered member list. It is the source for filtering and for the id lookup
     * in the item click handler, and it stays empty until the member list callback delivers a
     * non-empty result.
     */
    private List<GroupMemberInfo> memberInfos = new ArrayList<>();
    private CharacterParser characterParser;

    class ViewHolder {
        CheckBox checkbox;
        AsyncImageView portrait;
        TextView name;
    }

    class ListAdapter extends BaseAdapter {

        List<String> invitedMembers;
        List<GroupMemberInfo> allMembers;

        public ListAdapter(List<String> invitedMembers) {
            this.invitedMembers = invitedMembers;
            this.allMembers = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return allMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return allMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler identifies rows through the checkbox tag
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(ConferenceCallSelectMemberActivity.this)
                        .inflate(R.layout.rce_conference_call_listitem_select_member, parent, false);
                holder.checkbox = convertView.findViewById(R.id.rce_checkbox);
                holder.portrait = convertView.findViewById(R.id.rce_user_portrait);
                holder.name = convertView.findViewById(R.id.rce_user_name);
                // The checkbox is made non-focusable so that a tap on the row reaches the
                // ListView's OnItemClickListener rather than being consumed by the checkbox.
                holder.checkbox.setFocusable(false);
                holder.checkbox.setFocusableInTouchMode(false);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The member id is stored on the checkbox so the click handler can find the member
            // even when filtering has shifted positions.
            holder.checkbox.setTag(allMembers.get(position).getMemberId());
            // Recycled rows may still be dimmed from an earlier member, so alpha is reset before
            // the state is decided.
            updateViewAlpha(holder, false);
            GroupMemberInfo info = allMembers.get(position);
            if (invitedMembers.contains(info.getMemberId())) {
                holder.checkbox.setChecked(true);
                holder.checkbox.setEnabled(false);
            } else {
                holder.checkbox.setEnabled(true);
                // The row is only dimmed here and its checkbox stays enabled; the click handler is
                // what refuses to toggle these members.
                if (!IAM.granted(info.getMemberId(), info.isExecutive())) {
                    updateViewAlpha(holder, true);
                }

                // The checked state is re-derived from selectedMember on every bind, so a recycled
                // row never keeps a stale tick.
                holder.checkbox.setChecked(selectedMember.contains(info.getMemberId()));
            }
            if (allMembers != null) {
                holder.name.setText(GroupTask.getInstance().getDisplayName(groupId, allMembers.get(position).getMemberId(), allMembers.get(position).getName()));
                // An empty portrait URL falls back to an avatar generated from the member's name
                // and id.
                holder.portrait.setAvatar(Uri.parse(TextUtils.isEmpty(allMembers.get(position).getPortraitUrl()) ? DefaultPortraitGenerate.generateDefaultAvatar(allMembers.get(position).getName(), allMembers.get(position).getMemberId()) : allMembers.get(position).getPortraitUrl()));

            }
            return convertView;
        }

        /**
         * Only the reference is replaced; the caller must call notifyDataSetChanged afterwards.
         */
        public void setAllMembers(List<GroupMemberInfo> allMembers) {
            this.allMembers = allMembers;
        }
    }

    private RelativeLayout rlActionBar;
    private SearchBarView searchBar;

    /**
     * An empty filter restores the full memberInfos list. Otherwise a member is kept when the name
     * contains the text or CharacterParser.getSelling(name) starts with it. For example, the
     * filter "Wei" keeps "Zhang Wei" through the substring match.
     */
    private void filterData(String filterStr) {
        List<GroupMemberInfo> filterDateList = new ArrayList<>();
        characterParser = CharacterParser.getInstance();
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = memberInfos;
        } else {
            filterDateList.clear();
            for (int i = 0; i < memberInfos.size(); i++) {
                String name = memberInfos.get(i).getName();
                if (name.indexOf(filterStr) != -1 || characterParser.getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(memberInfos.get(i));
                }
            }
        }
        mAdapter.setAllMembers(filterDateList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The back button finishes the activity. The option button is reused as a search icon, and
     * tapping it swaps the action bar for the search row.
     */
    public void initTopBar() {
        rlActionBar = findViewById(R.id.rl_actionbar);
        ImageButton nav_home = (ImageButton) this.findViewById(R.id.imgbtn_custom_nav_back);
        nav_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_title = (TextView) this.findViewById(R.id.tv_custom_nav_title);
        tv_title.setText(R.string.rce_select_contact);
        tv_title.setTextSize(18);
        tv_title.setTextColor(getResources().getColor(R.color.color_normal_text));

        findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.VISIBLE);
        ImageButton search = (ImageButton) findViewById(R.id.imgbtn_custom_nav_option);
        search.setImageResource(R.drawable.rce_ic_search_focused);
        findViewById(R.id.imgbtn_custom_nav_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rlSearchTop is assigned later in onCreate, after initTopBar returns, so it is
                // already set by the time this click can happen.
                rlSearchTop.setVisibility(View.VISIBLE);
                rlActionBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conference_call_select_member);
        initTopBar();
        tvStart = findViewById(R.id.rce_btn_ok);
        tvSelectedNum = findViewById(R.id.rce_conference_selected_number);
        // The button stays disabled until at least one member is selected.
        tvStart.setEnabled(false);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When fromWhere matches neither constant, the click does nothing.
                if (Const.FROM_CONVERSATION.equals(fromWhere)) {
                    Intent callIntent = new Intent(ConferenceCallSelectMemberActivity.this, CallOpeningActivity.class);
                    callIntent.putStringArrayListExtra(Const.ADD_MEMBERS, selectedMember);
                    callIntent.putExtra(Const.TARGET_ID, groupId);
                    startActivity(callIntent);
                    finish();
                } else if (Const.FROM_CONFERENCE_CALL.equals(fromWhere)) {
                    // In the in-call path the picked ids go back to the caller under ADD_MEMBERS
                    // with RESULT_OK.
                    final Intent intent = new Intent();
                    intent.putStringArrayListExtra(Const.ADD_MEMBERS, selectedMember);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        selectedMember = new ArrayList<>();
        Intent intent = getIntent();
        fromWhere = intent.getStringExtra(Const.FROM_WHERE);
        invitedMembers = intent.getStringArrayListExtra(Const.INVITED_MEMBERS);
        if (invitedMembers == null) {
            invitedMembers = new ArrayList<>();
        }
        // The current user is added so that they appear locked and count toward the limit. For
        // example, 3 invited ids that exclude the user become 4.
        if (!invitedMembers.contains(CacheTask.getInstance().getMyStaffInfo().getUserId())) {
            invitedMembers.add(CacheTask.getInstance().getMyStaffInfo().getUserId());
        }
        tvSelectedNum.setText(getString(R.string.rce_selected_contacts_count, selectedMember.size()));

        groupId = intent.getStringExtra(Const.GROUP_ID);
        // The result is applied only when it is non-empty and the adapter exists. If the callback
        // runs before the adapter is created below, the list stays empty and memberInfos stays
        // empty.
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                if (mAdapter != null) {
                    if(result != null && result.size() > 0){
                        memberInfos = result;
                        mAdapter.setAllMembers(result);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mList = findViewById(R.id.rce_list_view_select_member);
        mAdapter = new ListAdapter(invitedMembers);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The member is identified by the checkbox tag, not by position, so the lookup
                // works on a filtered list.
                CheckBox tbox = view.findViewById(R.id.rce_checkbox);
                String userId = (String) tbox.getTag();
                GroupMemberInfo info = null;
                for (GroupMemberInfo memberInfo : memberInfos) {
                    if (memberInfo.getMemberId().equals(userId)) {
                        info = memberInfo;
                        break;
                    }
                }
                // If the id isn't found in memberInfos, info stays null and this check is skipped.
                if (info != null && !IAM.granted(info.getMemberId(), info.isExecutive())) {
                    return;
                }

                if (invitedMembers.contains(userId)) {
                    return;
                }

                // The limit is checked only when a row is about to be ticked, so unticking is
                // always allowed. For example, with 4 invited and 12 selected, 12 + 4 = 16 blocks
                // a 13th pick.
                if (!tbox.isChecked() && selectedMember.size() + invitedMembers.size() >= 16) {
                    Toast.makeText(ConferenceCallSelectMemberActivity.this, R.string.rce_conference_call_maximum, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Removing the id first and re-adding it only when the box ends up checked keeps
                // each id in selectedMember at most once.
                if (selectedMember.contains(userId)) {
                    selectedMember.remove(userId);
                }
                tbox.setChecked(!tbox.isChecked());
                if (tbox.isChecked()) {
                    selectedMember.add(userId);
                }

                // The confirm button and the counter switch between the primary and disabled
                // colours as the selection becomes non-empty or empty.
                if (selectedMember.size() > 0) {
                    tvStart.setEnabled(true);
                    tvStart.setTextColor(ConferenceCallSelectMemberActivity.this.getResources().getColor(R.color.color_primary));
                    tvSelectedNum.setTextColor(ConferenceCallSelectMemberActivity.this.getResources().getColor(R.color.color_primary));
                } else {
                    tvStart.setEnabled(false);
                    tvStart.setTextColor(ConferenceCallSelectMemberActivity.this.getResources().getColor(R.color.color_text_operation_disable));
                    tvSelectedNum.setTextColor(ConferenceCallSelectMemberActivity.this.getResources().getColor(R.color.color_text_operation_disable));
                }
                tvSelectedNum.setText(getString(R.string.rce_selected_contacts_count, selectedMember.size()));
            }
        });

        rlSearchTop = findViewById(R.id.rl_search_top);
        ivBack = findViewById(R.id.iv_back);
        searchBar = findViewById(R.id.search_bar);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving search brings back the action bar and the full member list.
                rlSearchTop.setVisibility(View.GONE);
                rlActionBar.setVisibility(View.VISIBLE);
                mAdapter.setAllMembers(memberInfos);
                mAdapter.notifyDataSetChanged();
            }
        });

        searchBar.setSearchBarListener(new EmptySearchListener() {
            @Override
            public void onSearch(String content) {
                filterData(content);
            }
        });

    }

    /**
     * With state true, the portrait drops to 127 of 255 and the name to half opacity; with false,
     * both are fully opaque. Before JELLY_BEAN the portrait uses ImageView.setAlpha(int), and from
     * then on setImageAlpha.
     */
    public void updateViewAlpha(ViewHolder holder, boolean state) {
        if (holder != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.portrait.setAlpha(state ? 127 : 255);
            } else {
                holder.portrait.setImageAlpha(state ? 127 : 255);
            }
            holder.name.setAlpha(state ? 0.5f : 1f);
        }
    }
}
