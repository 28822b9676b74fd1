/*
 * Shows one level of the company organization tree as a list of departments and staff, with a
 * crumb trail from the company root down to the current department. The trail arrives in the
 * intent as a parcelable list of crumb nodes. showCrumbs draws it, and loadMembers fetches the
 * members of the last node, sorts them by member type and hands divider, title and staff rows to
 * the adapter. Moving up or across the tree starts this activity again with a shortened list,
 * which is read back in onCreate or onNewIntent. When ContactManager holds a contact-selected
 * listener, that listener is attached to staff rows and changes the title and the peer filter.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录组织架构界面
 */
public class OrganizationActivity extends BaseActivity {
    private OrganizationAdapter adapter;
    private CrumbView crumbView;
    private RecyclerView recyclerView;

    // 当前理应显示的拼屑信息
    private ArrayList<CrumbView.CrumbNode> crumbNodes;
    /**
     * Target id and conversation type come from the intent and are passed on to deeper screens and
     * to search. With a private conversation, the target id names the peer who is left out of the
     * list.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;
    /**
     * Taken from ContactManager once in onCreate. When non-null it sets the title, turns on the
     * peer filter and is attached to each staff row.
     */
    private OnContactSelectedListener forwardTarget;
    /**
     * When true, back ends this screen instead of stepping up the crumb trail.
     */
    private boolean fromMyOrganize;

    /**
     * Draws the trail in list order: the first node becomes the root piece and each later node is
     * appended after it. Nothing is drawn when the intent carried no list.
     */
    private void showCrumbs() {
        if (crumbNodes == null) {
            return;
        }

        for (int i = 0; i < crumbNodes.size(); i++) {
            CrumbView.CrumbNode node = crumbNodes.get(i);
            if (i == 0) {
                crumbView.setRootPiece(node.name, node.id);
            } else {
                crumbView.addPiece(node.name, node.id);
            }
        }
    }

    /**
     * The last crumb decides what is loaded. The request is asynchronous, and its result is turned
     * into rows on the UI thread.
     */
    private void loadMembers() {
        if (crumbNodes == null) {
            return;
        }

        // Forward mode shows the contact card title. Otherwise the root crumb's name is the title.
        if (forwardTarget != null) {
            actionBar.setTitle(R.string.rce_contact_card_list_title_name);
        } else if (crumbNodes.size() > 0) {
            actionBar.setTitle(crumbNodes.get(0).name);
        }
        // Expects at least one crumb. For example, crumbs [company c1, Sales d2] give departmentId
        // d2, and d2's members are requested.
        final String departmentId = crumbNodes.get(crumbNodes.size() - 1).id;
        SimpleResultCallback callback = new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                onMembersLoaded((List<DepartmentMemberInfo>) result);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(OrganizationActivity.this.TAG,
                        "Getting department info was failed with error code: " + errorCode);
                super.onFailOnUiThread(errorCode);
            }

