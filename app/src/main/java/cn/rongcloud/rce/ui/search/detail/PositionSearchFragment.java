/*
 * Runs a staff-position search for the keyword and hands the hits to PositionResultAdapter, which
 * draws each row one of two ways. When the adapter's count is not 23, a row is a position with its
 * match highlighted and a count added. At 23, a row is a staff member with name, avatar, phone and
 * a department path loaded later. Clicking a position row reopens SearchActivity for that
 * position, which comes back here as a type 23 search. Clicking a staff row goes to the contact
 * picker or to the user detail screen. performSearch must fill the fields first, because
 * showResults reads searchType, targetId and conversationType when the reply arrives.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves two stages. Type 22 lists positions, and type 23 lists the staff holding one position,
 * filtered by the staff_position argument.
 */
public class PositionSearchFragment extends DetailSearchFragment {

    /**
     * Filter sent to searchStaffPosition with the keyword; getString gives null when the argument
     * is absent.
     */
    private String staffPosition;
    /**
     * Read from the "type" argument on each search and handed to setItems, while the adapter's row
     * branches test against 23.
     */
    private int searchType;
    private boolean contactSelectable;
    /**
     * Together with conversationType, refreshed only when contacts are selectable, then handed to
     * the adapter in showResults.
     */
    private String targetId;
    private Conversation.ConversationType conversationType;

    /**
     * Runs on the UI thread from the search callback and wraps each hit in a StaffItem, so every
     * adapter row can be cast to StaffItem. An empty reply shows the no-result view and leaves the
     * adapter as it was.
     */
    private void showResults(List<SearchStaffInfo> staffs, final String keyword){
        List<SearchItem> results = new ArrayList<>();
        for (SearchStaffInfo staffInfo : staffs){
            results.add(new SearchItem.StaffItem(staffInfo));
        }
        if (results.isEmpty()) {
            showNoResult(keyword);
        } else {
            adapter.setItems(results, searchType);
            // setKeyword carries the target id here, not the search text. The click listener
            // passes getKeyword() on as TARGET_ID.
            adapter.setKeyword(targetId);
            adapter.setConversationType(conversationType);
            updateResultTitle(results.size());
        }
    }

