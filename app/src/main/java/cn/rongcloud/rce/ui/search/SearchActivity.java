/*
 * Runs one search screen whose layout, fragment and results depend on an integer mode read from
 * the launching Intent. onCreate reads the extras, binds the views, fills the action bar, adds one
 * search fragment to fragment_container and connects the search bar so queries go to that fragment
 * and switch the category popup and history list on or off. The type field is shared state: most
 * lifecycle and setup methods switch on it, and clickAction can change it and rebuild the
 * fragment. Search history is read and written through SearchCachUtils, and results go back to the
 * caller through setResult in finish and onActivityResult.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.search.category.ConversationSearchCategory;
import cn.rongcloud.rce.ui.search.category.GroupSearchCategory;
import cn.rongcloud.rce.ui.search.category.OrganizationSearchCategory;
import cn.rongcloud.rce.ui.search.category.PositionSearchCategory;
import cn.rongcloud.rce.ui.search.category.StaffSearchCategory;
import cn.rongcloud.rce.ui.search.detail.SearchFragmentFactory;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The public constants are the contract for callers: string keys for Intent extras and fragment
 * arguments, integer mode codes for the TYPE extra, and FROM_* codes passed under FROM.
 */
public class SearchActivity extends FragmentActivity {

    /**
     * Key for the FROM_* origin code that setArguments writes for the add-contact,
     * add-certain-position, member-delete and mute-list modes.
     */
    public final static String FROM = "from";
    public final static String TYPE = "type";
    public final static String TITLE_TYPE = "titleType";

    /**
     * SEARCH_TEXT is read by initActionBar and setArguments, while SEARCH_SUMMARY_TEXT is read
     * only in onCreate (into searchText) and written by startSummarySearchActivity.
     */
    public final static String SEARCH_TEXT = "search_text";
    public final static String SEARCH_SUMMARY_TEXT = "search_summary_text";
    public static final String DEPART_ID = "departId";
    public static final String GROUP_ID = "groupId";
    /**
     * Tag applied only to fragments made by SearchFragmentFactory in initSearchFragment; summary
     * and friends fragments are added without a tag.
     */
    public static final String FRAGMENT_TAG = "searchDetailFragment";

    /**
     * Keys for ArrayList<String> extras that setArguments copies unchanged from the Intent into
     * the fragment arguments.
     */
    public static final String SELECTED_CONTACT_LIST = "selectedContact";
    public static final String SELECTED_DELETE_GROUP_MEMBER = "selectedDeleteGroupMember";
    public static final String SELECTED_MUTE_GROUP_MEMBER = "selectedMuteGroupMember";

    public static final String USER_SHOW_NAME = "user_show_name";
    public static final String USER_PORTRAIT = "user_portrait";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION_TYPE = "conversation_type";

    /**
     * Mode codes read from the TYPE extra. getIntExtra defaults to 0, so an Intent without TYPE
     * opens the summary search.
     */
    public static final int TYPE_SUMMARY_SEARCH = 0;
    public static final int TYPE_CONTACT_SEARCH = 1;
    public static final int TYPE_GROUP_SEARCH = 2;
    public static final int TYPE_CONVERSATION_SEARCH = 3;
    // 聊天记录搜索
    public static final int TYPE_MESSAGE_SEARCH = 4;
    public static final int TYPE_MESSAGE_SEARCH_NO_EDITOR = 5;
    public static final int TYPE_ADD_CONTACT_SEARCH = 6;
    public static final int TYPE_FAV_GROUP_SEARCH = 7;
    public static final int TYPE_GROUP_MEMBER_SEARCH = 8;
    public static final int TYPE_MENTION_GROUP_MEMBER_SEARCH = 9;
    public static final int TITLE_TYPE_MORE_CONVERSATIONS = 10;
    public static final int TITLE_TYPE_CONVERSATION_DETAILS = 11;
    public static final int TYPE_SELECTED_CONTACT_MANAGEMENT = 12;
    public static final int TYPE_ADD_FRIENDS_SEARCH = 13;
    public static final int TYPE_FORWARD_MORE = 14;
    public static final int TYPE_CREATE_GROUP = 15;
    public static final int TYPE_GROUP_MEMBER_DELETE = 16;
    public static final int TYPE_GROUP_MUTE_WHITE_LIST = 17;
    public static final int TYPE_GROUP_MUTE_BLACK_LIST = 18;
    public static final int TYPE_GROUP_TRANSFER_OWNER = 19;
    public static final int TYPE_GROUP_MUTE_WHITE_LIST_MEMBER = 20;
    public static final int TYPE_GROUP_MUTE_BLACK_LIST_MEMBER = 21;
    // 职位搜索
    public static final int TYPE_POSITION_SEARCH = 22;
    public static final int TYPE_CERTAIN_POSITION_SEARCH = 23;
    // 部门搜索
    public static final int TYPE_ORGANIZATION_SEARCH = 24;
    // 职位搜索（用于添加员工）
    public static final int TYPE_ADD_POSITION_SEARCH = 25;
    // 部门搜索（用于添加员工）
    public static final int TYPE_ADD_ORGANIZATION_SEARCH = 26;
    // 添加职位员工搜索
    public static final int TYPE_ADD_CERTAIN_POSITION_SEARCH = 27;
    // 添加页面的搜索
    public static final int TYPE_ADD_SUMMARY_SEARCH = 28;
    public static final int TYPE_ORGANIZATION_AND_CONTACT_SEARCH = 29;
    // 添加联系人搜索
    public static final int TYPE_ADD_FRIEND_CONTACT_SEARCH = 30;
    public static final int TYPE_ORGANIZATION_CONTACT_SEARCH = 31;
    public static final int TYPE_ADD_CONTACT_SEARCH2 = 32;
    /**
     * Values stored under the FROM argument so the detail fragment can tell which flow opened it.
     */
    public final static int FROM_OTHERS = 3;
    public final static int FROM_DELETE_GROUP_MEMBER = 4;
    public final static int FROM_GROUP_MUTE_WHITE_LIST = 5;
    public final static int FROM_GROUP_MUTE_BLACK_LIST = 6;

