/*
 * Base fragment for a search result screen. It reads the search mode from the activity intent and
 * the fragment arguments, builds the result list, and switches between the result, no-result and
 * loading panels. A subclass implements performSearch, which onQuery forwards to, and may override
 * createAdapter, onArgumentsReady and onContentReady. onCreate calls onArgumentsReady after the
 * fields are read; onCreateView creates the adapter, runs the first query and then calls
 * onContentReady. It also counts the contacts and groups in a shared selection map for the bottom
 * bar, and MemberAdapter shows staff avatars that can be tapped off a selection list.
 */
package cn.rongcloud.rce.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.OnContactSelectedListener;
import cn.rongcloud.rce.ui.group.GroupMemberMuteSelectActivity;
import cn.rongcloud.rce.ui.group.GroupMemberSource;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.common.RLog;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 搜索结果Fragment基类
 */
public abstract class DetailSearchFragment extends SearchFragment {

    /**
     * Called through onQuery with each query; how the list gets filled is left to the subclass.
     */
    protected abstract void performSearch(String query);

    protected TextView titleView;
    public SearchResultAdapter adapter;
    private ViewGroup resultPanel;
    protected ViewGroup infoPanel;
    protected RelativeLayout loadingPanel;
    private TextView infoText;
    /**
     * titleType and searchText come from the activity intent, while from comes from the fragment
     * arguments and decides which selection map and which ID list are used.
     */
    private int titleType;
    private String searchText;
    private int from;

    /**
     * These ID lists come from the fragment arguments; each is null when its key was not passed.
     */
    public ArrayList<String> selectedContacts;
    public ArrayList<String> selectedDeleteGroupMembers;
    public ArrayList<String> selectedMuteGroupMembers;

    protected LinearLayout bottomBar;
    protected TextView countView;
    protected TextView confirmView;

    protected LinearLayout tagContainer;
    protected FrameLayout tagRecyclerContainer;
    /**
     * Avatar strip for picked members. Its clicks edit selectedDeleteGroupMembers or
     * selectedMuteGroupMembers, depending on from.
     */
    protected MemberAdapter memberAdapter;
    protected TextView tagDeleteContainer;

    /**
     * Hook run at the end of onCreate, once the intent and argument fields are set and before any
     * view exists.
     */
    protected void onArgumentsReady(){

    }

    /**
     * Chooses the title from titleType first, and falls back to the type argument only for other
     * title types. In every case it then shows the result panel and hides the info panel. Example:
     * with type TYPE_ORGANIZATION_SEARCH and count 3, the organization title string is formatted
     * with 3.
     */
    protected void updateResultTitle(int count) {
        if (titleType == SearchActivity.TITLE_TYPE_MORE_CONVERSATIONS) {
            titleView.setText(getContext().getResources().getString(R.string.rce_search_chat));
        } else if (titleType == SearchActivity.TITLE_TYPE_CONVERSATION_DETAILS) {
            titleView.setText(getContext().getResources().getString(R.string.rce_search_message_details, count, searchText));
        } else {
            switch (getArguments().getInt("type")) {
                case SearchActivity.TYPE_GROUP_MEMBER_SEARCH:
                case SearchActivity.TYPE_MENTION_GROUP_MEMBER_SEARCH:
                case SearchActivity.TYPE_GROUP_MEMBER_DELETE:
                case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST:
                case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST:
                case SearchActivity.TYPE_GROUP_TRANSFER_OWNER:
                case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST_MEMBER:
                case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST_MEMBER:
                case SearchActivity.TYPE_ADD_CONTACT_SEARCH2:
                    // Member-picking searches and the second add-contact search show no title line
                    // at all.
                    titleView.setVisibility(View.GONE);
                    break;
                case SearchActivity.TYPE_POSITION_SEARCH:
                case SearchActivity.TYPE_CERTAIN_POSITION_SEARCH:
                case SearchActivity.TYPE_ADD_POSITION_SEARCH:
                case SearchActivity.TYPE_ADD_CERTAIN_POSITION_SEARCH:
                    titleView.setText(getContext().getResources().getString(R.string.rce_search_position_title, count));
                    break;
                case SearchActivity.TYPE_ORGANIZATION_SEARCH:
                case SearchActivity.TYPE_ADD_ORGANIZATION_SEARCH:
                    titleView.setText(getContext().getResources().getString(R.string.rce_search_organization_title, count));
                    break;
                default:
                    // Any type not listed above gets the generic message-details title with the
                    // count.
                    titleView.setText(getContext().getResources().getString(R.string.rce_search_message_details_2, count));
                    break;
            }
        }

        // The loading panel is not touched here.
        resultPanel.setVisibility(View.VISIBLE);
        infoPanel.setVisibility(View.GONE);
    }

    @Override
    void onQuery(String query) {
        performSearch(query);
    }

    /**
     * Hook run at the end of onCreateView, after the views, the adapter and any first query are
     * set up.
     */
    protected void onContentReady() {

    }

