/*
 * Drives a RecyclerView where the user picks staff from a company organization tree, from starred
 * contacts and from a friends entry, with check boxes for single people and for whole departments.
 * initCompanyItems, addFriendsEntry and addStarContacts build the root list. Opening the
 * organization or a department loads its members through OrganizationTask, turns them into rows
 * with buildMemberItems, and pushes each level onto navStack, which popToLevel unwinds. Check
 * states come from the activity's static selectedContacts and restrictedContacts maps, and
 * selection changes go out through SelectionListener. setDepartmentPath and the "my department"
 * entry post Handler messages that open the user's department path one level per message.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.contact.ContactCheckType;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Also acts as the Handler.Callback for its own main-looper handler, so each step of the
 * department-path walk runs in handleMessage on the UI thread.
 */
public class SelectContactAdapter extends RecyclerView.Adapter implements Handler.Callback {

    private static final String TAG = SelectContactAdapter.class.getSimpleName();

    /**
     * Upper bound compared with selectedContacts.size() minus activity.getGroupMode();
     * setMaxSelectCount can replace it. With 3000 and a group mode of 0, ticking one more person
     * when 3000 are already selected goes to activity.onSelectAllClick instead.
     */
    private int maxSelectCount = 3000;
    /**
     * Cap checked against activity.getTotalCount() only when a department box is being turned on;
     * going over it shows activity.showMaxToast and nothing is selected.
     */
    private int maxDepartmentSelect = 1000;
    /**
     * Set by initCompanyItems when the organization feature is on, and by setDepartmentPath; its
     * id and name become the first entry of every path map sent to onDepartmentPathChanged.
     */
    private CompanyInfo company;
    /**
     * The current user's department chain, filled by setDepartmentPath or by the "my department"
     * entry; handleMessage scans it in list order to choose the next department to open.
     */
    private List<DepartmentPathInfo> departmentPath;
    /**
     * Top-level rows. currentItems points here whenever navStack is empty.
     */
    private List<ContactFilter> rootItems = new ArrayList<>();
    /**
     * One row list per opened level, pushed in opening order; popToLevel shows whatever is left on
     * top.
     */
    private Stack<List<ContactFilter>> navStack = new Stack<>();
    /**
     * Bound to the main looper with this adapter as callback, so queued messages always reach
     * handleMessage on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * The list actually rendered; getItemCount, binding, selectAll, deselectAll and the other bulk
     * methods all work on it. Navigation swaps the reference and does not copy the rows.
     */
    private List<ContactFilter> currentItems;

    /**
     * May stay null; the friends row checks for it before forwarding a tap.
     */
    protected FriendsClickListener friendsClickListener;
    /**
     * Set by pickers that add an entry of their own (the conference picker's phone contacts); the
     * entry's row hands its clicks to it.
     */
    protected ContactItemClickListener contactItemClickListener;

    /**
     * Called with no null check from row clicks, department toggles and the bulk methods, so it
     * has to be set through setSelectionListener before the list is used.
     */
    private SelectionListener selectionListener;

    /**
     * Turned on by setDepartmentPath and never turned off here; until then contact rows do not
     * show the detail icon.
     */
    private boolean pathReady;

    /**
     * Supplies the group-mode offset and the total count used in the limit arithmetic, and handles
     * the over-limit feedback.
     */
    private SelectContactActivity activity;

    /**
     * Starts by showing rootItems, which stays empty until the init and add methods fill it.
     */
    protected SelectContactAdapter(SelectContactActivity activity) {
        this.currentItems = rootItems;
        this.activity = activity;
    }

    public interface ContactItemClickListener {
        void onClick(View view);
    }

    /**
     * Receives the tapped friends row view.
     */
    public interface FriendsClickListener {
        void onFriendsClick(View v);
    }

    /**
     * onContactSelected gets a newly built SelectedContactInfo and whether it is now selected.
     * onDepartmentPathChanged gets department id to name pairs: one pair when a single level is
     * opened, the whole chain after a path walk.
     */
    public interface SelectionListener {

        void onContactSelected(SelectedContactInfo info, boolean checked);

        void onDepartmentPathChanged(Map<String, String> path);
    }

    /**
     * updateCheckbox maps each state to an icon; only FULL_GRAY makes the box unclickable.
     */
    private enum DepartmentCheckType {
        NONE, // 无，可点
        PART, // 半选，可点
        FULL, // 全选，可点
        PART_GRAY, // 半选，置灰
        FULL_GRAY // 全选，不可点
    }

    /**
     * Spacer row. Like every built-in item, its type is its layout id, which onCreateViewHolder
     * inflates directly.
     */
    private static class DividerItem extends ContactFilter {
        public DividerItem() {
            setType(R.layout.rce_item_divider_20);
        }
    }

    /**
     * Header row with the company portrait and name, bound disabled. getKeyword dereferences
     * company, so company has to be set before the keyword is read.
     */
    private static class CompanyItem extends ContactFilter {
        CompanyInfo company;
        boolean enabled;

        public CompanyItem() {
            setType(R.layout.rce_check_contact_item);
        }

        @Override
        public String getKeyword() {
            return company.getId();
        }
    }

    /**
     * One staff row. keyword holds the user id. departPath is copied into SelectedContactInfo's
     * alias, and departments later match people by searching that alias.
     */
    private static class ContactItem extends ContactFilter {
        String portraitUrl;
        String displayName;
        String departPath;
        String departmentName;
        String mobile;
        /**
         * CHECKED_GRAY marks a person who is in the selected map but not enabled there; such a row
         * is bound disabled with a gray full box.
         */
        ContactCheckType checkType = ContactCheckType.NONE;
        boolean executive;

        ContactItem() {
            setType(R.layout.rce_check_contact_item);
        }

        public boolean isExecutive() {
            return executive;
        }
    }

    /**
     * Section header row. onBindViewHolder leaves label rows as inflated.
     */
    private static class LabelItem extends ContactFilter {
        int titleRes;

        LabelItem(int titleRes) {
            this.titleRes = titleRes;
            setType(R.layout.rce_item_label);
        }
    }

    private static class DepartmentItem extends ContactFilter {
        DepartmentCheckType checkType = DepartmentCheckType.NONE;
        String name;
        String departPath;
        int memberCount;
        /**
         * Number of members found in the selected map but disabled there; taken away from
         * memberCount when working out how many people ticking the department adds.
         */
        int uncheckedCount;
        String portraitUrl;
        /**
         * Adjusted by computeDepartmentCheck, which can lower it for disabled selected members
         * without IAM permission.
         */
        int executiveCount;
        /**
         * Server value kept aside so each recompute of executiveCount starts again from it instead
         * of lowering an already lowered count.
         */
        int baseExecutiveCount;