            // Sorts the members in place by ascending type value, so each type forms one
            // contiguous block.
            public void onMembersLoaded(List<DepartmentMemberInfo> members) {
                Collections.sort(members, new MemberTypeComparator());

                ArrayList<ContactItem> items = new ArrayList<>();
                Collections.sort(members, new Comparator<DepartmentMemberInfo>() {
                    public int compareByType(DepartmentMemberInfo lhs, DepartmentMemberInfo rhs) {
                        return lhs.getType().getValue() - rhs.getType().getValue();
                    }

                    @Override
                    public int compare(DepartmentMemberInfo lhs, DepartmentMemberInfo rhs) {
                        return compareByType(lhs, rhs);
                    }
                });
                // A divider opens the list and marks each point where the type differs from the
                // previous member. For example, types [1, 1, 2] yield divider, A, B, divider, C.
                for (int i = 0; i < members.size(); i++) {
                    DepartmentMemberInfo e = members.get(i);
                    if (i == 0) {
                        items.add(new ContactItem.DividerItem());
                    } else if (members.get(i - 1).getType() != e.getType()) {
                        items.add(new ContactItem.DividerItem());
                    }
                    if (e.getType().equals(DepartmentMemberInfo.MemberType.TYPE_STAFF)) {
                        // An empty id never matches targetId, so only a real peer id is filtered
                        // out.
                        if (forwardTarget != null
                                && conversationType == Conversation.ConversationType.PRIVATE
                                && !TextUtils.isEmpty(e.getId()) && e.getId().equals(targetId)) {
                            // forward, but he is the peer user.
                            continue;
                        }
                        ContactItem.StaffItem staffItem = new ContactItem.StaffItem(e);
                        staffItem.departmentName = departmentId;
                        staffItem.listener = forwardTarget;
                        items.add(staffItem);
                    } else {
                        // Non-staff members become title rows built from their id, portrait, name
                        // and member count.
                        items.add(new ContactItem.TitleItem(e.getId(), e.getPortraitUrl(), e.getName(), e.getMemberCount()));
                    }
                }

                // The new rows replace the adapter's list and the view jumps to the top, because
                // an instance reused through onNewIntent shows a different department.
                adapter.setEntries(items);
                recyclerView.scrollToPosition(0);
            }
        };

        // A single crumb stands for the whole company.
        if (crumbNodes.size() == 1) {
            OrganizationTask.getInstance().getCompanyMembers(callback);
        } else {
            OrganizationTask.getInstance().getDepartmentMembers(departmentId, callback);
        }
    }

    /**
     * Builds new node objects, so the trail sent to another screen can be truncated without
     * touching this screen's crumbNodes.
     */
    ArrayList<CrumbView.CrumbNode> copyCrumbNodes() {
        ArrayList<CrumbView.CrumbNode> outData = new ArrayList<>();
        for (CrumbView.CrumbNode node : crumbNodes) {
            CrumbView.CrumbNode outNode = new CrumbView.CrumbNode(node.name, node.id);
            outData.add(outNode);
        }
        return outData;
    }

    // 上次选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code SELECT_CONTACT_CARD_BY_SEARCH comes from the selectable search started in onOptionClick. Any chosen
        // user goes to the forward listener. The whole task is then closed, whether or not data
        // came back.
        if (requestCode == IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH) {
            if (data != null) {
                String id = data.getStringExtra(Const.USER_ID);
                String name = data.getStringExtra(Const.USER_NAME);
                String portrait = data.getStringExtra(Const.PORTRAIT);
                if (forwardTarget != null) {
                    // The listener receives the id, name and portrait extras as returned;
                    // getStringExtra gives null for any that the result lacks.
                    forwardTarget.onContactSelected(id, name, portrait);
                }
            }
            ActivityCompat.finishAffinity(this);
        }
        // Super still runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackClick() {
        // The toolbar back closes this screen and the activities beneath it with the same
        // affinity. The hardware back, by contrast, steps up one level.
        ActivityCompat.finishAffinity(this);
    }

    @Override
    public void onBackPressed() {
        // With more than one crumb, back removes the deepest node and reopens this activity on the
        // parent level, e.g. [c1, d2, d3] becomes [c1, d2]. The list is trimmed in place before it
        // is sent. At the root, or when opened from my organization, the normal back runs.
        if (crumbNodes != null && crumbNodes.size() > 1 && !fromMyOrganize) {
            crumbNodes.remove(crumbNodes.size() - 1);
            Intent intent = new Intent(this, OrganizationActivity.class);
            intent.putParcelableArrayListExtra(Const.CRUMB_DATA, crumbNodes);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_organization);
        crumbView = (CrumbView) findViewById(R.id.crumb_view);
        // Tapping a crumb jumps to that level: the copy is cut after the tapped node and sent with
        // the target info to this activity. Tapping the deepest node does nothing. If no node
        // matches the id, the full copy is sent.
        crumbView.setOnPieceClickListener(new CrumbView.OnPieceClickListener() {
            @Override
            public void onPieceClick(@NonNull Object idData) {
                String id = (String) idData;
                ArrayList<CrumbView.CrumbNode> crumbInfo = copyCrumbNodes();
                for (int i = 0; i < crumbInfo.size(); i++) {
                    if (crumbInfo.get(i).id.equals(id)) {
                        if (i == crumbInfo.size() - 1) {
                            return;
                        }
                        // For example, tapping d2 in [c1, d2, d3] removes d3 and leaves [c1, d2].
                        while (i + 1 < crumbInfo.size()) {
                            crumbInfo.remove(i + 1);
                        }
                        break;
                    }
                }
                Intent intent = new Intent(OrganizationActivity.this, OrganizationActivity.class);
                intent.putParcelableArrayListExtra(Const.CRUMB_DATA, crumbInfo);
                intent.putExtra(Const.TARGET_ID, targetId);
                intent.putExtra(Const.CONVERSATION_TYPE, conversationType);
                startActivity(intent);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rv_organization);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrganizationAdapter(this);
        recyclerView.setAdapter(adapter);
        // The extras and forwardTarget must be read before loadMembers, which uses them for the
        // title, the peer filter and the staff listeners.
        crumbNodes = getIntent().getParcelableArrayListExtra(Const.CRUMB_DATA);
        targetId = getIntent().getStringExtra(Const.TARGET_ID);
        conversationType = (Conversation.ConversationType) getIntent().getSerializableExtra(Const.CONVERSATION_TYPE);
        forwardTarget = ContactManager.getInstance().getListener();
        fromMyOrganize = getIntent().getBooleanExtra(Const.FROM_MY_ORGANIZE, false);
        showCrumbs();
        loadMembers();
        // Registered after the first load and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Kept in the field so loadMembers can set the title. The option icon is the search button
        // that onOptionClick handles.
        this.actionBar = actionBar;
        this.actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Events with position -1 are ignored. Otherwise the row at that position gets the new alias,
     * and UserTask is told that starred contacts changed.
     */
    public void onEventMainThread(Event.AliasChangedEvent event) {
        if (event.getPosition() != -1) {
            adapter.updateAlias(event.getPosition(), event.getAlias());
            UserTask.getInstance().onStarContactChanged();
        }
    }

    /**
     * Closes this screen and the activities beneath it with the same affinity.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        ActivityCompat.finishAffinity(this);
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        if (event.getPosition() != -1) {
            adapter.updateStaff(event.getPosition(), event.getStaffInfo());
        }
    }

    /**
     * A reused instance replaces only the crumb list. Target id, conversation type and listener
     * stay as they were read in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        crumbNodes = intent.getParcelableArrayListExtra(Const.CRUMB_DATA);
        showCrumbs();
        loadMembers();
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SearchActivity.class);
        // Search is scoped to the deepest department. Request code SELECT_CONTACT_CARD_BY_SEARCH must match the check in
        // onActivityResult.
        String operationId = crumbNodes == null ? null : crumbNodes.get(crumbNodes.size() - 1).id;
        intent.putExtra("type", SearchActivity.TYPE_ORGANIZATION_CONTACT_SEARCH);
        intent.putExtra("departId", operationId);
        // A result is expected only in selectable mode; otherwise search opens as a plain screen.
        if (getIntent().getBooleanExtra(Const.CONTACT_SELECTABLE, false)) {
            intent.putExtra(Const.CONTACT_SELECTABLE, true);
            intent.putExtra(Const.TARGET_ID, targetId);
            intent.putExtra(Const.CONVERSATION_TYPE, conversationType);
            startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Orders members by ascending type value, using comparisons rather than subtraction.
     */
    private class MemberTypeComparator implements Comparator<DepartmentMemberInfo> {

        @Override
        public int compare(DepartmentMemberInfo lhs, DepartmentMemberInfo rhs) {
            if (lhs.getType().getValue() < rhs.getType().getValue()) {
                return -1;
            }
            if (lhs.getType().getValue() > rhs.getType().getValue()) {
                return 1;
            }
            return 0;
        }
    }
}