    /**
     * Filled in onCreate from Const.CONTACT_SELECTABLE. The two contact-card fields are read only
     * when this is true and otherwise stay null. They are passed on for contact, position,
     * organization and certain-position searches.
     */
    private boolean contactSelectable;
    private Conversation.ConversationType conversationTypeOfContactCard;
    private String targetIdOfContactCard;
    /**
     * Prefill text from SEARCH_SUMMARY_TEXT. Only onCreate uses it, and only in summary mode.
     */
    private String searchText;
    /**
     * Current mode. It is set from the Intent in onCreate and can later be changed by clickAction,
     * so every later switch on it sees the updated value.
     */
    private int type;

    private TextView searchTitle;
    private SearchBarView searchBar;
    /**
     * The fragment currently in fragment_container. clickAction removes it and initSearchFragment
     * replaces it, and the search bar listener forwards queries to whichever one is current.
     */
    private SearchFragment searchFragment;

    /**
     * Popup holding the category row (searchContainer) and the history views below.
     * adaptSearchView and the search listener toggle it.
     */
    private LinearLayout searchPopupLayout;
    private LinearLayout searchContainer;
    private TextView contactTextView;
    private TextView positionTextView;
    private TextView organizationTextView;

    private View divider;
    private ListView listView;
    private TextView historyRecordTitle;
    /**
     * Created once near the end of onCreate. refreshHistoryRecord returns early while it is still
     * null.
     */
    private SearchHistoryAdapter historyAdapter;