    @Override
    protected void performSearch(final String keyword) {
        staffPosition = getArguments().getString("staff_position");
        // getInt gives 0 when "type" is missing.
        searchType = getArguments().getInt("type");
        contactSelectable = getArguments().getBoolean(Const.CONTACT_SELECTABLE, false);
        // Target id and conversation type are only read when contacts are selectable; otherwise
        // they keep their earlier values.
        if (contactSelectable){
            targetId = getArguments().getString(Const.TARGET_ID);
            conversationType = (Conversation.ConversationType)
                    getArguments().getSerializable(Const.CONVERSATION_TYPE);
        }
        // The keyword and the position filter go together in one call; only a successful reply is
        // handled here.
        UserTask.getInstance().searchStaffPosition(keyword, staffPosition,
                new SimpleResultCallback<List<SearchStaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> staffInfos) {
                        showResults(staffInfos, keyword);
                    }
                });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        // The Activity is passed as the context because both click paths start screens only when
        // the context is an Activity.
        return new PositionResultAdapter(getActivity());
    }

    /**
     * The second constructor passes a multi-select flag to the base adapter; this fragment uses
     * the first one.
     */
    public static class PositionResultAdapter extends SearchResultAdapter {

        public PositionResultAdapter(Context context) {
            super(context);
        }

        public PositionResultAdapter(Context context, boolean isMultiSelect){
            super(context, isMultiSelect);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View view, final int position) {
            // Rows of type 23 are staff. A click goes to the contact picker if one is set,
            // otherwise it opens the user detail screen.
            if (getTotalCount() == 23) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 点击具体人员
                        if (contactPicker != null) {
                            // The picker gets the row's id, name and portrait URL as they are,
                            // with none of the alias or default-avatar fallbacks that bindItem
                            // uses.
                            String id = items.get(position).id;
                            String name = items.get(position).name;
                            String portraitUrl = items.get(position).portraitUrl;
                            contactPicker.onContactSelected(id,name, portraitUrl);
                        }else {
                            Intent intent = new Intent(context, UserDetailActivity.class);
                            // Only the user id is passed; the detail screen gets no other data
                            // from this row.
                            intent.putExtra(Const.USER_ID, items.get(position).id);
                            context.startActivity(intent);
                        }
                    }
                };
            }
            // Other rows are positions. A click opens a new type 23 search for that position and
            // passes on the picker state when a picker is set.
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 点击职位，搜索该职位下的人员
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        SearchItem.StaffItem staffItem = (SearchItem.StaffItem) items.get(position);
                        Intent intent = new Intent(activity, SearchActivity.class);
                        // These extras match what performSearch reads in the new screen: "type"
                        // and "staff_position".
                        intent.putExtra("type", SearchActivity.TYPE_CERTAIN_POSITION_SEARCH);
                        intent.putExtra("staff_position", staffItem.position);
                        if (contactPicker != null) {
                            intent.putExtra(Const.CONTACT_SELECTABLE, true);
                            // getKeyword returns the target id that showResults stored through
                            // setKeyword, so it ends up as TARGET_ID in the new screen.
                            intent.putExtra(Const.TARGET_ID, getKeyword());
                            // performSearch in the new screen reads this back with
                            // getSerializable, but only because CONTACT_SELECTABLE was set to true
                            // just above.
                            intent.putExtra(Const.CONVERSATION_TYPE, getConversationType2());

                        }
                        // Started for a result with request code SELECT_CONTACT_CARD_BY_SEARCH, so the caller can receive the
                        // pick.
                        activity.startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT_CARD_BY_SEARCH);
                    }
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            SearchItem.StaffItem staffItem = (SearchItem.StaffItem) items.get(position);
            // A position row: the title is the position text with its match span, followed by the
            // formatted count.
            if (totalCount != 23) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                        ContextCompat.getColor(context, R.color.rce_search_highlight));
                SpannableStringBuilder spannable = new SpannableStringBuilder(staffItem.position);
                // The match offsets may fall outside the position text. That exception is only
                // logged, and the title is shown without a highlight.
                try {
                    spannable.setSpan(colorSpan, staffItem.positionMatchStart,
                            staffItem.positionMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // The count is appended after the span is set, so the exclusive span does not
                // reach into it.
                spannable.append(context.getString(R.string.rce_search_result_item, staffItem.count));
                holder.title.setText(spannable);
                // Every position row uses the same fixed drawable and hides the detail line.
                holder.portrait.setImageResource(R.drawable.rce_search_category_position);
                holder.detail.setVisibility(View.GONE);
            } else {
                // The display name falls back from alias to name to id.
                String showName;
                // For example, with an empty alias and an empty name, the title is the staff id.
                if (!TextUtils.isEmpty(staffItem.alias)) {
                    showName = staffItem.alias;
                } else if (!TextUtils.isEmpty(staffItem.name)) {
                    showName = staffItem.name;
                } else {
                    showName = staffItem.id;
                }
                holder.title.setText(showName);
                String imageUrl = staffItem.portraitUrl;
                if (TextUtils.isEmpty(imageUrl))
                    imageUrl = DefaultPortraitGenerate.generateDefaultAvatar(showName, staffItem.id);
                holder.portrait.setAvatar(Uri.parse(imageUrl));
                holder.phone.setVisibility(View.VISIBLE);

                SpannableStringBuilder spannable = new SpannableStringBuilder();
                // A viewer who is not an executive sees only the tel of an executive. Everyone
                // else sees mobile and tel joined by "/", or whichever one is set.
                if (!CacheTask.getInstance().getMyStaffInfo().isExecutive() && staffItem.executive) {
                    if (!TextUtils.isEmpty(staffItem.tel)) {
                        spannable.append(staffItem.tel);
                    }
                } else {
                    if (!TextUtils.isEmpty(staffItem.mobile)) {
                        spannable.append(staffItem.mobile);
                        if (!TextUtils.isEmpty(staffItem.tel)) {
                            // With mobile "123" and tel "456" the line reads "123/456"; when both
                            // are empty, the phone text is empty.
                            spannable.append("/").append(staffItem.tel);
                        }
                    } else {
                        if (!TextUtils.isEmpty(staffItem.tel)) {
                            spannable.append(staffItem.tel);
                        }
                    }
                }
                holder.phone.setText(spannable);
                final String staffId = staffItem.id;
                // Clearing the text stops a recycled holder from showing the previous row's path
                // until the lookup answers.
                holder.detail.setText("");
                // The tag is the same String object that staffId captures. The callback compares
                // them by reference, so a reply that arrives after the holder was rebound to
                // another staff member is dropped.
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(
                        staffItem.id, new SimpleResultCallback<List<DepartmentPathInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<DepartmentPathInfo> departmentPaths) {
                                if (holder.detail.getTag() != staffId) {
                                    return;
                                }
                                StringBuilder orgPath = new StringBuilder("");
                                for (DepartmentPathInfo pathInfo : departmentPaths) {
                                    // Department names are joined with ">": A and B give "A>B>"
                                    // before the trim below.
                                    orgPath.append(pathInfo.getDepartmentName()).append(">");
                                }
                                // Drops the trailing ">" left by the join loop.
                                if (orgPath.length() > 1) {
                                    orgPath = orgPath.delete(orgPath.length() - 1, orgPath.length());
                                }

                                if (!TextUtils.isEmpty(orgPath.toString())) {
                                    holder.detail.setVisibility(View.VISIBLE);
                                    holder.detail.setText(orgPath.toString());
                                } else {
                                    // An empty department list leaves the path empty, so the
                                    // detail line is hidden.
                                    holder.detail.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            // Both row kinds hide the checkbox.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
