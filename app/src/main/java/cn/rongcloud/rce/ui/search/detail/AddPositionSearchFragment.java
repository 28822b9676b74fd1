/*
 * Searches staff by position and shows either position rows or staff rows through one adapter,
 * according to the "type" value passed in the fragment arguments. performSearch sends the query
 * and the optional staff_position argument to UserTask, and showResults wraps each hit as a staff
 * item and passes searchType to setItems. The adapter then branches on getTotalCount() against 25
 * to choose the click behaviour, and on totalCount against 27 to choose the row layout. In one
 * case, tapping a position opens a new search scoped to that position. In the other, tapping a
 * staff row toggles that person in getSelectedContacts(), fetching their details before adding
 * them. The bottom bar returns the newly selected user IDs to the calling activity.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.group.SelectedContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class AddPositionSearchFragment extends DetailSearchFragment {

    /**
     * Comes from the "type" argument and is handed to the adapter as the second argument of
     * setItems, which drives the adapter's branching.
     */
    private int searchType;
    /**
     * Comes from the "staff_position" argument and is sent with every query to narrow the staff
     * search.
     */
    private String staffPosition;

    private void showResults(List<SearchStaffInfo> results, String query) {
        ArrayList<SearchItem> items = new ArrayList<>();
        for (SearchStaffInfo info : results) {
            items.add(new SearchItem.StaffItem(info));
        }
        if (items.isEmpty()) {
            showNoResult(query);
        } else {
            // The second argument passes searchType through, so the same result list renders as
            // positions or as staff depending on the fragment's arguments.
            adapter.setItems(items, searchType);
            updateResultTitle(items.size());
        }
    }


    @Override
    protected void onContentReady() {
        bottomBar.setVisibility(View.VISIBLE);
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedContacts().size() > 0) {
                    Intent intent = new Intent(getActivity(), SelectedContactActivity.class);
                    // Started through the hosting activity, so the result arrives there with
                    // request code SEARCH_DETAIL.
                    getActivity().startActivityForResult(intent, IntentRequestCode.SEARCH_DETAIL);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only IDs not already present in selectedContacts are returned. For example,
                // selecting {a, b} when selectedContacts holds [b] returns [a]. A null
                // selectedContacts returns every selected ID.
                ArrayList<String> selectedUsers = new ArrayList<>();
                for (String userId : getSelectedContacts().keySet()) {
                    if (selectedContacts == null || !selectedContacts.contains(userId)) {
                        selectedUsers.add(userId);
                    }
                }

                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts", selectedUsers);
                // The caller reads the IDs from the "selectedContacts" extra, and the hosting
                // activity then finishes.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void performSearch(final String query) {
        // Only the success path is handled here. It runs on the UI thread, and the query is kept
        // for the empty-state message.
        UserTask.getInstance().searchStaffPosition(query, staffPosition, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> result) {
                showResults(result, query);
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new PositionSearchAdapter(getContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments must be supplied when the fragment is created. Without arguments,
        // getArguments() returns null and these reads throw.
        staffPosition = getArguments().getString("staff_position");
        searchType = getArguments().getInt("type");
    }

    /**
     * A non-static inner class, so its listeners can call the fragment's onTextChanged and
     * updateSelectionState after changing the selection.
     */
    private class PositionSearchAdapter extends SearchResultAdapter {

        public PositionSearchAdapter(Context context) {
            super(context);
        }


        @Override
        protected View.OnClickListener createItemClickListener(View item, final int position) {

            // Position rows open another SearchActivity of type TYPE_ADD_CERTAIN_POSITION_SEARCH,
            // carrying the tapped row's position as "staff_position". That is how a staff search
            // scoped to one position is reached.
            return getTotalCount() == 25 ? new View.OnClickListener() {//搜索结果的职位
                @Override
                public void onClick(View v) {
                    SearchItem.StaffItem searchItem = (SearchItem.StaffItem) items.get(position);
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.putExtra("type", SearchActivity.TYPE_ADD_CERTAIN_POSITION_SEARCH);
                    intent.putExtra("staff_position", searchItem.position);
                    context.startActivity(intent);
                }
            } : (new View.OnClickListener() {//搜索结果的人员
                @Override
                public void onClick(View v) {
                    final SearchItem.StaffItem searchItem = (SearchItem.StaffItem) items.get(position);
                    // Taps are ignored when IAM.granted returns false for this staff member, or
                    // when the member is selected but their entry is disabled. A disabled
                    // pre-selected person therefore cannot be removed here.
                    if (!IAM.granted(searchItem.id, searchItem.executive) ||
                            (getSelectedContacts().containsKey(searchItem.id) && !getSelectedContacts().get(searchItem.id).isEnabled()))
                        return;
                    // An already selected person is removed at once, and the fragment and list
                    // refresh synchronously.
                    if (getSelectedContacts().containsKey(searchItem.id)) {
                        getSelectedContacts().remove(searchItem.id);
                        AddPositionSearchFragment.this.onTextChanged(searchItem.id);
                        AddPositionSearchFragment.this.updateSelectionState();
                        notifyDataSetChanged();
                    } else {
                        // A new person is added only after their staff info arrives, and only the
                        // success callback is handled. Until then the row stays unchecked.
                        UserTask.getInstance().getStaffInfo(searchItem.id, new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo user) {
                                SelectedContactInfo selected = new SelectedContactInfo();
                                selected.setUserId(user.getUserId());
                                selected.setName(user.getName());
                                selected.setPortrait(user.getPortraitUrl());
                                // The department path is stored as the alias of the selected
                                // entry.
                                selected.setAlias(user.getDepartPath());
                                getSelectedContacts().put(searchItem.id, selected);
                                // The order matters: the map is updated first, so the text,
                                // selection-state and checkbox refreshes all read the new
                                // selection.
                                AddPositionSearchFragment.this.onTextChanged(searchItem.id);
                                AddPositionSearchFragment.this.updateSelectionState();
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected void bindItem(final ViewHolder holder, final int position) {
            SearchItem.StaffItem item = (SearchItem.StaffItem) items.get(position);
            // Staff row layout. The title falls back from alias to name to ID, and a missing
            // portrait is replaced by a default avatar generated from that title and the ID.
            if (totalCount == 27) {
                String mainTitle;
                if (!TextUtils.isEmpty(item.alias)) {
                    mainTitle = item.alias;
                } else if (!TextUtils.isEmpty(item.name)) {
                    mainTitle = item.name;
                } else {
                    mainTitle = item.id;
                }
                holder.title.setText(mainTitle);
                String portrait = item.portraitUrl;
                if (TextUtils.isEmpty(portrait)) {
                    portrait = DefaultPortraitGenerate.generateDefaultAvatar(mainTitle, item.id);
                }
                holder.phone.setVisibility(View.VISIBLE);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // The mobile number is shown only when the viewer is an executive or the listed
                // person is not. Otherwise only the tel number appears. For example, mobile "123"
                // and tel "456" show "123/456" when allowed and "456" when not.
                if (CacheTask.getInstance().getMyStaffInfo().isExecutive() || !item.executive) {
                    if (!TextUtils.isEmpty(item.mobile)) {
                        builder.append(item.mobile);
                        if (!TextUtils.isEmpty(item.tel)) {
                            builder.append("/").append(item.tel);
                        }
                    } else if (!TextUtils.isEmpty(item.tel)) {
                        builder.append(item.tel);
                    }
                } else if (!TextUtils.isEmpty(item.tel)) {
                    builder.append(item.tel);
                }
                holder.phone.setText(builder);
                holder.portrait.setAvatar(Uri.parse(portrait));

                final String staffId = item.id;
                holder.detail.setText("");
                // The detail view is cleared and tagged with this staff ID before the async path
                // lookup, so a recycled row shows nothing stale.
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback<List<DepartmentPathInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<DepartmentPathInfo> result) {
                        // A reply for a row that has since been bound to a different staff member
                        // is discarded.
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder("");
                        for (DepartmentPathInfo path : result) {
                            sb.append(path.getDepartmentName()).append(">");
                        }
                        // Strips the trailing '>'. For example, [Head, Sales] gives "Head>Sales".
                        // An empty result hides the detail view.
                        if (sb.length() > 1) {
                            sb = sb.delete(sb.length() - 1, sb.length());
                        }
                        if (!TextUtils.isEmpty(sb.toString())) {
                            holder.detail.setVisibility(View.VISIBLE);
                            holder.detail.setText(sb.toString());
                        } else {
                            holder.detail.setVisibility(View.GONE);
                        }
                    }
                });

                holder.checkBox.setVisibility(View.VISIBLE);
                // The checkbox has three states: gray full for a selected but disabled entry, full
                // for a selected entry, and empty otherwise.
                if (getSelectedContacts().containsKey(item.id) && !getSelectedContacts().get(item.id).isEnabled()) {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                } else if (getSelectedContacts().containsKey(item.id)) {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                }
                // Staff not granted by IAM are dimmed, and their checkbox is replaced by the
                // disable icon, overriding the state set just above.
                if (!IAM.granted(item.id, item.executive)) {
                    // Below API 16 the portrait alpha is set with setAlpha(int), and from API 16
                    // with setImageAlpha. 127 is about half of 255, matching the 0.5f used for the
                    // text.
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.portrait.setAlpha(127);
                    } else {
                        holder.portrait.setImageAlpha(127);
                    }
                    holder.title.setAlpha(0.5f);
                    holder.detail.setAlpha(0.5f);
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_disable);
                }

                // 打开详情
                holder.rightIcon.setVisibility(View.VISIBLE);
                // The right icon opens the user detail screen for this row, flagged with
                // from_search_select, separately from the row tap that toggles selection.
                holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, items.get(position).id);
                        intent.putExtra("from_search_select", true);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Position row layout: the matched range of the position name is highlighted,
                // followed by the count suffix. The row uses a fixed category icon and hides both
                // detail and checkbox.
                ForegroundColorSpan matchColor = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
                SpannableStringBuilder title = new SpannableStringBuilder(item.position);
                title.setSpan(matchColor, item.positionMatchStart, item.positionMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.append(context.getString(R.string.rce_search_result_item, item.count));
                holder.title.setText(title);

                holder.portrait.setImageResource(R.drawable.rce_search_category_position);
                holder.detail.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }
    }
}
