/*
 * Shows the contacts home list: a set of action rows that open other screens, followed by a
 * starred-contacts section that is filled asynchronously. onCreate reads the target id and
 * conversation type from the host activity's intent and the selection listener from
 * ContactManager. onCreateView creates the adapter and requests company info; its arrival triggers
 * buildContactList, which then calls loadStarContacts. The first SectionHeaderItem and everything
 * after it form the star section. That section is rebuilt whenever the UserTask observer reports a
 * star change or a staff update touches a starred user. EventBus and the star observer are both
 * removed in onDestroy.
 */
package cn.rongcloud.rce.ui.contact;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.emergencyaddress.icetest.ContactIceActivity;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.personalcontact.PersonalMainActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment implements UserTask.StarContactChangedObserver {

    /**
     * Created in onCreateView. The event handlers and loadStarContacts all use it, so they assume
     * the view already exists.
     */
    private ContactAdapter adapter;

    /**
     * Read from the host intent and passed on to the organization and friends screens. In
     * private-chat selection mode it is also hidden from the star rows.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;
    /**
     * Set only when the asynchronous company lookup succeeds. buildContactList and the
     * organization click handlers read its name and portrait.
     */
    private CompanyInfo companyInfo;
    /**
     * Non-null when another screen has registered a selection listener with ContactManager. This
     * hides the groups row and filters the private-chat target out of the star rows.
     */
    private OnContactSelectedListener selectionListener;

    /**
     * Finds the first SectionHeaderItem in the adapter list and checks its children for the
     * staff's user id. Collapsed children are included because all star rows are kept as header
     * children. Returns false when there is no header yet, for example before buildContactList has
     * run.
     */
    private boolean isStarContact2(StaffInfo info) {
        boolean is = false;
        ArrayList<ContactItem> items = adapter.getItems();
        int index = 0;
        ContactItem.SectionHeaderItem headerItem = null;
        for (ContactItem item : items) {
            if (item instanceof ContactItem.SectionHeaderItem) {
                headerItem = (ContactItem.SectionHeaderItem) items.get(index);
                break;
            }
            index++;
        }
        if (headerItem == null) {
            return is;
        }
        for (ContactItem item : headerItem.children) {

            if (item.id.equals(info.getUserId())) {
                is = true;
                break;
            }

        }
        return is;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetId = getActivity().getIntent().getStringExtra(Const.TARGET_ID);
        conversationType = (Conversation.ConversationType) getActivity().getIntent().getSerializableExtra(Const.CONVERSATION_TYPE);
        selectionListener = ContactManager.getInstance().getListener();
        // Enables the onEventMainThread handlers below; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.rce_fragment_contact, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactAdapter(this);
        recyclerView.setAdapter(adapter);
        // 异步获取企业名
        OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback<CompanyInfo>() {
            @Override
            public void onSuccessOnUiThread(CompanyInfo result) {
                onCompanyInfoLoaded(result);
            }

            public void onCompanyInfoLoaded(CompanyInfo result) {
                companyInfo = result;
                // Building is skipped if the fragment is no longer attached, since
                // buildContactList calls getString and getContext.
                if (getActivity() != null) {
                    buildContactList();
                }
            }
        });
        // Star changes reported by UserTask call onStarContactChanged until the observer is
        // removed in onDestroy.
        UserTask.getInstance().addStarContactChangedObserver(this);
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        UserTask.getInstance().removeStarContactChangedObserver(this);
        super.onDestroy();
    }

    public void onEventMainThread(Event.AliasChangedEvent event) {
        // A position of -1 is ignored outright. Otherwise the list is refreshed only if the
        // adapter reports that the alias changed a row.
        if (event.getPosition() == -1) return;
        if (adapter.updateDisplayName(event.getPosition(), event.getUserId(), event.getAlias())) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(Event.FriendRequestEvent event) {
        int count = event.getRequestUnreadCount();
        adapter.updateUnreadCount(count);
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        // 更新了用户信息后，刷新特别关注
        if (isStarContact2(event.getStaffInfo())) {
            loadStarContacts();
        }
    }

    @Override
    public void onStarContactChanged() {
        loadStarContacts();
    }

    /**
     * Rebuilds the star section in place. It finds the first SectionHeaderItem, drops every row
     * after it, clears the header's children, then adds one StaffItem per result as a header child
     * and, if the header is expanded, also as a visible row.
     */
    private void loadStarContacts() {
        UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                onStarContactsLoaded(result);
            }

            public void onStarContactsLoaded(List<StaffInfo> result) {
                ArrayList<ContactItem> items = adapter.getItems();
                // With no header, index ends at items.size(), so the removal loop does nothing:
                // with 6 items, 6 > 7 is false. With the header at index 4 of 9 items, indices 5
                // to 8 are removed, leaving 5 items.
                int index = 0;
                ContactItem.SectionHeaderItem headerItem = null;
                for (ContactItem item : items) {
                    if (item instanceof ContactItem.SectionHeaderItem) {
                        headerItem = (ContactItem.SectionHeaderItem) items.get(index);
                        break;
                    }
                    ++index;
                }
                // 移除header之后的所有条目
                while (items.size() > index + 1) {
                    items.remove(index + 1);
                }
                if (headerItem != null) {
                    headerItem.clear();
                }
                for (StaffInfo staffInfo : result) {

                    //选择联系人时，单聊中过滤当前会话对象
                    if (selectionListener != null && conversationType == Conversation.ConversationType.PRIVATE && !TextUtils.isEmpty(staffInfo.getUserId()) && staffInfo.getUserId().equals(targetId)) {
                        continue;
                    }
                    ContactItem.StaffItem staff = new ContactItem.StaffItem(staffInfo);
                    // Each star row gets the current ContactManager listener, which is null when
                    // no selection screen has registered one.
                    staff.listener = ContactManager.getInstance().getListener();
                    if (headerItem != null) {
                        headerItem.addChild(staff);
                    }
                    //展开时才加入列表显示
                    if (headerItem != null && headerItem.expanded) {
                        items.add(staff);
                    }
                }
                // The adapter is notified only for an expanded header.
                if (headerItem != null && headerItem.expanded) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Replaces the adapter's whole list. The star header must be the last item added because
     * loadStarContacts treats everything after the first header as star rows.
     */
    public void buildContactList() {
        ArrayList<ContactItem> items = new ArrayList<>();
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)) {
            // Starts the organization screen with a one-node crumb trail holding the company name
            // and an empty id. Card-selection mode is passed on when the host intent carries
            // IS_FROM_CARD.
            final ContactItem.ActionItem orgItem = new ContactItem.ActionItem("", R.drawable.rce_ic_elv_sub_item, getString(R.string.rce_company_organization), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), OrganizationActivity.class);
                    ArrayList<CrumbView.CrumbNode> crumbNodes = new ArrayList<>();
                    crumbNodes.add(new CrumbView.CrumbNode(companyInfo.getName(), ""));
                    intent.putParcelableArrayListExtra(Const.CRUMB_DATA, crumbNodes);

                    Intent activityIntent = getActivity().getIntent();
                    if (activityIntent != null && activityIntent.getBooleanExtra(Const.IS_FROM_CARD, false)) {
                        intent.putExtra(Const.CONTACT_SELECTABLE, true);
                    }
                    intent.putExtra(Const.TARGET_ID, targetId);
                    intent.putExtra(Const.CONVERSATION_TYPE, conversationType);
                    startActivity(intent);
                }
            });

            final ContactItem.ActionItem departItem = new ContactItem.ActionItem("", R.drawable.rce_ic_elv_sub_item, getString(R.string.rce_contact_my_department), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fetches the current user's department path, then prefixes the company node,
                    // so the crumb trail runs from the company through each department in the
                    // order returned.
                    OrganizationTask.getInstance().getStaffDepartmentPath(IMTask.IMKitApi.getCurrentUserId(), new SimpleResultCallback<List<DepartmentPathInfo>>() {

                        @Override
                        public void onSuccessOnUiThread(List<DepartmentPathInfo> result) {
                            onDepartmentPathLoaded(result);
                        }

                        public void onDepartmentPathLoaded(List<DepartmentPathInfo> result) {

                            List<CrumbView.CrumbNode> crumbNodes = new ArrayList<>();
                            crumbNodes.add(new CrumbView.CrumbNode(companyInfo.getName(), ""));
                            for (DepartmentPathInfo info : result) {
                                crumbNodes.add(new CrumbView.CrumbNode(info.getDepartmentName(), info.getDepartmentId()));
                            }
                            Intent intent = new Intent(getContext(), OrganizationActivity.class);
                            // The cast holds because crumbNodes was created as an ArrayList.
                            intent.putParcelableArrayListExtra(Const.CRUMB_DATA, (ArrayList<CrumbView.CrumbNode>) crumbNodes);
                            intent.putExtra(Const.FROM_MY_ORGANIZE, true);
                            Intent activityIntent = getActivity().getIntent();
                            if (activityIntent != null && activityIntent.getBooleanExtra(Const.IS_FROM_CARD, false)) {
                                intent.putExtra(Const.CONTACT_SELECTABLE, true);
                            }
                            intent.putExtra(Const.TARGET_ID, targetId);
                            intent.putExtra(Const.CONVERSATION_TYPE, conversationType);
                            startActivity(intent);
                        }
                    });
                }
            });
            // Organization rows appear only for a STAFF user. Any exception while reading cached
            // staff or company info, such as a null profile, is printed and the organization block
            // is left out.
            try{
                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                if (UserType.STAFF.equals(myStaffInfo.getUserType())) {
                    // The company row starts expanded, so its two child rows are also added right
                    // after it as visible rows.
                    final ContactItem.SectionChildItem sectInfo = new ContactItem.SectionChildItem(companyInfo.getPortraitUrl(), companyInfo.getName());
                    sectInfo.addChild(orgItem).addChild(departItem);
                    sectInfo.expanded = true;
                    items.add(sectInfo);
                    items.add(orgItem);
                    items.add(departItem);
                    items.add(new ContactItem.DividerItem());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        items.add(new ContactItem.ActionItem("", R.drawable.yingji, getString(R.string.rce_emergency_contact), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing starts when the cached user id is null; otherwise that id is passed as
                // the token extra.
                if (CacheTask.getInstance().getMyStaffInfo().getUserId() != null) {
                    String token = CacheTask.getInstance().getMyStaffInfo().getUserId();
                    Intent intent = new Intent(getContext(), ContactIceActivity.class);
                    intent.putExtra("token",token);
                    startActivity(intent);
                }
            }
        }));
        items.add(new ContactItem.DividerItem());
        items.add(new ContactItem.ActionItem("", R.drawable.personal_contact_logo, "个人通讯录备份", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission request is asynchronous, so the backup screen starts without
                // waiting for the user's answer.
                requestContactPermission();
                startActivity(new Intent(getContext(), PersonalMainActivity.class));
            }
        }));
        items.add(new ContactItem.DividerItem());
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND)) {
            items.add(new ContactItem.ActionItem("", R.drawable.ac_rce_ic_friend_portrait, getString(R.string.rce_contact_my_friends), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), MyFriendsListActivity.class);
                    intent.putExtra(Const.TARGET_ID, targetId);
                    intent.putExtra(Const.CONVERSATION_TYPE, conversationType);
                    startActivity(intent);
                }
            }));
            items.add(new ContactItem.DividerItem());
        }
        final ContactItem.ActionItem groupItem = new ContactItem.ActionItem("", R.drawable.ac_rce_ic_group_portrait, getString(R.string.rce_contact_my_groups), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MyGroupActivity.class);
                startActivity(intent);
            }
        });
        // The groups row is shown only when no selection listener is registered.
        if (selectionListener == null) {
            items.add(groupItem);
            items.add(new ContactItem.DividerItem());
        }
        final ContactItem.SectionHeaderItem headerItem = new ContactItem.SectionHeaderItem("", R.drawable.ac_rce_ic_contact_star, getString(R.string.rce_contact_star_contacts));
        headerItem.expanded = true;// 特别关注默认展开
        items.add(headerItem);

        // setItems must run before loadStarContacts, because the star loader searches the
        // adapter's current list for the header.
        adapter.setItems(items);

        loadStarContacts();
    }


    private void requestContactPermission() {
        // Does nothing if READ_CONTACTS is already granted; otherwise the fragment itself issues
        // the request.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // 应该显示理由吗？
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // 需要显示理由时同样直接请求权限
                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                        1231);
            } else {
                // 不需理由，请求权限
                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                        1231);
            }
        }

    }
}