        /**
         * Copies id, name and counts from the member info; buildMemberItems assigns several of
         * these fields again after construction.
         */
        DepartmentItem(DepartmentMemberInfo departmentMember) {
            keyword = departmentMember.getId();
            name = departmentMember.getName();
            memberCount = departmentMember.getMemberCount();
            executiveCount = departmentMember.getExecutiveCount();
            baseExecutiveCount = executiveCount;
            setType(R.layout.rce_item_department);
        }
    }

    /**
     * Root entry row. titleRes picks the click action in bindEntryItem: "my department" starts a
     * path walk, anything else opens the company root.
     */
    private static class OrganizationEntryItem extends ContactFilter {
        int titleRes;
        String name;

        OrganizationEntryItem(int titleRes, String keyword, String name) {
            this.titleRes = titleRes;
            this.keyword = keyword;
            this.name = name;
            setType(R.layout.rce_check_contact_item);
        }
    }

    /**
     * Uses the plain contact list layout, so onCreateViewHolder gives it a FriendsHolder rather
     * than the check-box holder.
     */
    private static class FriendsEntryItem extends ContactFilter {
        int titleRes;

        public FriendsEntryItem(int titleRes) {
            this.titleRes = titleRes;
            setType(R.layout.rce_contact_list_item);
        }
    }

    /**
     * Inserts the subclass's base items at the front of rootItems in their own order.
     * createBaseItems is called again for every size test and every get, so the inserted items
     * come from separate calls; with the default empty list nothing is added.
     */
    void addExtraItems() {
        for (int i = 0; i < createBaseItems().size(); i++) {
            rootItems.add(i, createBaseItems().get(i));
        }
    }

    /**
     * Default adds nothing; subclasses return rows to place at the top of the root list.
     */
    protected List<ContactFilter> createBaseItems() {
        return new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Size of the level on display, not of rootItems.
        return currentItems.size();
    }

    /**
     * Built-in items report their layout id. An item whose type is 0 asks getCustomItemType, and
     * that value is inflated as a layout in onCreateViewHolder, so a custom type also has to be a
     * layout resource id.
     */
    @Override
    public final int getItemViewType(int position) {
        ContactFilter item = currentItems.get(position);
        int t = item.getType();
        if (t == 0) {
            t = getCustomItemType(item);
        }
        return t;
    }

    /**
     * Hook for subclass items that set no type of their own.
     */
    protected int getCustomItemType(ContactFilter item) {
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactFilter newItem = currentItems.get(position);
        if (newItem instanceof DividerItem) {
            // ignore
        } else if (newItem instanceof LabelItem) {
            // ignore
        } else if (newItem instanceof DepartmentItem) {
            DepartmentHolder departmentHolder = (DepartmentHolder) holder;
            departmentHolder.bindDepartment((DepartmentItem) newItem);
        } else if (newItem instanceof FriendsEntryItem) {
            FriendsHolder friendsHolder = (FriendsHolder) holder;
            friendsHolder.bind();
        } else if (newItem instanceof ContactItem) {
            ContactHolder contactHolder = (ContactHolder) holder;
            contactHolder.bindPosition(position);
        } else if (newItem instanceof CompanyItem) {
            ContactHolder contactHolder = (ContactHolder) holder;
            contactHolder.bindPosition(position);
        } else if (newItem instanceof OrganizationEntryItem) {
            ContactHolder contactHolder = (ContactHolder) holder;
            contactHolder.bindPosition(position);
        } else {
            // Any item that is not a built-in class is left to the subclass.
            onBindCustomViewHolder(newItem, holder);
        }
    }