    /**
     * Shows the popup first, then sets the hint and category-row visibility for the mode.
     * Add-contact style modes hide the whole popup, as does any unlisted mode through default.
     * Example: type 1 (contact) gets the name/pinyin/phone hint and no category row, but the popup
     * stays visible so history can still show.
     */
    private void adaptSearchView() {
        searchPopupLayout.setVisibility(View.VISIBLE);
        switch (type) {
            case TYPE_SUMMARY_SEARCH:
            case TYPE_ADD_POSITION_SEARCH:
            case TYPE_ADD_ORGANIZATION_SEARCH:
            case TYPE_ADD_CERTAIN_POSITION_SEARCH:
            case TYPE_ADD_SUMMARY_SEARCH:
                searchBar.setSearchHint(getString(R.string.rce_search));
                searchContainer.setVisibility(View.VISIBLE);
                break;
            case TYPE_CONTACT_SEARCH:
                searchBar.setSearchHint("搜索姓名/拼音/电话");
                searchContainer.setVisibility(View.GONE);

                break;
            case TYPE_GROUP_SEARCH:
                searchBar.setSearchHint(getString(R.string.rce_search));
                searchContainer.setVisibility(View.GONE);
                break;
            case TYPE_CONVERSATION_SEARCH:
                searchBar.setSearchHint(getString(R.string.rce_search));
                searchContainer.setVisibility(View.GONE);

                break;
            case TYPE_ADD_CONTACT_SEARCH:
                searchBar.setSearchHint("搜索");
                searchContainer.setVisibility(View.GONE);
                searchPopupLayout.setVisibility(View.GONE);
                break;
            case TYPE_ADD_CONTACT_SEARCH2:
            case TYPE_ORGANIZATION_CONTACT_SEARCH:
                searchBar.setSearchHint("搜索姓名/拼音/电话");
                searchContainer.setVisibility(View.GONE);
                searchPopupLayout.setVisibility(View.GONE);
                break;
            case TYPE_POSITION_SEARCH:
                searchBar.setSearchHint(getString(R.string.rce_search_category_position));
                searchContainer.setVisibility(View.GONE);
                break;
            case TYPE_ADD_FRIEND_CONTACT_SEARCH:
                searchBar.setSearchHint("手机号/姓名");
                searchContainer.setVisibility(View.GONE);
                searchPopupLayout.setVisibility(View.GONE);
                break;
            case TYPE_ORGANIZATION_SEARCH:
                searchBar.setSearchHint(getString(R.string.rce_search_category_organization));
                searchContainer.setVisibility(View.GONE);
                break;
            case TYPE_ORGANIZATION_AND_CONTACT_SEARCH:
                searchBar.setSearchHint("搜索姓名/拼音/部门");
                searchContainer.setVisibility(View.GONE);
                break;
            default:
                searchPopupLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Handles taps on the three category labels. Non-add codes (1, 22, 24) open a new
     * SearchActivity carrying only TYPE. Add codes act as toggle tabs: selecting underlines the
     * label, clears the other two, sets the hint and makes the tapped code the new mode. In every
     * case the action bar and fragment are then rebuilt below. Example: type 25, tap organization,
     * clickAction(26): label underlined and type becomes 26. Tap it again: deselected, and since
     * 26 is not 24 the type becomes 6.
     */
    private void clickAction(int type) {
        switch (type) {
            case TYPE_CONTACT_SEARCH:
            case TYPE_POSITION_SEARCH:
            case TYPE_ORGANIZATION_SEARCH:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtra(TYPE, type);
                startActivity(searchIntent);
                break;
            case TYPE_ADD_CONTACT_SEARCH:
                // The label's selected state is the toggle flag, so each tap flips it.
                if (!contactTextView.isSelected()) {
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    SpannableString spannableString =
                            new SpannableString(getString(R.string.rce_search_friend_category));
                    spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spanned
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    contactTextView.setText(spannableString);
                    contactTextView.setSelected(true);
                    positionTextView.setText(getString(R.string.rce_search_position_category));
                    organizationTextView.setText(getString(R.string.rce_search_organization_category));
                    positionTextView.setSelected(false);
                    organizationTextView.setSelected(false);
                    searchBar.setSearchHint(getString(R.string.rce_search_category_contact));
                    this.type = type;
                } else {
                    contactTextView.setSelected(false);
                    contactTextView.setText(getString(R.string.rce_search_friend_category));
                    searchBar.setSearchHint(getString(R.string.rce_search));
                    // The new mode depends on the current type, not the tapped one. Any type other
                    // than TYPE_CONTACT_SEARCH falls back to TYPE_ADD_CONTACT_SEARCH.
                    this.type = this.type != TYPE_CONTACT_SEARCH ? TYPE_ADD_CONTACT_SEARCH : TYPE_SUMMARY_SEARCH;
                    break;
                }
                break;
            case TYPE_ADD_POSITION_SEARCH:
                if (!positionTextView.isSelected()) {
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    SpannableString spannableString =
                            new SpannableString(getString(R.string.rce_search_position_category));
                    spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spanned
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    positionTextView.setText(spannableString);
                    contactTextView.setSelected(false);
                    positionTextView.setSelected(true);
                    organizationTextView.setSelected(false);
                    contactTextView.setText(getString(R.string.rce_search_friend_category));
                    organizationTextView.setText(getString(R.string.rce_search_organization_category));
                    searchBar.setSearchHint(getString(R.string.rce_search_category_position));
                    this.type = type;
                } else {
                    positionTextView.setSelected(false);
                    positionTextView.setText(getString(R.string.rce_search_position_category));
                    searchBar.setSearchHint(getString(R.string.rce_search));
                    this.type = this.type != TYPE_POSITION_SEARCH ? TYPE_ADD_CONTACT_SEARCH : TYPE_SUMMARY_SEARCH;
                    break;
                }
                break;
            case TYPE_ADD_ORGANIZATION_SEARCH:
                if (!organizationTextView.isSelected()) {
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    SpannableString spannableString =
                            new SpannableString(getString(R.string.rce_search_organization_category));
                    spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spanned
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    organizationTextView.setText(spannableString);
                    contactTextView.setSelected(false);
                    positionTextView.setSelected(false);
                    organizationTextView.setSelected(true);
                    contactTextView.setText(getString(R.string.rce_search_friend_category));
                    positionTextView.setText(getString(R.string.rce_search_position_category));
                    searchBar.setSearchHint(getString(R.string.rce_search_category_organization));
                    this.type = type;
                } else {
                    organizationTextView.setSelected(false);
                    organizationTextView.setText(getString(R.string.rce_search_organization_category));
                    searchBar.setSearchHint(getString(R.string.rce_search));
                    this.type = this.type != TYPE_ORGANIZATION_SEARCH ? TYPE_ADD_CONTACT_SEARCH : TYPE_SUMMARY_SEARCH;
                    break;
                }
                break;
        }
        // Runs after every branch, including the ones that started a new activity. The old
        // fragment is removed in its own transaction before initSearchFragment adds a new one, so
        // the container never holds two search fragments.
        initActionBar();
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
        }
        initSearchFragment();
    }

    /**
     * Sets up the top bar for the mode. Most modes show the search bar filled from the SEARCH_TEXT
     * extra. Title-only modes show searchTitle and leave the bar as the layout defines it. Friend
     * search uses SEARCH_TEXT as the hint instead and clears the text.
     */
    private void initActionBar() {
        switch (type) {
            case TYPE_SUMMARY_SEARCH:
                // This reads SEARCH_TEXT, not SEARCH_SUMMARY_TEXT. A launch through
                // startSummarySearchActivity therefore gets null here, and onCreate applies
                // searchText later.
                searchBar.setSearchText(getIntent().getStringExtra(SEARCH_TEXT));
                searchBar.setVisibility(View.VISIBLE);
                break;
            case TYPE_MESSAGE_SEARCH_NO_EDITOR:
            case TYPE_CERTAIN_POSITION_SEARCH:
            case TYPE_ADD_CERTAIN_POSITION_SEARCH:
                searchTitle.setVisibility(View.VISIBLE);
                break;
            case TYPE_CONTACT_SEARCH:
            case TYPE_GROUP_SEARCH:
            case TYPE_CONVERSATION_SEARCH:
            case TYPE_MESSAGE_SEARCH:
            case TYPE_ADD_CONTACT_SEARCH:
            case TYPE_FAV_GROUP_SEARCH:
            case TYPE_GROUP_MEMBER_SEARCH:
            case TYPE_MENTION_GROUP_MEMBER_SEARCH:
            case TYPE_SELECTED_CONTACT_MANAGEMENT:
            case TYPE_FORWARD_MORE:
            case TYPE_CREATE_GROUP:
            case TYPE_GROUP_MEMBER_DELETE:
            case TYPE_GROUP_MUTE_WHITE_LIST:
            case TYPE_GROUP_MUTE_BLACK_LIST:
            case TYPE_GROUP_TRANSFER_OWNER:
            case TYPE_GROUP_MUTE_WHITE_LIST_MEMBER:
            case TYPE_GROUP_MUTE_BLACK_LIST_MEMBER:
            case TYPE_POSITION_SEARCH:
            case TYPE_ORGANIZATION_SEARCH:
            case TYPE_ADD_POSITION_SEARCH:
            case TYPE_ADD_ORGANIZATION_SEARCH:
            case TYPE_ORGANIZATION_AND_CONTACT_SEARCH:
            case TYPE_ADD_FRIEND_CONTACT_SEARCH:
            case TYPE_ORGANIZATION_CONTACT_SEARCH:
            case TYPE_ADD_CONTACT_SEARCH2:
                searchBar.setSearchText(getIntent().getStringExtra(SEARCH_TEXT));
                searchBar.setVisibility(View.VISIBLE);
                break;
            case TYPE_ADD_FRIENDS_SEARCH:
                searchBar.getEditText().setHint(getIntent().getStringExtra(SEARCH_TEXT));
                searchBar.setSearchText(null);
                searchBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds one fragment for the current mode and adds it to fragment_container in a single
     * transaction committed at the end. Summary mode gets five category sections.
     * Organization-and-contact mode reuses the summary fragment with only the staff and
     * organization sections. Detail modes get a factory-made fragment plus arguments, and friend
     * search gets its own fragment. Every fragment is given the search bar before it is added.
     */
    private void initSearchFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        switch (type) {
            case TYPE_SUMMARY_SEARCH:
                SummarySearchFragment summarySearchFragment = new SummarySearchFragment();
                summarySearchFragment.setSearchBar(searchBar);
                summarySearchFragment.addSection(new StaffSearchCategory(this));
                summarySearchFragment.addSection(new PositionSearchCategory(this));
                summarySearchFragment.addSection(new OrganizationSearchCategory(this));
                summarySearchFragment.addSection(new GroupSearchCategory(this));
                summarySearchFragment.addSection(new ConversationSearchCategory(this));
                this.searchFragment = summarySearchFragment;
                ft.add(R.id.fragment_container, summarySearchFragment);
                break;
            case TYPE_CONTACT_SEARCH:
            case TYPE_GROUP_SEARCH:
            case TYPE_CONVERSATION_SEARCH:
            case TYPE_MESSAGE_SEARCH:
            case TYPE_MESSAGE_SEARCH_NO_EDITOR:
            case TYPE_ADD_CONTACT_SEARCH:
            case TYPE_FAV_GROUP_SEARCH:
            case TYPE_GROUP_MEMBER_SEARCH:
            case TYPE_MENTION_GROUP_MEMBER_SEARCH:
            case TYPE_SELECTED_CONTACT_MANAGEMENT:
            case TYPE_FORWARD_MORE:
            case TYPE_CREATE_GROUP:
            case TYPE_GROUP_MEMBER_DELETE:
            case TYPE_GROUP_MUTE_WHITE_LIST:
            case TYPE_GROUP_MUTE_BLACK_LIST:
            case TYPE_GROUP_TRANSFER_OWNER:
            case TYPE_GROUP_MUTE_WHITE_LIST_MEMBER:
            case TYPE_GROUP_MUTE_BLACK_LIST_MEMBER:
            case TYPE_POSITION_SEARCH:
            case TYPE_CERTAIN_POSITION_SEARCH:
            case TYPE_ORGANIZATION_SEARCH:
            case TYPE_ADD_POSITION_SEARCH:
            case TYPE_ADD_ORGANIZATION_SEARCH:
            case TYPE_ADD_CERTAIN_POSITION_SEARCH:
            case TYPE_ADD_FRIEND_CONTACT_SEARCH:
            case TYPE_ORGANIZATION_CONTACT_SEARCH:
            case TYPE_ADD_CONTACT_SEARCH2:
                DetailSearchFragment detailSearchFragment = SearchFragmentFactory.create(type);
                detailSearchFragment.setSearchBar(searchBar);
                this.searchFragment = detailSearchFragment;
                ft.add(R.id.fragment_container, detailSearchFragment, FRAGMENT_TAG);
                // Runs after ft.add but before ft.commit, so the arguments are in place before the
                // transaction executes.
                setArguments(type, detailSearchFragment);
                break;
            case TYPE_ADD_FRIENDS_SEARCH:
                SearchFriendsFragment friendsFragment = new SearchFriendsFragment();
                this.searchFragment = friendsFragment;
                this.searchFragment.setSearchBar(searchBar);
                ft.add(R.id.fragment_container, searchFragment);
                break;
            case TYPE_ORGANIZATION_AND_CONTACT_SEARCH:
                SummarySearchFragment fragment = new SummarySearchFragment();
                fragment.setSearchBar(searchBar);
                fragment.addSection(new StaffSearchCategory(this));
                fragment.addSection(new OrganizationSearchCategory(this));
                this.searchFragment = fragment;
                ft.add(R.id.fragment_container, fragment);
                break;
        }
        ft.commit();
    }

    /**
     * Called from onStart and reapplies adaptSearchView each time. setOnClickListener replaces any
     * earlier listener, so repeated calls do not stack handlers. Each listener checks isAddType
     * when tapped, not when registered, so it follows later changes made by clickAction.
     */
    private void initSearchPopupLayout() {
        adaptSearchView();
        contactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAction(isAddType() ? TYPE_ADD_CONTACT_SEARCH : TYPE_CONTACT_SEARCH);
            }
        });
        positionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAction(isAddType() ? TYPE_ADD_POSITION_SEARCH : TYPE_POSITION_SEARCH);
            }
        });

        organizationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAction(isAddType() ? TYPE_ADD_ORGANIZATION_SEARCH : TYPE_ORGANIZATION_SEARCH);
            }
        });
        refreshHistoryRecord();
    }

    /**
     * True only for the three add tab modes. In TYPE_ADD_SUMMARY_SEARCH (28) or
     * TYPE_ADD_CERTAIN_POSITION_SEARCH it is false, so a tap there passes the plain code and opens
     * a new activity. Example: type 28, tap contact, clickAction(1).
     */
    private boolean isAddType() {
        return type == TYPE_ADD_ORGANIZATION_SEARCH || type == TYPE_ADD_CONTACT_SEARCH
                || type == TYPE_ADD_POSITION_SEARCH;
    }

    /**
     * Shows or hides divider, list and title together. A null list and an empty list both hide
     * them, and the adapter gets new items only when the list is non-null. Example: 0 stored
     * entries gives size 0, so all three are GONE.
     */
    private void refreshHistoryRecord() {
        if (listView == null || historyAdapter == null) {
            return;
        }
        List<String> items = SearchCachUtils.getInstance().getSearchHistory();
        if (items != null) {
            historyAdapter.setItems(items);
            int visibility = items.size() != 0 ? View.VISIBLE : View.GONE;
            divider.setVisibility(visibility);
            listView.setVisibility(visibility);
            historyRecordTitle.setVisibility(visibility);
        } else {
            divider.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            historyRecordTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Always stores TYPE, then copies the mode-specific Intent extras under the same keys. A
     * missing string extra becomes null, a missing int becomes 0 and Const.REMOVE becomes false.
     * Title-only modes also set searchTitle here.
     */
    private void setArguments(int type, SearchFragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putInt(TYPE, type);
        switch (type) {
            case TYPE_CONTACT_SEARCH:
            case TYPE_POSITION_SEARCH:
            case TYPE_ORGANIZATION_SEARCH:
                // DEPART_ID is forwarded as a plain string. The local name does not change what is
                // read.
                String staffPosition1 = getIntent().getStringExtra(DEPART_ID);
                arguments.putString(SEARCH_TEXT, getIntent().getStringExtra(SEARCH_TEXT));
                arguments.putString(DEPART_ID, staffPosition1);
                arguments.putBoolean(Const.CONTACT_SELECTABLE, contactSelectable);
                if (contactSelectable) {
                    arguments.putString(Const.TARGET_ID, targetIdOfContactCard);
                    arguments.putSerializable(Const.CONVERSATION_TYPE, conversationTypeOfContactCard);
                }
                break;
            case TYPE_GROUP_SEARCH:
            case TYPE_CONVERSATION_SEARCH:
            case TYPE_FAV_GROUP_SEARCH:
            case TYPE_ADD_POSITION_SEARCH:
            case TYPE_ADD_ORGANIZATION_SEARCH:
                arguments.putString(SEARCH_TEXT, getIntent().getStringExtra(SEARCH_TEXT));
                arguments.putInt(TITLE_TYPE, getIntent().getIntExtra(TITLE_TYPE, 0));
                break;
            // The no-editor mode shows the contact's display name as the title and passes
            // SEARCH_TEXT and TITLE_TYPE. TYPE_MESSAGE_SEARCH gets only the conversation extras
            // below.
            case TYPE_MESSAGE_SEARCH_NO_EDITOR:
                searchTitle.setText(getIntent().getStringExtra(USER_SHOW_NAME));
                arguments.putString(SEARCH_TEXT, getIntent().getStringExtra(SEARCH_TEXT));
                arguments.putInt(TITLE_TYPE, getIntent().getIntExtra(TITLE_TYPE, 0));
                // falls through to also pass the conversation extras
            case TYPE_MESSAGE_SEARCH:
                arguments.putString(USER_SHOW_NAME, getIntent().getStringExtra(USER_SHOW_NAME));
                arguments.putString(USER_PORTRAIT, getIntent().getStringExtra(USER_PORTRAIT));
                arguments.putString(CONVERSATION_ID, getIntent().getStringExtra(CONVERSATION_ID));
                // This int CONVERSATION_TYPE key differs from Const.CONVERSATION_TYPE, which
                // carries a serializable ConversationType for contact cards.
                arguments.putInt(CONVERSATION_TYPE, getIntent().getIntExtra(CONVERSATION_TYPE, 0));
                break;
            // The staff_position extra is used three ways: as the title, as the query text and
            // under its own key, so the fragment starts out searching by that position name.
            case TYPE_CERTAIN_POSITION_SEARCH:
                String staffPosition = getIntent().getStringExtra("staff_position");
                searchTitle.setText(staffPosition);
                arguments.putString(SEARCH_TEXT, staffPosition);
                arguments.putString("staff_position", staffPosition);
                arguments.putBoolean(Const.CONTACT_SELECTABLE, contactSelectable);
                if (contactSelectable) {
                    arguments.putString(Const.TARGET_ID, targetIdOfContactCard);
                    arguments.putSerializable(Const.CONVERSATION_TYPE, conversationTypeOfContactCard);
                }
                break;
            // FROM_OTHERS plus the caller's already-selected list lets the fragment know which
            // contacts are preselected.
            case TYPE_ADD_CONTACT_SEARCH:
                arguments.putString(DEPART_ID, getIntent().getStringExtra(DEPART_ID));
                arguments.putInt(FROM, FROM_OTHERS);
                arguments.putStringArrayList(SELECTED_CONTACT_LIST, getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST));
                break;
            case TYPE_SELECTED_CONTACT_MANAGEMENT:
                arguments.putStringArrayList(SELECTED_CONTACT_LIST, getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST));
                break;
            case TYPE_GROUP_MEMBER_SEARCH:
            case TYPE_MENTION_GROUP_MEMBER_SEARCH:
            case TYPE_GROUP_TRANSFER_OWNER:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                break;
            // finish reads the selection back from this detail fragment through getSelectedNames.
            case TYPE_GROUP_MEMBER_DELETE:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                arguments.putInt(FROM, FROM_DELETE_GROUP_MEMBER);
                arguments.putStringArrayList(SELECTED_DELETE_GROUP_MEMBER
                        , getIntent().getStringArrayListExtra(SELECTED_DELETE_GROUP_MEMBER));
                break;
            case TYPE_ADD_CERTAIN_POSITION_SEARCH:
                String staffPosition2 = getIntent().getStringExtra("staff_position");
                searchTitle.setText(staffPosition2);
                arguments.putString(SEARCH_TEXT, staffPosition2);
                arguments.putString("staff_position", staffPosition2);
                arguments.putInt(FROM, FROM_OTHERS);
                arguments.putStringArrayList(SELECTED_CONTACT_LIST, getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST));
                break;
            // The white-list and black-list cases differ only in the FROM code they pass.
            case TYPE_GROUP_MUTE_WHITE_LIST:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                arguments.putInt(FROM, FROM_GROUP_MUTE_WHITE_LIST);
                arguments.putBoolean(Const.REMOVE, getIntent().getBooleanExtra(Const.REMOVE, false));
                arguments.putStringArrayList(SELECTED_MUTE_GROUP_MEMBER, getIntent().getStringArrayListExtra(SELECTED_MUTE_GROUP_MEMBER));
                break;
            case TYPE_GROUP_MUTE_BLACK_LIST:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                arguments.putInt(FROM, FROM_GROUP_MUTE_BLACK_LIST);
                arguments.putBoolean(Const.REMOVE, getIntent().getBooleanExtra(Const.REMOVE, false));
                arguments.putStringArrayList(SELECTED_MUTE_GROUP_MEMBER, getIntent().getStringArrayListExtra(SELECTED_MUTE_GROUP_MEMBER));
                break;
            case TYPE_GROUP_MUTE_WHITE_LIST_MEMBER:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                break;
            case TYPE_GROUP_MUTE_BLACK_LIST_MEMBER:
                arguments.putString(GROUP_ID, getIntent().getStringExtra(GROUP_ID));
                break;
        }
        fragment.setArguments(arguments);
    }

    /**
     * Puts the text under SEARCH_SUMMARY_TEXT. onCreate then writes it into the bar and hides the
     * popup when it is non-empty, so the screen opens on results.
     */
    public static void startSummarySearchActivity(Context context, String text) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(TYPE, SearchActivity.TYPE_SUMMARY_SEARCH);
        intent.putExtra(SearchActivity.SEARCH_SUMMARY_TEXT, text);
        context.startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && (v instanceof EditText)) {
                EditText editText = ((EditText) v);
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    // The emptiness check is made on the trimmed text, and the stored entry is
                    // trimmed.
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                        SearchCachUtils.getInstance().addContent(editText.getText().toString().trim());
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        switch (type) {
            case TYPE_SELECTED_CONTACT_MANAGEMENT:
                setResult(RESULT_OK);
                break;
            case TYPE_GROUP_MEMBER_DELETE:
                // The cast holds because initSearchFragment gives TYPE_GROUP_MEMBER_DELETE a
                // DetailSearchFragment. The list returns under the key "selectedContacts", not
                // under SELECTED_DELETE_GROUP_MEMBER.
                ArrayList<String> selectedNames = ((DetailSearchFragment) searchFragment).getSelectedNames();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts", selectedNames);
                setResult(RESULT_OK, intent);
                break;
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request SEARCH_DETAIL is forwarded only to a detail fragment; for other fragment kinds it is
            // dropped.
            if (requestCode == IntentRequestCode.SEARCH_DETAIL) {
                if (searchFragment instanceof DetailSearchFragment) {
                    searchFragment.onActivityResult(requestCode, resultCode, data);
                }
            } else if (requestCode == IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH) {
                if (data != null) {
                    Intent result = new Intent();
                    result.putExtra(Const.USER_ID, data.getStringExtra(Const.USER_ID));
                    result.putExtra(Const.USER_NAME, data.getStringExtra(Const.USER_NAME));
                    result.putExtra(Const.PORTRAIT, data.getStringExtra(Const.PORTRAIT));
                    setResult(RESULT_OK, result);
                }
                finish();
            } else {
                // Any other request code is treated as a chosen group: its TARGET_ID and NAME open
                // a group conversation, then this screen closes.
                String groupId = data.getStringExtra(Const.TARGET_ID);
                String title = data.getStringExtra(Const.NAME);
                RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, groupId, title);
                // RESULT_CANCELED, so the caller does not treat this as a selection.
                setResult(RESULT_CANCELED);
                // finish() runs its own switch afterwards, so in modes 12 and 16 the result it
                // sets replaces RESULT_CANCELED.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(TYPE, 0);

        contactSelectable = getIntent().getBooleanExtra(Const.CONTACT_SELECTABLE, false);
        searchText = getIntent().getStringExtra(SearchActivity.SEARCH_SUMMARY_TEXT);
        // The contact-card target and conversation type are read only when selection is enabled,
        // so setArguments forwards them only in that case.
        if (contactSelectable) {
            targetIdOfContactCard = getIntent().getStringExtra(Const.TARGET_ID);
            conversationTypeOfContactCard = (Conversation.ConversationType) getIntent().getSerializableExtra(Const.CONVERSATION_TYPE);
        }
        setContentView(R.layout.rce_activity_search);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.searchTitle = (TextView) findViewById(R.id.search_title);
        this.searchBar = (SearchBarView) findViewById(R.id.search_bar);
        this.searchPopupLayout = (LinearLayout) findViewById(R.id.layout_search_category);
        this.searchContainer = (LinearLayout) findViewById(R.id.ll_search_category_container);
        this.divider = findViewById(R.id.divider);
        this.listView = (ListView) findViewById(R.id.lv_history_list);
        this.historyRecordTitle = (TextView) findViewById(R.id.tv_search_history_title);
        this.contactTextView = (TextView) findViewById(R.id.tv_contact);
        this.positionTextView = (TextView) findViewById(R.id.tv_position);
        this.organizationTextView = (TextView) findViewById(R.id.tv_organization);
        initActionBar();

        initSearchFragment();
        // onClear restores the mode's popup, reloads history and hides results. onSearch forwards
        // every query and shows the popup only for empty content. onSelect saves non-empty content
        // to history without trimming and hides the keyboard.
        searchBar.setSearchBarListener(new EmptySearchListener() {
            @Override
            public void onClear() {
                adaptSearchView();
                refreshHistoryRecord();
                searchFragment.hideResults();
            }

            @Override
            public void onSearch(String content) {
                searchFragment.onQuery(content);
                if (searchPopupLayout != null) {
                    searchPopupLayout.setVisibility(TextUtils.isEmpty(content) ? View.VISIBLE : View.GONE);
                }
                if (TextUtils.isEmpty(content)) {
                    refreshHistoryRecord();
                }
            }

            @Override
            public void onSelect(String content) {
                if (!TextUtils.isEmpty(content)) {
                    SearchCachUtils.getInstance().addContent(content);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // The instanceof check holds in summary mode because initSearchFragment built a
        // SummarySearchFragment. Prefilled text hides the popup, and it stays hidden because
        // onStart skips initSearchPopupLayout when the bar is not empty.
        if (type == TYPE_SUMMARY_SEARCH && searchFragment instanceof SummarySearchFragment) {
            if (!TextUtils.isEmpty(searchText)) {
                searchBar.setSearchText(searchText);
            }
            if (searchPopupLayout != null) {
                searchPopupLayout.setVisibility(TextUtils.isEmpty(searchText) ? View.VISIBLE : View.GONE);
            }
        }
        // In a fresh onCreate the adapter is always null, so this always runs. A history tap puts
        // the entry into the bar (which drives onSearch) and hides the popup. A delete removes the
        // entry from the cache and reloads the list.
        if (historyAdapter == null) {
            historyAdapter = new SearchHistoryAdapter(this);
            historyAdapter.setClickListener(new SearchHistoryAdapter.OnHistoryClickListener() {
                @Override
                public void onHistoryClick(String content, int position) {
                    searchBar.setSearchText(content);
                    searchPopupLayout.setVisibility(View.GONE);
                }

                @Override
                public void onHistoryDelete(String content, int position) {
                    SearchCachUtils.getInstance().deleteContent(content);
                    refreshHistoryRecord();
                }
            });
            listView.setAdapter(historyAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                searchBar.getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (searchBar.isTextEmpty()) {
            switch (type) {
                case TYPE_CERTAIN_POSITION_SEARCH:
                case TYPE_MESSAGE_SEARCH_NO_EDITOR:
                case TYPE_ADD_CERTAIN_POSITION_SEARCH:
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    break;
                default:
                    initSearchPopupLayout();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    break;
            }
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null && event.getAction() == MotionEvent.ACTION_UP) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
}