    /**
     * The default adapter is a GroupMemberSource; a subclass may return another
     * SearchResultAdapter.
     */
    protected SearchResultAdapter createAdapter() {
        return new GroupMemberSource(getContext());
    }

    /**
     * Builds the message as a prefix, then the no-result string with the query formatted in and
     * colored, then a suffix. Example: the query abc is inserted into the middle string, and that
     * whole middle part takes the primary color. The info panel then replaces the result panel.
     */
    protected void showNoResult(String query) {
        String empty = String.format(getResources().getString(R.string.rce_search_no_result), query);
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(getResources().getString(R.string.rce_search_no_result_previous));
        SpannableStringBuilder str = new SpannableStringBuilder(empty);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                getContext().getResources().getColor(R.color.color_primary));//设置文字颜色
        // The span covers the whole formatted middle string, not only the query.
        // INCLUSIVE_EXCLUSIVE means text inserted at its start would also take the color.
        str.setSpan(foregroundColorSpan, 0, empty.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        style.append(str);
        style.append(getResources().getString(R.string.rce_search_no_result_end));
        infoText.setText(style);
        infoPanel.setVisibility(View.VISIBLE);
        resultPanel.setVisibility(View.GONE);
    }

    @Override
    void hideResults() {
        resultPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.GONE);
    }

    @Override
    public void onTextChanged(String text) {
        // The isAdded check skips the update before attach or after detach, when getContext would
        // return null.
        if (isAdded()) {
            updateSelectionState();
        }
    }

    /**
     * Counts enabled entries in the selection map and splits group conversations from the rest.
     * The confirm and count views are colored and clickable only when at least one entry is
     * selected. Example: 3 enabled entries, 1 of them a group, give the contacts string with 2
     * followed by the groups string with 1; 2 enabled groups and nothing else give the only-group
     * string with 2.
     */
    public void updateSelectionState() {
        int selectionCount = 0;
        List<SelectedContactInfo> groupsInfos = new ArrayList<>();
        // With no selection map, countView keeps its old text and selectionCount stays 0, so both
        // views turn gray and unclickable.
        if (getSelectedContacts() != null) {
            Collection<SelectedContactInfo> selectedContacts = getSelectedContacts().values();
            for (SelectedContactInfo info : selectedContacts) {
                // Disabled entries are neither counted nor taken as groups.
                if (info.isEnabled()) {
                    selectionCount++;
                    if (info.getConversationType() != null && info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        groupsInfos.add(info);
                    }
                }
            }

            int selectedGroupCount = groupsInfos.size();
            int contactCount = selectionCount - selectedGroupCount;
            if (selectedGroupCount == 0) {
                countView.setText(getContext().getString(R.string.rce_selected_contacts_count, selectionCount));
            } else if (contactCount == 0) {
                countView.setText(getContext().getString(R.string.rce_selected_only_group, selectedGroupCount));
            } else {
                countView.setText(getContext().getString(R.string.rce_selected_contacts_count, contactCount)
                        + getString(R.string.rce_selected_groups_count, selectedGroupCount));
            }

        }
        confirmView.setTextColor(selectionCount > 0 ? getContext().getResources().getColor(R.color.color_primary) : getContext().getResources().getColor(R.color.color_gray_text));
        countView.setTextColor(selectionCount > 0 ? getContext().getResources().getColor(R.color.color_primary) : getContext().getResources().getColor(R.color.color_gray_text));
        countView.setClickable(selectionCount > 0);
        confirmView.setClickable(selectionCount > 0);
    }

    /**
     * The mute white-list and black-list flows read the mute picker's map; every other from value
     * reads the contact picker's map. Both maps are reached through static getters of those
     * activities.
     */
    protected LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        if (from != SearchActivity.FROM_GROUP_MUTE_WHITE_LIST && from != SearchActivity.FROM_GROUP_MUTE_BLACK_LIST) {
            return SelectContactActivity.getSelectedContacts();
        } else {
            return GroupMemberMuteSelectActivity.getSelectedContacts();
        }
    }

    /**
     * Returns the adapter's selected IDs, so it works only after onCreateView has created the
     * adapter.
     */
    public ArrayList<String> getSelectedNames() {

        return adapter.getSelectedIds();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is redrawn on every returned result, whatever the request or result code.
        adapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title mode and title text come from the hosting activity's intent. The selection
        // lists and from come from the fragment arguments, so getArguments must not be null here.
        Intent extra = getActivity().getIntent();
        titleType = extra.getIntExtra("titleType", 0);
        searchText = extra.getStringExtra("search_text");
        selectedContacts = getArguments().getStringArrayList("selectedContact");
        selectedDeleteGroupMembers = getArguments().getStringArrayList("selectedDeleteGroupMember");
        selectedMuteGroupMembers = getArguments().getStringArrayList("selectedMuteGroupMember");
        from = getArguments().getInt("from");
        onArgumentsReady();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_search_detail, container, false);

        resultPanel = (ViewGroup) view.findViewById(R.id.search_result_panel);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        final ListView listView = (ListView) view.findViewById(R.id.lv_search_result);
        infoPanel = (ViewGroup) view.findViewById(R.id.search_info_panel);
        loadingPanel = (RelativeLayout) view.findViewById(R.id.search_loading_panel);
        infoText = (TextView) view.findViewById(R.id.search_info_text);

        bottomBar = (LinearLayout) view.findViewById(R.id.ll_search_bottom);
        countView = (TextView) view.findViewById(R.id.tv_search_count);
        confirmView = (TextView) view.findViewById(R.id.tv_search_confirm);

        tagContainer = (LinearLayout) view.findViewById(R.id.tag_relative_layout_container);
        tagRecyclerContainer = (FrameLayout) view.findViewById(R.id.tag_recycler_view_container);
        tagDeleteContainer = (TextView) view.findViewById(R.id.tag_delete_container);

        adapter = createAdapter();
        // When CONTACT_SELECTABLE is set, picking a contact sends its ID, name and portrait back
        // to the activity with RESULT_OK and finishes it.
        if (getArguments().getBoolean(Const.CONTACT_SELECTABLE)) {
            adapter.setContactPicker(new OnContactSelectedListener() {
                @Override
                public void onContactSelected(String id, String name, String iconUrl) {
                    Intent intent = new Intent();
                    intent.putExtra(Const.USER_ID, id);
                    intent.putExtra(Const.USER_NAME, name);
                    intent.putExtra(Const.PORTRAIT, iconUrl);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        }
        listView.setAdapter(adapter);
        // The first query reads search_text from the fragment arguments. This is separate from the
        // intent's search_text, which is used only in titles.
        String text = getArguments().getString("search_text");
        // An empty or missing text skips the first search and leaves the panels as inflated.
        if (!TextUtils.isEmpty(text)) {
            onQuery(text);
        }

        // The bottom bar starts hidden; updateSelectionState still fills its count and confirm
        // views.
        bottomBar.setVisibility(View.GONE);
        updateSelectionState();
        onContentReady();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts the shared selection on every resume.
        updateSelectionState();
    }

    /**
     * RecyclerView adapter for StaffInfo avatars. Tapping one removes it from the list and from
     * the matching ID list.
     */
    public class MemberAdapter extends RecyclerView.Adapter{

        /**
         * Starts empty; setMembers replaces it by reference.
         */
        private List<StaffInfo> members=new ArrayList<>();

        public StaffInfo getStaff(int position){
            return members.get(position);
        }

        public MemberViewHolder createHolder(ViewGroup viewGroup, int type) {
            View view = View.inflate(viewGroup.getContext(), R.layout.rce_group_member_portrait_list_item, null);
            return new MemberViewHolder(view);
        }

        public void bindHolder(final MemberViewHolder holder, int position) {
            final StaffInfo member = members.get(position);
            String uri = member.getPortraitUrl();
            if (TextUtils.isEmpty(uri)) {
                uri = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getUserId());
            }
            if (!uri.startsWith("file://") && !uri.startsWith("http")) {
                RLog.e("GroupMemberDetailActivity", "illegal portrait uri :" + uri);
                uri = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getUserId());
            }
            holder.avatar.setAvatar(uri, R.drawable.rce_default_portrait);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // members and the chosen ID list are both indexed by the holder's adapter
                    // position, so they must hold matching entries in the same order.
                    members.remove(holder.getAdapterPosition());
                    // Outside the mute flows the delete list is edited, and in the mute flows the
                    // mute list. The tag container hides once the edited list is empty.
                    if (from != SearchActivity.FROM_GROUP_MUTE_BLACK_LIST && from != SearchActivity.FROM_GROUP_MUTE_WHITE_LIST) {
                        selectedDeleteGroupMembers.remove(holder.getAdapterPosition());
                        if (selectedDeleteGroupMembers == null || selectedDeleteGroupMembers.size() == 0) {
                            tagContainer.setVisibility(View.GONE);
                        }
                    } else {
                        selectedMuteGroupMembers.remove(holder.getAdapterPosition());
                        if (selectedMuteGroupMembers == null || selectedMuteGroupMembers.size() == 0) {
                            tagContainer.setVisibility(View.GONE);
                        }
                    }
                    // Rebinds every row after the removal so each click handler reads the shifted
                    // positions.
                    notifyDataSetChanged();
                }
            });
        }

        public void setMembers(List<StaffInfo> infos){
            this.members=infos;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((MemberViewHolder)holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        class MemberViewHolder extends RecyclerView.ViewHolder{

            AsyncImageView avatar;

            public MemberViewHolder(View itemView) {
                super(itemView);
                avatar = (AsyncImageView) itemView.findViewById(R.id.img_user_portrait);
            }
        }
    }
}