    protected void onBindCustomViewHolder(ContactFilter item, RecyclerView.ViewHolder holder) {
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it is inflated as is and only then mapped to a holder class.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.rce_item_divider_20) {
            return new DividerHolder(view);
        } else if (viewType == R.layout.rce_check_contact_item) {
            return new ContactHolder(view);
        } else if (viewType == R.layout.rce_item_label) {
            return new LabelHolder(view);
        } else if (viewType == R.layout.rce_item_department) {
            return new DepartmentHolder(view);
        } else if (viewType == R.layout.rce_contact_list_item) {
            return new FriendsHolder(view);
        } else {
            // Unknown layouts go to the subclass; the default hook returns null.
            return createCustomViewHolder(view, viewType);
        }
    }

    protected RecyclerView.ViewHolder createCustomViewHolder(View view, int viewType) {
        return null;
    }


    private class DividerHolder extends RecyclerView.ViewHolder {

        DividerHolder(View itemView) {
            super(itemView);
        }
    }

    private class LabelHolder extends RecyclerView.ViewHolder {

        LabelHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Used for three kinds of item. Views are recycled between them, so each bind method sets the
     * visibility of every child view.
     */
    private class ContactHolder extends RecyclerView.ViewHolder {

        private AsyncImageView portraitView;
        private ImageView checkBox;
        private TextView titleView;
        private ImageView deleteView;
        private ImageView rightIcon;

        ContactHolder(View itemView) {
            super(itemView);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkBox = (ImageView) itemView.findViewById(R.id.rce_checkbox);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            deleteView = (ImageView) itemView.findViewById(R.id.rce_delete);
            rightIcon = (ImageView) itemView.findViewById(R.id.iv_right_icon);
        }

        /**
         * Clears the click listener and restores full opacity first, because a recycled row may
         * still carry the listener or the dimmed 127 and 0.5 look of a contact without permission.
         */
        void bindPosition(int position) {
            final ContactFilter newItem = currentItems.get(position);

            itemView.setOnClickListener(null);
            // Before API 16 ImageView.setAlpha(int) is the call for image alpha, later
            // setImageAlpha(int); both use 0 to 255, so 255 is opaque.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                portraitView.setAlpha(255);
            } else {
                portraitView.setImageAlpha(255);
            }
            titleView.setAlpha(1f);

            if (newItem instanceof OrganizationEntryItem) {
                bindEntryItem((OrganizationEntryItem) newItem);
            } else if (newItem instanceof ContactItem) {
                bindContactItem((ContactItem) newItem);
            } else if (newItem instanceof CompanyItem) {
                bindCompanyItem((CompanyItem) newItem);
            }
        }

        /**
         * Display-only header: check box and detail icon hidden, delete icon invisible, row
         * disabled.
         */
        private void bindCompanyItem(CompanyItem companyItem) {
            CompanyInfo company = companyItem.company;

            checkBox.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            portraitView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.INVISIBLE);

            portraitView.setAvatar(company.getPortraitUrl(), R.drawable.ac_rce_ic_my_organize);
            titleView.setText(company.getName());
            itemView.setEnabled(false);
        }

        private void bindContactItem(final ContactItem contactItem) {
            checkBox.setVisibility(View.VISIBLE);
            // The detail icon appears only after setDepartmentPath has run.
            if (pathReady) {
                rightIcon.setVisibility(View.VISIBLE);
            }
            // Taps on the check box are not handled by the box itself; the row listener below
            // toggles it.
            checkBox.setClickable(false);
            // A selected but disabled person gets the gray full box and a disabled row; every
            // other state enables the row and shows full or empty.
            if (contactItem.checkType == ContactCheckType.CHECKED_GRAY) {
                itemView.setEnabled(false);
                checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
            } else {
                itemView.setEnabled(true);
                checkBox.setImageResource(
                        contactItem.checkType == ContactCheckType.CHECKED ? R
                                .drawable.rce_ic_checkbox_full : R.drawable
                                .rce_ic_checkbox_none);
            }
            portraitView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);

            // An empty portrait is replaced by a generated default avatar for display only; the
            // SelectedContactInfo built on click still carries contactItem.portraitUrl as stored.
            String portraitUrl = contactItem.portraitUrl;
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate
                        .generateDefaultAvatar(contactItem.displayName,
                                contactItem.getKeyword());
            }
            portraitView.setAvatar(portraitUrl, R.drawable.rc_default_portrait);
            titleView.setText(contactItem.displayName);

            // Opens UserDetailActivity for this user id, adding the boolean extra
            // "from_search_select".
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = itemView.getContext();
                    Intent intent = new Intent(context, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, contactItem.getKeyword());
                    intent.putExtra("from_search_select", true);
                    context.startActivity(intent);
                }
            });
            // A click listener is attached only for CHECKED_GRAY rows or people IAM.granted
            // allows. Other people get the disabled box, no listener, a half-alpha portrait and a
            // half-transparent title.
            if (contactItem.checkType == ContactCheckType.CHECKED_GRAY
                    || IAM.granted(contactItem.keyword, contactItem.executive)) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only ticking an unticked person can exceed the limit; unticking is
                        // always allowed. With maxSelectCount 3000 and group mode 1, 3001 selected
                        // gives 3001 − 1 = 3000 ≥ 3000, so the tap goes to onSelectAllClick.
                        boolean isExceed = SelectContactActivity.selectedContacts.size() - activity.getGroupMode()
                                >= maxSelectCount && contactItem.checkType == ContactCheckType.NONE;
                        if (isExceed) {
                            // 当前超出数量限制
                            activity.onSelectAllClick();
                        } else {
                            // Toggles only between NONE and CHECKED and updates the icon right
                            // away, before the listener runs.
                            contactItem.checkType = contactItem.checkType == ContactCheckType.NONE ?
                                    ContactCheckType.CHECKED : ContactCheckType.NONE;
                            checkBox.setImageResource(
                                    contactItem.checkType == ContactCheckType.CHECKED ? R
                                            .drawable.rce_ic_checkbox_full : R.drawable
                                            .rce_ic_checkbox_none);
                            // alias carries the department path, groupName the department name,
                            // targetId the mobile number and muted the executive flag; the
                            // listener receives this new object along with the new checked state.
                            SelectedContactInfo selectedUser = new SelectedContactInfo();
                            selectedUser.setUserId(contactItem.keyword);
                            selectedUser.setName(contactItem.displayName);
                            selectedUser.setPortrait(contactItem.portraitUrl);
                            selectedUser.setAlias(contactItem.departPath);
                            selectedUser.setGroupName(contactItem.departmentName);
                            selectedUser.setTargetId(contactItem.mobile);
                            selectedUser.setMuted(contactItem.executive);
                            selectionListener.onContactSelected(selectedUser, contactItem.checkType == ContactCheckType.CHECKED);
                        }
                    }
                });
            } else {
                checkBox.setImageResource(R.drawable.rce_ic_checkbox_disable);
                itemView.setOnClickListener(null);
                // disable
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    portraitView.setAlpha(127);
                } else {
                    portraitView.setImageAlpha(127);
                }
                titleView.setAlpha(0.5f);
            }
        }

        /**
         * titleRes is also stored as the title's tag. The row stays enabled and has no check box,
         * since it navigates instead of selecting.
         */
        private void bindEntryItem(OrganizationEntryItem entryItem) {
            final int titleRes = entryItem.titleRes;
            checkBox.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            portraitView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);

            portraitView.setImageResource(R.drawable.rce_ic_elv_sub_item);
            titleView.setText(titleRes);
            titleView.setTag(titleRes);
            itemView.setEnabled(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleRes == R.string.rce_contact_my_department) {
                        // Fetches the current user's department path, then posts message 1 with
                        // arg1 set to the path length and no obj, so handleMessage starts from the
                        // company root. This route does not set pathReady or company.
                        OrganizationTask.getInstance().getStaffDepartmentPath(IMTask.IMLibApi.getCurrentUserId(),
                                new SimpleResultCallback<List<DepartmentPathInfo>>() {
                                    @Override
                                    public void onSuccessOnUiThread(List<DepartmentPathInfo> result) {
                                        departmentPath = result;
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        message.arg1 = departmentPath.size();
                                        handler.sendMessage(message);
                                    }
                                });
                    } else {
                        // A null parent loads the company root. The level is pushed and the path
                        // map holds only the company, so company must already be set by
                        // initCompanyItems.
                        loadMembers(null, new MembersCallback() {
                            @Override
                            public void onMembersLoaded(List<ContactFilter> items) {
                                navStack.push(items);
                                currentItems = items;
                                Map<String, String> path = new HashMap<>();
                                path.put(company.getId(), company.getName());
                                selectionListener.onDepartmentPathChanged(path);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Detail and delete views are hidden once here, because bind never shows them.
     */
    private class FriendsHolder extends RecyclerView.ViewHolder {
        AsyncImageView portraitView;
        TextView titleView;
        TextView detailView;
        ImageView deleteView;

        public FriendsHolder(View itemView) {
            super(itemView);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            detailView = (TextView) itemView.findViewById(R.id.rce_detail);
            deleteView = (ImageView) itemView.findViewById(R.id.rce_delete);

            detailView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }

        /**
         * Fixed portrait and title; taps are forwarded only when a listener is set.
         */
        public void bind() {
            portraitView.setImageResource(R.drawable.ac_rce_ic_friend_portrait);
            titleView.setText(R.string.rce_contact_my_friends);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friendsClickListener != null) {
                        friendsClickListener.onFriendsClick(v);
                    }
                }
            });
        }
    }

    private class DepartmentHolder extends RecyclerView.ViewHolder {
        AsyncImageView portraitView;
        ImageView checkView;
        TextView titleView;
        TextView detailView;
        TextView nextLevelView;

        DepartmentHolder(View itemView) {
            super(itemView);

            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            checkView = (ImageView) itemView.findViewById(R.id.check_iv);
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            detailView = (TextView) itemView.findViewById(R.id.rce_detail);
            nextLevelView = (TextView) itemView.findViewById(R.id.nextLevelTextView);
        }

        /**
         * Sets the portrait, name and member count text, then wires the check box and the
         * next-level button for this department.
         */
        void bindDepartment(final DepartmentItem departmentItem) {
            portraitView.setAvatar(departmentItem.portraitUrl, R.drawable.rce_ic_tab_team);
            titleView.setText(departmentItem.name);
            detailView.setVisibility(View.VISIBLE);
            // memberCount is placed into the rce_member_count format string.
            detailView.setText(String.format(itemView.getContext().getString(R.string.rce_member_count), departmentItem.memberCount));

            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // People added = memberCount − uncheckedCount − executiveCount − group mode.
                    // With 2990 selected, a department of 20 with 2 disabled and 3 executives, and
                    // group mode 0: 2990 + 20 − 2 − 3 = 3005 > 3000, so it exceeds. A FULL
                    // department is being turned off and never counts as exceeding.
                    boolean isExceed = departmentItem.checkType != DepartmentCheckType.FULL &&
                            SelectContactActivity.selectedContacts.size() + departmentItem.memberCount - departmentItem.uncheckedCount
                                    - departmentItem.executiveCount - activity.getGroupMode() > maxSelectCount;
                    // Same count as above but against activity.getTotalCount() and
                    // maxDepartmentSelect; it only matters when the box is being turned on.
                    boolean departmentExceed = activity.getTotalCount() + departmentItem.memberCount - departmentItem.uncheckedCount
                            - departmentItem.executiveCount - activity.getGroupMode() > maxDepartmentSelect;
                    if (isExceed) {
                        // 当前超出数量限制
                        activity.onSelectAllClick();
                    } else {
                        // FULL turns off; NONE, PART and PART_GRAY turn on. FULL_GRAY cannot reach
                        // here because updateCheckbox made its box unclickable.
                        boolean checked = departmentItem.checkType != DepartmentCheckType.FULL;
                        if (checked && departmentExceed) {
                            activity.showMaxToast();
                        } else {
                            // State and icon change at once; the staff fetch or removal in
                            // updateDepartModel finishes later, so the selected map lags behind
                            // the icon for a moment.
                            updateDepartmentState(departmentItem, checked);
                            updateCheckbox(departmentItem, checkView);
                            // 更新选中的list
                            updateDepartModel(departmentItem, checked);
                        }
                    }
                }
            });
            // Initial icon comes from the stored checkType; the click listener above reads the
            // item afresh on each tap.
            updateCheckbox(departmentItem, checkView);

            // Opens one level down. The path map holds only this department's id and name, not the
            // chain above it.
            nextLevelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMembers(departmentItem, new MembersCallback() {
                        @Override
                        public void onMembersLoaded(List<ContactFilter> items) {
                            navStack.push(items);
                            RceLog.d(TAG, "pushStack : " + navStack.size());
                            currentItems = items;
                            Map<String, String> path = new HashMap<>();
                            path.put(departmentItem.getKeyword(), departmentItem.name);
                            selectionListener.onDepartmentPathChanged(path);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Null parent loads the company root, otherwise the parent's members; both calls pass 1 as a
     * fixed argument. Only the success path is overridden, so on failure the callback never runs
     * and the view does not change.
     */
    private void loadMembers(final DepartmentItem parent, final MembersCallback callback) {
        if (parent == null) {
            // org root
            OrganizationTask.getInstance().getCompanyMembers(1, new SimpleResultCallback<List<DepartmentMemberInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<DepartmentMemberInfo> result) {
                    callback.onMembersLoaded(buildMemberItems(null, result));
                }
            });
        } else {
            OrganizationTask.getInstance().getDepartmentMembers(parent.getKeyword(), 1, new SimpleResultCallback<List<DepartmentMemberInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<DepartmentMemberInfo> result) {
                    callback.onMembersLoaded(buildMemberItems(parent, result));
                }
            });
        }
    }


    /**
     * People are inserted at departmentIndex, so they keep their order ahead of every department,
     * which is appended at the end. Departments with no members are dropped. Example: [dept A with
     * 5, staff x, staff y, dept B with 0] becomes [x, y, A]; a divider goes in at 0 when there are
     * people, then one at index 3 before the departments: [divider, x, y, divider, A].
     */
    private List<ContactFilter> buildMemberItems(DepartmentItem parent, List<DepartmentMemberInfo> result) {
        List<ContactFilter> items = new ArrayList<>();
        int departmentIndex = 0;
        boolean hasDepartment = false;
        for (DepartmentMemberInfo memberInfo : result) {
            // getType() must not be null; anything that is not staff is handled as a department.
            if (memberInfo.getType().equals(DepartmentMemberInfo.MemberType.TYPE_STAFF)) {
                ContactItem contactItem = new ContactItem();
                contactItem.setKeyword(memberInfo.getId());
                contactItem.portraitUrl = memberInfo.getPortraitUrl();
                if (!TextUtils.isEmpty(memberInfo.getAlias())) {
                    contactItem.displayName = memberInfo.getAlias();
                } else {
                    contactItem.displayName = memberInfo.getName();
                }
                contactItem.executive = memberInfo.isExecutive();
                // A person inherits the parent's path unchanged; at the root the path is ";;;".
                contactItem.departPath = parent != null ? parent.departPath : ";;;";
                // Taken from the global selected map at build time, so a freshly loaded level
                // already shows earlier picks.
                contactItem.checkType = computeContactCheck(contactItem);
                contactItem.departmentName = memberInfo.getDepartmentName();
                items.add(departmentIndex, contactItem);
                departmentIndex++;
            } else {
                if (memberInfo.getMemberCount() >= 1) {
                    DepartmentItem departmentContactItem = new DepartmentItem(memberInfo);
                    departmentContactItem.name = memberInfo.getName();
                    departmentContactItem.keyword = memberInfo.getId();
                    departmentContactItem.memberCount = memberInfo.getMemberCount();
                    // The department id is appended with no separator: a parent path ";;;" and id
                    // "d1" give ";;;d1", and a child "d2" under it gets ";;;d1d2".
                    departmentContactItem.departPath = (parent != null ? parent.departPath : ";;;")
                            + memberInfo.getId();
                    departmentContactItem.portraitUrl = memberInfo.getPortraitUrl();
                    departmentContactItem.executiveCount = memberInfo.getExecutiveCount();
                    // Also resets and then lowers executiveCount, so the counts used by the limit
                    // checks are fresh for this level.
                    departmentContactItem.checkType = computeDepartmentCheck(departmentContactItem);
                    items.add(departmentContactItem);
                    hasDepartment = true;
                }
            }
        }
        if (departmentIndex > 0) {
            items.add(0, new DividerItem());
            departmentIndex++;
        }
        if (hasDepartment) {
            items.add(departmentIndex, new DividerItem());
        }

        return items;
    }

    /**
     * With the organization feature on, the company row, the two entry rows and a divider go to
     * indices 0 to 3 and company is stored. addExtraItems always runs afterwards and inserts the
     * subclass rows at index 0 onward, ahead of them. A second call adds another set.
     */
    void initCompanyItems(CompanyInfo companyInfo) {
        boolean orgEnabled = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE);
        if (orgEnabled) {
            CompanyItem companyItem = new CompanyItem();
            companyItem.company = companyInfo;
            companyItem.enabled = true;
            rootItems.add(0, companyItem);

            OrganizationEntryItem organizationEntryItem = new OrganizationEntryItem(R.string.rce_company_organization,
                    companyInfo.getId(), companyInfo.getName());
            OrganizationEntryItem departmentEntryItem = new OrganizationEntryItem(R.string.rce_contact_my_department,
                    companyInfo.getId(), companyInfo.getName());
            rootItems.add(1, organizationEntryItem);
            rootItems.add(2, departmentEntryItem);

            rootItems.add(3, new DividerItem());
            company = companyInfo;
        }
        addExtraItems();
    }

    /**
     * Appends a label and then one row per staff member. The default avatar is resolved here, so
     * these rows pass a non-empty portrait to the listener.
     */
    void addStarContacts(List<StaffInfo> staffList, Set<String> checkedIds) {
        rootItems.add(new LabelItem(R.string.rce_contact_star_contacts));
        for (StaffInfo staffInfo : staffList) {
            ContactItem contactItem = new ContactItem();
            contactItem.keyword = staffInfo.getUserId();
            if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                contactItem.displayName = staffInfo.getAlias();
            } else {
                contactItem.displayName = staffInfo.getName();
            }
            contactItem.portraitUrl = TextUtils.isEmpty(staffInfo.getPortraitUrl())
                    ? DefaultPortraitGenerate.generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId())
                    : staffInfo.getPortraitUrl();
            contactItem.departPath = staffInfo.getDepartPath();
            contactItem.departmentName = staffInfo.getDepartmentName();
            contactItem.mobile = staffInfo.getMobile();
            contactItem.executive = staffInfo.isExecutive();
            // Linear scan of checkedIds for each person; a match only ever gives CHECKED, never
            // CHECKED_GRAY, and an empty set leaves every row NONE.
            for (String checkedId : checkedIds) {
                if (checkedId.equals(staffInfo.getUserId())) {
                    contactItem.checkType = ContactCheckType.CHECKED;
                }
            }
            rootItems.add(contactItem);
        }
    }

    /**
     * Appended to the end of rootItems, so where it lands next to the starred contacts depends on
     * which add method runs first.
     */
    void addFriendsEntry() {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND)) {
            rootItems.add(new FriendsEntryItem(R.string.rce_contact_my_friends));
            rootItems.add(new DividerItem());
        }
    }

    /**
     * Posts message 1 with arg1 set to the path length and no obj, which starts a walk from the
     * company root. departmentPath must not be null because its size is read at once.
     */
    public void setDepartmentPath(CompanyInfo company, List<DepartmentPathInfo> departmentPath) {
        this.pathReady = true;
        this.company = company;
        this.departmentPath = departmentPath;
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = this.departmentPath.size();
        handler.sendMessage(message);
    }

    /**
     * 沿当前部门路径逐级加载成员，直到定位到路径上的部门
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Each message loads one level: the company root when obj is null, otherwise the
        // DepartmentItem in obj. Example with path [d1, d2]: arg1 2 loads the root, finds d1 and
        // posts arg1 1; that loads d1, finds d2 and posts arg1 0; loading d2 then ends the walk
        // with three levels on navStack.
        switch (msg.what) {
            case 1:
                final int reqCount = msg.arg1;
                MembersCallback callback = new MembersCallback() {
                    @Override
                    public void onMembersLoaded(List<ContactFilter> items) {
                        // Picks the first departmentPath entry, in path order, that matches a
                        // department row of this level.
                        ContactFilter target = null;
                        DepartmentPathInfo targetStaff = null;
                        for (DepartmentPathInfo info : departmentPath) {
                            for (ContactFilter filter : items) {
                                if (filter instanceof DepartmentItem) {
                                    if (filter.getKeyword().equals(info.getDepartmentId())) {
                                        target = filter;
                                        targetStaff = info;
                                        break;
                                    }
                                }
                            }
                            if (targetStaff != null) {
                                break;
                            }
                        }
                        // Every loaded level is pushed and shown, including the ones passed
                        // through, so going back retraces the walk.
                        currentItems = items;
                        navStack.push(items);
                        // Stops when nothing on this level matches or the step budget in arg1 is
                        // used up.
                        if (target != null && reqCount > 0) {
                            RceLog.d(TAG, "Find : " + targetStaff.getDepartmentId() + ", reqCount = " + reqCount);
                            Message msg = Message.obtain();
                            msg.obj = target;
                            msg.arg1 = reqCount - 1;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        } else {
                            // LinkedHashMap keeps the company first and then the path in
                            // departmentPath order. The full path is reported even when the walk
                            // stopped early. company must not be null here.
                            Map<String, String> path = new LinkedHashMap<>();
                            path.put(company.getId(), company.getName());
                            for (DepartmentPathInfo info : departmentPath) {
                                path.put(info.getDepartmentId(), info.getDepartmentName());
                            }
                            selectionListener.onDepartmentPathChanged(path);
                            notifyDataSetChanged();
                        }
                    }
                };
                DepartmentItem departmentContactItem = null;
                if (msg.obj != null) {
                    departmentContactItem = (DepartmentItem) msg.obj;
                }
                loadMembers(departmentContactItem, callback);
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too; a plain Handler does
        // nothing there.
        return false;
    }

    private interface MembersCallback {
        void onMembersLoaded(List<ContactFilter> items);
    }

    public void setFriendsClickListener(FriendsClickListener friendsListener) {
        friendsClickListener = friendsListener;
    }

    public void setOnContactItemClickListener(ContactItemClickListener listener) {
        contactItemClickListener = listener;
    }

    /**
     * level is how many levels to pop, and it must not exceed navStack.size(), because Stack.pop
     * throws EmptyStackException on an empty stack. Returns false only when nothing was ever
     * opened. With three levels pushed, popToLevel(1) shows the second one and popToLevel(3) falls
     * back to rootItems.
     */
    boolean popToLevel(int level) {
        if (navStack.size() == 0) {
            return false;
        }
        while (level > 0) {
            navStack.pop();
            level--;
        }
        if (navStack.size() > 0) {
            currentItems = navStack.peek();
        } else {
            currentItems = rootItems;
        }
        // Check states are recomputed because selections made on deeper levels may cover people or
        // departments on this one.
        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                contactItem.checkType = computeContactCheck(contactItem);
            } else if (item instanceof DepartmentItem) {
                DepartmentItem departmentItem = (DepartmentItem) item;
                departmentItem.checkType = computeDepartmentCheck(departmentItem);
            }
        }
        notifyDataSetChanged();
        return true;
    }

    void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * A first pass sizes the request: each unticked person IAM allows counts 1, and each
     * department counts memberCount − uncheckedCount − executiveCount whatever its state. Only if
     * the new total minus group mode stays within maxSelectCount does the second pass apply it;
     * otherwise nothing changes and false is returned.
     */
    boolean selectAll() {
        int selectCount = 0;
        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                if (contactItem.checkType != ContactCheckType.NONE) {
                    continue;
                }
                if (IAM.granted(contactItem.keyword, contactItem.executive)) {
                    selectCount++;
                }
            } else if (item instanceof DepartmentItem) {
                DepartmentItem departmentItem = (DepartmentItem) item;
                selectCount += departmentItem.memberCount - departmentItem.uncheckedCount - departmentItem.executiveCount;
            }
        }
        if (SelectContactActivity.selectedContacts.size() + selectCount - activity.getGroupMode() <= maxSelectCount) {
            for (ContactFilter item : currentItems) {
                if (item instanceof ContactItem) {
                    ContactItem contactItem = (ContactItem) item;
                    // Every NONE person is reported as selected, but only people IAM allows have
                    // their row ticked.
                    if (contactItem.checkType == ContactCheckType.NONE) {
                        if (IAM.granted(contactItem.keyword, contactItem.isExecutive())) {
                            contactItem.checkType = ContactCheckType.CHECKED;
                        }
                        SelectedContactInfo selectedUser = new SelectedContactInfo();
                        selectedUser.setUserId(contactItem.keyword);
                        selectedUser.setName(contactItem.displayName);
                        selectedUser.setPortrait(contactItem.portraitUrl);
                        selectedUser.setAlias(contactItem.departPath);
                        selectedUser.setGroupName(contactItem.departmentName);
                        selectedUser.setTargetId(contactItem.mobile);
                        selectedUser.setMuted(contactItem.executive);
                        selectionListener.onContactSelected(selectedUser, true);
                    }
                } else if (item instanceof DepartmentItem) {
                    DepartmentItem departmentItem = (DepartmentItem) item;
                    // Departments go to FULL, except FULL_GRAY which stays put, and their staff
                    // are fetched and reported asynchronously.
                    updateDepartmentState(departmentItem, true);
                    // 更新选中的list
                    updateDepartModel(departmentItem, true);
                }
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * CHECKED_GRAY people are left alone. Every other person on the level, ticked or not, is
     * reported as deselected without a group name. Each department is turned off and its matching
     * selected and restricted members are reported as deselected.
     */
    void deselectAll() {
        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                if (contactItem.checkType == ContactCheckType.CHECKED_GRAY) {
                    continue;
                }
                if (contactItem.checkType == ContactCheckType.CHECKED) {
                    contactItem.checkType = ContactCheckType.NONE;
                }
                SelectedContactInfo selectedUser = new SelectedContactInfo();
                selectedUser.setUserId(contactItem.keyword);
                selectedUser.setName(contactItem.displayName);
                selectedUser.setPortrait(contactItem.portraitUrl);
                selectedUser.setAlias(contactItem.departPath);
                selectedUser.setTargetId(contactItem.mobile);
                selectedUser.setMuted(contactItem.executive);
                selectionListener.onContactSelected(selectedUser, false);
            } else if (item instanceof DepartmentItem) {
                DepartmentItem departmentItem = (DepartmentItem) item;
                updateDepartmentState(departmentItem, false);
                // 更新选中的list
                updateDepartModel(departmentItem, false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Recomputes only the displayed level from the global maps; rows on other levels are refreshed
     * when popToLevel shows them again.
     */
    public void refreshCheckStates() {
        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                contactItem.checkType = computeContactCheck(contactItem);
            } else if (item instanceof DepartmentItem) {
                DepartmentItem departmentItem = (DepartmentItem) item;
                departmentItem.checkType = computeDepartmentCheck(departmentItem);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Recounts disabled selected members by searching for the department id in each alias, then
     * moves the state. Turning on gives FULL from every state except FULL_GRAY. Turning off from
     * FULL gives PART_GRAY if some disabled members remain, for example 2, and NONE if there are
     * 0. PART_GRAY stays PART_GRAY when turned off, and FULL_GRAY never changes.
     */
    private void updateDepartmentState(DepartmentItem departmentItem, boolean chooseAll) {
        // 统计该部门已选中且置灰的人数
        departmentItem.uncheckedCount = 0;
        for (SelectedContactInfo selectedUser : SelectContactActivity.selectedContacts.values()) {
            if (selectedUser.getAlias() == null) continue;
            if (selectedUser.getAlias().contains(departmentItem.getKeyword())) {
                departmentItem.uncheckedCount = !selectedUser.isEnabled() ? departmentItem.uncheckedCount + 1 : departmentItem.uncheckedCount;
            }
        }
        switch (departmentItem.checkType) {
            case NONE:
                departmentItem.checkType = chooseAll ? DepartmentCheckType.FULL : DepartmentCheckType.NONE;
                break;
            case PART:
                departmentItem.checkType = chooseAll ? DepartmentCheckType.FULL : DepartmentCheckType.NONE;
                break;
            case FULL:
                departmentItem.checkType = chooseAll ? DepartmentCheckType.FULL :
                        departmentItem.uncheckedCount > 0 ? DepartmentCheckType.PART_GRAY : DepartmentCheckType.NONE;

                break;
            case PART_GRAY:
                departmentItem.checkType = chooseAll ? DepartmentCheckType.FULL : DepartmentCheckType.PART_GRAY;
                break;
            case FULL_GRAY:
                departmentItem.checkType = DepartmentCheckType.FULL_GRAY;
                break;
            default:
                break;
        }
    }

    /**
     * All five states are handled; only FULL_GRAY leaves the box unclickable.
     */
    private void updateCheckbox(DepartmentItem departmentContactItem, ImageView checkView) {
        DepartmentCheckType type = departmentContactItem.checkType;
        switch (type) {
            case NONE:
                checkView.setImageResource(R.drawable.rce_ic_checkbox_none);
                checkView.setClickable(true);
                break;
            case PART:
                checkView.setImageResource(R.drawable.rce_ic_check_partial);
                checkView.setClickable(true);
                break;
            case FULL:
                checkView.setImageResource(R.drawable.rce_ic_checkbox_full);
                checkView.setClickable(true);
                break;
            case PART_GRAY:
                checkView.setClickable(true);
                checkView.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                break;
            case FULL_GRAY:
                checkView.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                checkView.setClickable(false);
                break;
        }
    }

    /**
     * Scans the displayed level. Restricted people are collected, people IAM does not allow are
     * collected as disabled, and the scan stops at the first unticked allowed person or a
     * department that is not full. choose comes out true when every allowed person and department
     * seen is full and there is at least one, or when there are none of those but a restricted
     * person is present.
     */
    boolean toggleSelectionGroup() {
        List<ContactFilter> disabledItems = new ArrayList<>();
        List<ContactFilter> choosedItem = new ArrayList<>();
        boolean isFull = false;
        boolean hasUncheckedContact = false;
        boolean hasPartialDepartment = false;
        boolean hasChoosed = false;
        boolean hasCheckedContact = false;
        boolean hasFullDepartment = false;

        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                if (SelectContactActivity.restrictedContacts.containsKey(item.getKeyword())) {
                    choosedItem.add(item);
                    hasChoosed = true;
                    continue;
                }
                boolean managed = IAM.granted(item.getKeyword(), ((ContactItem) item).isExecutive());
                if (!managed) {
                    disabledItems.add(item);
                    continue;
                }
                // isFull keeps the value of the last allowed person or department checked; it
                // stays false only when no such item was reached.
                isFull = ((ContactItem) item).checkType != ContactCheckType.NONE;
                if (!isFull) {
                    hasUncheckedContact = true;
                    break;
                }
                hasCheckedContact = true;
            } else if (item instanceof DepartmentItem) {
                isFull = ((DepartmentItem) item).checkType == DepartmentCheckType.FULL
                        || ((DepartmentItem) item).checkType == DepartmentCheckType.FULL_GRAY;
                if (!isFull) {
                    hasPartialDepartment = true;
                    break;
                }
                hasFullDepartment = true;
            }
        }

        // 可选项都已选满时，把无权限的人员也选上；否则取消受限人员的选择
        boolean choose = isFull;
        // Once the loop ends without a break, this branch runs only when no allowed person or
        // department was seen at all, so choose becomes hasChoosed.
        if (!isFull && !hasUncheckedContact && !hasPartialDepartment) {
            if (!hasCheckedContact && !hasFullDepartment) {
                if (hasChoosed) {
                    choose = true;
                }
            } else {
                choose = true;
            }
        }
        // Choosing reports every person without permission as selected. Otherwise the restricted
        // rows gathered before the scan stopped are removed from restrictedContacts directly;
        // later restricted rows stay.
        if (choose) {
            for (ContactFilter item : disabledItems) {
                ContactItem contactItem = (ContactItem) item;
                SelectedContactInfo selectedUser = new SelectedContactInfo();
                selectedUser.setUserId(contactItem.keyword);
                selectedUser.setName(contactItem.displayName);
                selectedUser.setPortrait(contactItem.portraitUrl);
                selectedUser.setAlias(contactItem.departPath);
                selectedUser.setGroupName(contactItem.departmentName);
                selectedUser.setTargetId(contactItem.mobile);
                selectedUser.setMuted(contactItem.executive);
                selectionListener.onContactSelected(selectedUser, true);
            }
        } else { // 从受限列表中移除，实现取消效果
            for (ContactFilter item : choosedItem) {
                SelectContactActivity.restrictedContacts.remove(item.getKeyword());
            }
        }
        return choose;
    }

    /**
     * Turning on fetches every staff member of the department and reports each as selected once
     * the result arrives. Turning off matches people by searching for the department id in their
     * alias and reports enabled selected members and all restricted members as deselected.
     */
    private void updateDepartModel(DepartmentItem departmentItem, boolean checked) {
        if (checked) {
            OrganizationTask.getInstance().getDepartmentAllStaffs(departmentItem.keyword,
                    new SimpleResultCallback<List<StaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<StaffInfo> result) {
                            for (StaffInfo contact : result) {
                                SelectedContactInfo selectedUser = new SelectedContactInfo();
                                selectedUser.setUserId(contact.getUserId());
                                selectedUser.setName(contact.getName());
                                selectedUser.setPortrait(contact.getPortraitUrl());
                                selectedUser.setAlias(contact.getDepartPath());
                                selectedUser.setGroupName(contact.getDepartmentName());
                                selectedUser.setTargetId(contact.getMobile());
                                selectedUser.setMuted(contact.isExecutive());
                                selectionListener.onContactSelected(selectedUser, true);
                            }
                            RceLog.d(TAG, "updateDepartModel : contactSize = " + result.size());
                        }
                    });
        } else {
            // Matches are copied into lists before any callback, so a listener that edits these
            // maps does not change them while they are being iterated.
            List<SelectedContactInfo> selectedList = new ArrayList<>();
            List<SelectedContactInfo> restrictedList = new ArrayList<>();
            for (SelectedContactInfo selectedUser : SelectContactActivity.selectedContacts.values()) {
                if (selectedUser.getAlias() == null) continue;
                if (selectedUser.getAlias().contains(departmentItem.getKeyword()) && selectedUser.isEnabled()) {
                    selectedList.add(selectedUser);
                }
            }
            for (SelectedContactInfo selectedUser : SelectContactActivity.restrictedContacts.values()) {
                if (selectedUser.getAlias() == null) continue;
                if (selectedUser.getAlias().contains(departmentItem.getKeyword())) {
                    restrictedList.add(selectedUser);
                }
            }
            for (SelectedContactInfo selectedUser : selectedList) {
                selectionListener.onContactSelected(selectedUser, false);
            }
            for (SelectedContactInfo selectedUser : restrictedList) {
                selectionListener.onContactSelected(selectedUser, false);
            }
        }
    }

    /**
     * Derives a department's check state from the global selection. A member belongs to the
     * department when the department id occurs anywhere in the member's alias, which holds the
     * department path. count is the selected members, uncheckedCount those that are selected but
     * disabled, and count2 the restricted members. Side effect: executiveCount is reset to the
     * department's executive count, then each disabled selected member without IAM permission
     * lowers it by one, never below zero. Example with memberCount 5: count 5 and uncheckedCount 5
     * gives FULL_GRAY; count 3, uncheckedCount 1 and count2 0 gives PART; count 2 and
     * uncheckedCount 2 gives PART_GRAY.
     */
    private DepartmentCheckType computeDepartmentCheck(DepartmentItem departmentItem) {
        // 根据已选列表与受限列表中属于该部门的人数计算勾选状态
        departmentItem.uncheckedCount = 0;
        // Starts from the server value on every call; without this, repeated recomputes would keep
        // lowering the count.
        departmentItem.executiveCount = departmentItem.baseExecutiveCount;
        int count = 0;
        for (SelectedContactInfo selectedUser : SelectContactActivity.selectedContacts.values()) {
            if (selectedUser.getAlias() == null) continue;
            if (selectedUser.getAlias().contains(departmentItem.getKeyword())) {
                count++;
                if (!selectedUser.isEnabled()) {
                    departmentItem.uncheckedCount++;
                    if (!IAM.granted(selectedUser.getUserId(), selectedUser.isMuted()) && departmentItem.executiveCount > 0) {
                        departmentItem.executiveCount--;
                    }
                }
            }
        }
        int count2 = 0;
        for (SelectedContactInfo selectedUser : SelectContactActivity.restrictedContacts.values()) {
            if (selectedUser.getAlias() == null) continue;
            if (selectedUser.getAlias().contains(departmentItem.getKeyword())) {
                count2++;
            }
        }
        // A fully restricted department is FULL before the selected counts are considered. This
        // also covers memberCount 0 with no restricted members, but buildMemberItems never creates
        // such a department.
        if (count2 == departmentItem.memberCount) {
            return DepartmentCheckType.FULL;
        }
        // Nobody selected: PART when at least one member is restricted, otherwise NONE.
        if (count == 0) {
            return count2 > 0 ? DepartmentCheckType.PART : DepartmentCheckType.NONE;
        }
        if (count >= departmentItem.memberCount) {
            return departmentItem.uncheckedCount == departmentItem.memberCount ? DepartmentCheckType.FULL_GRAY : DepartmentCheckType.FULL;
        } else {
            // Some selected members are disabled. With memberCount 5, count 3, uncheckedCount 1
            // and count2 2, the total reaches 5 and the result is FULL. With count 3,
            // uncheckedCount 3 and count2 0, it is PART_GRAY because uncheckedCount is not below
            // count.
            if (departmentItem.uncheckedCount > 0) {
                if (count + count2 >= departmentItem.memberCount) {
                    if (count2 > 0) {
                        return DepartmentCheckType.FULL;
                    } else {
                        return DepartmentCheckType.FULL_GRAY;
                    }
                } else {
                    return departmentItem.uncheckedCount < count ? DepartmentCheckType.PART : DepartmentCheckType.PART_GRAY;
                }
            }
            // No disabled members: selected plus restricted covering the department is FULL, for
            // example 3 + 2 with memberCount 5; otherwise PART.
            if (count + count2 >= departmentItem.memberCount) {
                return DepartmentCheckType.FULL;
            }
            return DepartmentCheckType.PART;
        }
    }


    /**
     * Looks up the user id in the selected map only. Enabled gives CHECKED, disabled gives
     * CHECKED_GRAY, and a missing entry or a null map gives NONE. Restricted people are not
     * consulted.
     */
    private ContactCheckType computeContactCheck(ContactItem contactItem) {
        LinkedHashMap<String, SelectedContactInfo> selectedUsers = SelectContactActivity.getSelectedContacts();
        if (selectedUsers != null) {
            SelectedContactInfo selectedUser = selectedUsers.get(contactItem.getKeyword());
            if (selectedUser != null) {
                return selectedUser.isEnabled() ? ContactCheckType.CHECKED : ContactCheckType.CHECKED_GRAY;
            }
        }
        return ContactCheckType.NONE;
    }

    public void setMaxSelectCount(int maxSelectCount) {
        // Affects only later checks; rows already ticked stay ticked.
        this.maxSelectCount = maxSelectCount;
    }

    /**
     * Scans the displayed level. People IAM does not allow are skipped but noted. The first
     * allowed person not CHECKED_GRAY, including a CHECKED one, or any department not FULL_GRAY
     * ends the scan with true.
     */
    boolean hasUncheckedItems() {
        boolean hasUncheck = false;
        boolean hasGrayContact = false;
        boolean hasGrayDepartment = false;
        boolean hasUnmanaged = false;
        for (ContactFilter item : currentItems) {
            if (item instanceof ContactItem) {
                boolean managed = IAM.granted(item.getKeyword(), ((ContactItem) item).isExecutive());
                if (!managed) {
                    hasUnmanaged = true;
                    continue;
                }
                hasUncheck = ((ContactItem) item).checkType != ContactCheckType.CHECKED_GRAY;
                if (hasUncheck) {
                    break;
                }
                hasGrayContact = true;
            } else if (item instanceof DepartmentItem) {
                hasUncheck = ((DepartmentItem) item).checkType != DepartmentCheckType.FULL_GRAY;
                if (hasUncheck) {
                    break;
                }
                hasGrayDepartment = true;
            }
        }
        // 只有无权限人员时也视为存在未选项
        if (hasUncheck || hasGrayContact || hasGrayDepartment || !hasUnmanaged) {
            return hasUncheck;
        }
        return true;
    }
}
