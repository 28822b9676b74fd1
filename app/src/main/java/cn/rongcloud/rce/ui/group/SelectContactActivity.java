/*
 * Runs a multi-select contact picker: the user browses a company department tree, star contacts
 * and a friends entry through SelectContactAdapter, and picks are collected in a static map that
 * SelectedContactActivity edits directly. The chosen IDs are then handed to onSelectFinished,
 * which subclasses override. onCreate reads selectConfig before initView, because initView uses it
 * to choose between two modes. In one mode a department path is loaded with check boxes; in the
 * other the company, star contacts and friends entry are loaded and the selection map is
 * recreated. loadSelectedStaff seeds the map from the config's user IDs. Child screens are started
 * for results, and on return the counts and check marks are rebuilt from the shared map.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.SelectFriendActivity;
import cn.rongcloud.rce.ui.forward.ForwardExtras;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.widget.CrumbView;
import cn.rongcloud.rce.ui.widget.GeneralDialog;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多选联系人
 */
public class SelectContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes tell onActivityResult which child screen returned: the selected-contacts list
     * (30), search (50) or the friend picker (52).
     */
    private static final int REQUEST_SELECTED_CONTACT = 30;
    private static final int REQUEST_SEARCH_CONTACT = 50;
    private static final int REQUEST_SELECT_CONTACT = 52;
    private final String tag = getClass().getSimpleName();

    private SelectContactAdapter adapter;

    //已选中的联系人
    protected static LinkedHashMap<String, SelectedContactInfo> selectedContacts;

    /**
     * Contacts the user checked but IAM.granted refused. They are kept out of selectedContacts, so
     * they are neither counted nor passed to onSelectFinished. The map is replaced on every
     * initView.
     */
    protected static LinkedHashMap<String, SelectedContactInfo> restrictedContacts;

    public TextView selectedCountText;

    private TextView confirmButton;

    private View selectAllView;

    private ImageView selectAllCheckBox;

    private CrumbView crumbView;

    private View departmentDivider;

    /**
     * Department the user is currently inside, or null at the company root; sent to search as
     * "departId".
     */
    protected String currentDepartId;

    /**
     * Department IDs of the crumb pieces below the root, in order. The root is never stored, so
     * the size stays at piece count minus one.
     */
    private final ArrayList<String> departIdPath = new ArrayList<>();

    private SelectConfig selectConfig;

    private ArrayList<String> checkedIds;

    private ArrayList<String> lockedIds;

    /**
     * Default cap, replaced by selectConfig.getMaxCount() in initView and passed to the adapter.
     */
    private int maxSelectCount = 3000;

    private ActionBar actionBar;

    /**
     * Enabled selections plus getExtraCount(), minus group conversations; onClick asks for
     * confirmation once this exceeds 49.
     */
    private int contactCount;


    /**
     * Enabled selections including groups, as of the last updateCountText call.
     */
    private int totalCount = 0;

    /**
     * Exposes the static map so SelectedContactActivity removes entries from the same instance. It
     * is null after onDestroy in non-checkbox mode.
     */
    public static LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Builds the footer text from enabled entries, with group conversations counted apart.
     * Example: 5 enabled entries, 2 of them groups, extra 0 gives allContacts 5 and contactCount
     * 3, so the text shows 3 contacts plus 2 groups. With only 2 enabled entries, both groups,
     * contactCount is 0 and only the group text is used. The list holds the group entries
     * themselves; only its size matters.
     */
    private void updateCountText() {
        List groupIds = new ArrayList();
        if (selectedContacts != null) {
            int allContacts = 0;
            for (SelectedContactInfo info : selectedContacts.values()) {
                if (info.isEnabled()) {
                    allContacts++;
                    if (info.getConversationType() != null && info.getConversationType().equals(Conversation.ConversationType.GROUP)) {

                        groupIds.add(info);
                    }
                }
            }
            allContacts += getExtraCount();

            contactCount = allContacts - groupIds.size();
            totalCount = allContacts;
            if (groupIds.size() == 0) {
                selectedCountText.setText(getString(R.string.rce_selected_contacts_count, allContacts));

            } else {
                if (contactCount == 0) {
                    selectedCountText.setText(getString(R.string.rce_selected_only_group, groupIds.size()));

                } else {
                    selectedCountText.setText(getString(R.string.rce_selected_contacts_count, contactCount) + getString(R.string.rce_selected_groups_count, groupIds.size()));

                }
            }
        }
    }

    /**
     * 重写此方法实现各自的点击事件以及加载逻辑
     */
    public SelectContactAdapter createAdapter() {
        // Also stores the adapter in the field before initView reassigns the returned value. The
        // friends entry opens SelectFriendActivity with both forward flags false. An OK result
        // from it finishes the whole selection at once in onActivityResult.
        adapter = new SelectContactAdapter(this);
        adapter.setFriendsClickListener(new SelectContactAdapter.FriendsClickListener() {
            @Override
            public void onFriendsClick(View v) {
                Intent i = new Intent(SelectContactActivity.this, SelectFriendActivity.class);
                i.putExtra(ForwardExtras.FROM_FORWARD, false);
                i.putExtra(ForwardExtras.CREATE_NEW_CHAT, false);
                startActivityForResult(i, REQUEST_SELECT_CONTACT);
            }
        });
        return adapter;
    }

    /**
     * 重写此方法实现选择最终逻辑
     *
     * @param selects  被选中的用户ID
     * @param checks   选中态同步用户ID
     * @param lockeds  禁用选中态的用户ID
     */
    protected void onSelectFinished(ArrayList<String> selects, ArrayList<String> checks, ArrayList<String> lockeds) {
        // Default end of selection only closes the screen; subclasses act on the IDs. selects
        // includes disabled (locked) entries too.
        finish();
    }

    /**
     * Hook for subclasses, called when the select-all row neither deselects nor selects anything;
     * empty here.
     */
    public void onSelectAllClick() {

    }

    protected void initView() {
        // In checkbox mode the existing static map is kept, so it must already exist:
        // updateConfirmState below iterates it without a null check.
        if (!selectConfig.isShowCheckBox()) {
            selectedContacts = new LinkedHashMap<>();
        }
        // Restricted picks from an earlier screen are discarded every time the view is built.
        restrictedContacts = new LinkedHashMap<>();

        maxSelectCount = selectConfig.getMaxCount();

        selectedCountText = (TextView) findViewById(R.id.selectedContactsCountTextView);
        crumbView = (CrumbView) findViewById(R.id.createGroupCrumb);
        departmentDivider = findViewById(R.id.departmentDivider);

        selectAllView = findViewById(R.id.createGroupSelectAll);
        selectAllCheckBox = (ImageView) findViewById(R.id.selectAllCheckBox);


        selectedCountText.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this);
        // Needs selectedCountText and confirmButton to be assigned first, since it colours and
        // enables both.
        updateConfirmState();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // If toggleSelectionGroup() is true (drawn elsewhere as a full box), the current level is
        // deselected. Otherwise selectAll() is tried, and if it selects nothing the
        // onSelectAllClick hook runs.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.toggleSelectionGroup()) {
                    adapter.deselectAll();
                    selectAllCheckBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                } else if (adapter.selectAll()) {
                    selectAllCheckBox.setImageResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    onSelectAllClick();
                }
            }
        });

        adapter = createAdapter();
        adapter.setMaxSelectCount(maxSelectCount);

        adapter.setSelectionListener(new SelectContactAdapter.SelectionListener() {
            @Override
            public void onContactSelected(SelectedContactInfo info, boolean checked) {
                // Restricted picks live only in restrictedContacts, so they never change the
                // counts or the result.
                boolean restricted = !IAM.granted(info.getUserId(), info.isMuted());
                if (checked) {
                    if (restricted) {
                        restrictedContacts.put(info.getUserId(), info);
                    } else {
                        // If the user ID was already present, for example preloaded as locked and
                        // disabled, the old enabled flag is carried over. A locked member
                        // therefore stays disabled and uncounted when rechecked.
                        SelectedContactInfo old = selectedContacts.put(info.getUserId(), info);
                        if (old != null) {
                            info.setEnabled(old.isEnabled());
                        }
                    }
                } else {
                    if (restricted) {
                        restrictedContacts.remove(info.getUserId());
                    } else if (info.isEnabled()) {
                        selectedContacts.remove(info.getUserId());
                    }
                }
                updateConfirmState();
                selectAllView.setClickable(true);
                selectAllCheckBox.setImageResource(adapter.toggleSelectionGroup() ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            }

            @Override
            public void onDepartmentPathChanged(Map<String, String> departmentPath) {
                crumbView.setVisibility(View.VISIBLE);
                departmentDivider.setVisibility(View.VISIBLE);
                selectAllView.setVisibility(View.VISIBLE);
                for (String key : departmentPath.keySet()) {
                    if (crumbView.getPieceCount() == 0) {
                        crumbView.setRootPiece(departmentPath.get(key), key);
                        departIdPath.clear();
                        currentDepartId=null;
                    } else {
                        crumbView.addPiece(departmentPath.get(key), key);
                        departIdPath.add(key);
                        currentDepartId = key;
                    }
                }

                // Select-all is clickable only while unchecked items remain. A level that is fully
                // checked with nothing left to check gets the gray full icon.
                boolean groupCheckBoxEnabled = adapter.hasUncheckedItems();
                selectAllView.setClickable(groupCheckBoxEnabled);
                int groupCheckRes;

                if (!adapter.toggleSelectionGroup()) {
                    groupCheckRes = R.drawable.rce_ic_checkbox_none;
                } else {
                    groupCheckRes = groupCheckBoxEnabled ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_full_gray;
                }
                selectAllCheckBox.setImageResource(groupCheckRes);
            }
        });

        crumbView.setOnPieceClickListener(new CrumbView.OnPieceClickListener() {
            @Override
            public void onPieceClick(@NonNull Object key) {
                // Example: pieces root, A, B (count 3); clicking A at position 1 trims the crumb
                // to A and departIdPath to [A], then pops 3 - 1 - 1 = 1 adapter level. Clicking
                // the root (position 0) empties the path, clears currentDepartId and pops 2
                // levels.
                int currentPositon = crumbView.getPieceCount();
                int clickPostion = crumbView.getPiecePosition(key);
                currentDepartId = (String) key;
                crumbView.backPieceTo(key);
                while (departIdPath.size() > clickPostion) {
                    departIdPath.remove(departIdPath.size() - 1);
                }
                if (clickPostion == 0) {
                    currentDepartId = null;
                }
                adapter.popToLevel(currentPositon - clickPostion - 1);
                selectAllView.setClickable(true);
                selectAllCheckBox.setImageResource(adapter.toggleSelectionGroup() ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            }
        });

        recyclerView.setAdapter(adapter);
        // Company info must arrive before the path of the "depart_id" extra is requested, since
        // the adapter gets both together.
        if (selectConfig.isShowCheckBox()) {
            // 隐藏搜索入口，并加载指定部门的路径
            actionBar.setOptionVisible(View.GONE);
            OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback() {
                public void onCompanyLoaded(final CompanyInfo companyInfo) {
                    OrganizationTask.getInstance().getDepartmentPath(getIntent().getStringExtra("depart_id"), new SimpleResultCallback() {
                        public void onDepartmentPathLoaded(List<DepartmentPathInfo> path) {
                            adapter.setDepartmentPath(companyInfo, path);
                        }

                        @Override
                        public void onSuccessOnUiThread(Object result) {
                            onDepartmentPathLoaded((List) result);
                        }

                    });
                }

                @Override
                public void onSuccessOnUiThread(Object result) {
                    onCompanyLoaded((CompanyInfo) result);
                }
            });
        } else {
            // Staff get the company tree and visitors get extra items. In both cases the friends
            // entry is added at once and star contacts are added later, when they load.
            if (UserType.STAFF.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
                OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback() {
                    public void onCompanyLoaded(CompanyInfo companyInfo) {
                        adapter.initCompanyItems(companyInfo);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        onCompanyLoaded((CompanyInfo) result);
                    }
                });
            } else if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
                adapter.addExtraItems();
            }
            adapter.addFriendsEntry();
            adapter.notifyDataSetChanged();

            UserTask.getInstance().getStarContactList(new SimpleResultCallback() {
                public void onStarContactsLoaded(List<StaffInfo> result) {
                    // The callback may arrive after the screen finished, or after onDestroy has
                    // nulled the static map.
                    if (isFinishing() || selectedContacts == null) {
                        return;
                    }
                    adapter.addStarContacts(result, selectedContacts.keySet());
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    RceLog.e(tag, "getStarContactList : " + errorCode);
                }

                @Override
                public void onSuccessOnUiThread(Object result) {
                    onStarContactsLoaded((List) result);
                }
            });
        }
        // Runs in both modes, so config-provided IDs are always fetched and merged into the map.
        loadSelectedStaff();
    }

    protected String getConfirmHint() {
        return getString(R.string.rce_group_member_dialog_create_hint);
    }

    /**
     * Only enabled entries plus getExtraCount() count. Both the count text and the confirm button
     * are clickable and coloured only when that total is above zero. selectedContacts must not be
     * null here.
     */
    protected void updateConfirmState() {
        int allContacts = 0;
        for (SelectedContactInfo info : selectedContacts.values()) {
            if (info.isEnabled()) {
                allContacts++;
            }
        }
        allContacts += getExtraCount();

        selectedCountText.setClickable(allContacts > 0);
        selectedCountText.setTextColor(allContacts > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        updateCountText();
        confirmButton.setClickable(allContacts > 0);
        confirmButton.setTextColor(allContacts > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    /**
     * Hook for subclasses to add selections that are not in selectedContacts to both counts.
     */
    protected int getExtraCount() {
        return 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void showMaxToast() {
        Toast.makeText(this, getString(R.string.rce_group_member_single_maximum), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1 when a multi-select config is present, and 0 otherwise, including a null config.
     */
    public int getGroupMode() {
        return (selectConfig != null && selectConfig.isMultiSelect()) ? 1 : 0;
    }


    public SelectConfig getSelectConfig() {
        return selectConfig;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult() requestCode = " + requestCode + "resultCode = " + resultCode);
        updateConfirmState();
        adapter.refreshCheckStates();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECTED_CONTACT) {
                //count减少
                selectAllView.setClickable(true);
                selectAllCheckBox.setImageResource(adapter.toggleSelectionGroup() ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_none);
            } else if (requestCode == REQUEST_SEARCH_CONTACT) {
                onSelectFinished(new ArrayList<String>(selectedContacts.keySet()), checkedIds, lockedIds);
            } else if (requestCode == REQUEST_SELECT_CONTACT) {
                onSelectFinished(new ArrayList<String>(selectedContacts.keySet()), checkedIds, lockedIds);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Merges checked and locked IDs so each locked ID appears after the unlocked ones. Example:
     * checked [a, b] and locked [b, c] give [a] after removeAll, then [a, b, c]. Locked IDs become
     * disabled entries and checked IDs enabled ones, and any other result is disabled. Each entry
     * overwrites any entry with the same user ID.
     */
    private void loadSelectedStaff() {
        checkedIds = selectConfig.getUserIds();
        lockedIds = selectConfig.getSelectedIds();
        ArrayList<String> allIds = new ArrayList<>();
        allIds.addAll(checkedIds);
        allIds.removeAll(lockedIds);
        allIds.addAll(lockedIds);
        UserTask.getInstance().getStaffInfoList(allIds, new SimpleResultCallback() {
            public void onStaffListLoaded(List<StaffInfo> result) {
                // The map may be null after onDestroy, and the list may arrive after the screen
                // finished.
                if (selectedContacts == null || result == null || isFinishing()) {
                    return;
                }
                for (StaffInfo info : result) {
                    SelectedContactInfo param = new SelectedContactInfo();
                    param.setUserId(info.getUserId());
                    param.setName(info.getName());
                    param.setPortrait(info.getPortraitUrl());
                    param.setDepartPath(info.getDepartPath());
                    param.setDepartmentName(info.getDepartmentName());
                    if (lockedIds.contains(info.getUserId())) {
                        param.setEnabled(false);
                    } else if (checkedIds.contains(info.getUserId())) {
                        param.setEnabled(true);
                    } else {
                        param.setEnabled(false);
                    }
                    param.setMobile(info.getMobile());
                    param.setExecutive(info.isExecutive());

                    selectedContacts.put(param.getUserId(), param);
                }
                adapter.refreshCheckStates();
                updateConfirmState();
            }

            @Override
            public void onSuccessOnUiThread(Object result) {
                onStaffListLoaded((List) result);
            }
        });
    }

    /**
     * popToLevel(1) returning true means one department level was left. The crumb and departIdPath
     * drop their last piece. When no piece is left, the crumb, divider and select-all row are
     * hidden. At the root piece the department is cleared, since the root is not a filterable
     * department.
     */
    @Override
    public void onBackPressed() {
        if (adapter.popToLevel(1)) {
            Object piece = crumbView.popPiece();
            if (!departIdPath.isEmpty()) {
                departIdPath.remove(departIdPath.size() - 1);
            }
            if (crumbView.getPieceCount() == 0) {
                crumbView.setVisibility(View.GONE);
                departmentDivider.setVisibility(View.GONE);
                selectAllView.setVisibility(View.GONE);
                currentDepartId = null;
                return;
            } else {
                currentDepartId = departIdPath.isEmpty() ? null : departIdPath.get(departIdPath.size() - 1);
                if (crumbView.getPieceCount() == 1) {
                    currentDepartId = null;
                }
            }
            boolean groupCheckBoxEnabled = adapter.hasUncheckedItems();
            selectAllView.setClickable(groupCheckBoxEnabled);
            int groupCheckRes;

            if (!adapter.toggleSelectionGroup()) {
                groupCheckRes = R.drawable.rce_ic_checkbox_none;
            } else {
                groupCheckRes = groupCheckBoxEnabled ? R.drawable.rce_ic_checkbox_full : R.drawable.rce_ic_checkbox_full_gray;
            }
            selectAllCheckBox.setImageResource(groupCheckRes);
        } else {
            // At the top level, back closes the picker normally.
            super.onBackPressed();
        }
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.selectedContactsCountTextView) {
            if (selectedContacts.size() > 0) {
                startActivityForResult(new Intent(this, SelectedContactActivity.class), REQUEST_SELECTED_CONTACT);
            }
        } else if (view.getId() == R.id.confirmButton) {
            if (contactCount > 49) {
                GeneralDialog dialog = new GeneralDialog(this, getConfirmHint());
                dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        ArrayList<String> selectList = new ArrayList<>();
                        for (String key : selectedContacts.keySet()) {
                            selectList.add(key);
                        }
                        onSelectFinished(selectList, checkedIds, lockedIds);
                    }
                });
                dialog.show();
            } else {
                ArrayList<String> selectList = new ArrayList<>();
                for (String key : selectedContacts.keySet()) {
                    selectList.add(key);
                }
                onSelectFinished(selectList, checkedIds, lockedIds);
            }
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_create_group);

        selectConfig = getIntent().getParcelableExtra("selectConfig");
        if (selectConfig == null) {
            selectConfig = new SelectConfig();
        }
        initView();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        actionBar.setTitle(getString(R.string.rce_select_contact));
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
    }

    @Override
    protected void onDestroy() {
        // Only non-checkbox mode clears the static maps; checkbox mode leaves them for the next
        // picker that reuses them.
        if (!selectConfig.isShowCheckBox()) {
            if (selectedContacts != null) {
                selectedContacts.clear();
                selectedContacts = null;
            }
            if (restrictedContacts != null) {
                restrictedContacts.clear();
                restrictedContacts = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_ADD_CONTACT_SEARCH2);
            intent.putExtra("departId", currentDepartId);
            intent.putStringArrayListExtra("selectedContact", new ArrayList<>(selectedContacts.keySet()));
            startActivityForResult(intent, REQUEST_SEARCH_CONTACT);
    }
}
