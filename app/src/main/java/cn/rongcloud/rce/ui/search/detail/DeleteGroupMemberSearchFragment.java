/*
 * Lets the user search a group's members, tick the ones to remove, and then remove them all from
 * the group in one request. The chosen ids live in selectedDeleteGroupMembers. The result adapter
 * toggles ids in its selected set on each tap and then calls onTextChanged, which reloads the
 * horizontal tag strip of chosen members from selectedDeleteGroupMembers. The delete button asks
 * for confirmation, calls GroupTask.removeMemberFromGroup with groupId and those ids, and on
 * success returns RESULT_OK and finishes the host activity. groupId must be read in
 * onArgumentsReady before a search or a removal runs.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import java.util.ArrayList;
import java.util.List;

public class DeleteGroupMemberSearchFragment extends DetailSearchFragment {
    /**
     * Group whose members are searched and removed; it comes from the "groupId" argument and stays
     * null if that argument is absent.
     */
    private String groupId;

    @Override
    protected void onArgumentsReady() {
        groupId = getArguments().getString("groupId");
    }

    @Override
    protected void onContentReady() {
        // The tag strip is shown only when at least one member is already chosen, so it starts
        // hidden on an empty or null selection.
        titleView.setVisibility(View.GONE);
        if (selectedDeleteGroupMembers == null || selectedDeleteGroupMembers.size() == 0) {
            tagContainer.setVisibility(View.GONE);
        } else {
            tagContainer.setVisibility(View.VISIBLE);
        }

        // The strip's RecyclerView is built in code and added to tagRecyclerContainer, so each
        // call to this method adds one more list view to that container.
        RecyclerView recyclerView = new RecyclerView(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        tagRecyclerContainer.addView(recyclerView);
        memberAdapter = new MemberAdapter();
        recyclerView.setAdapter(memberAdapter);

        // Fills the strip asynchronously: the ids are resolved to StaffInfo, and the list is
        // handed to memberAdapter on the UI thread once it loads.
        UserTask.getInstance().getStaffInfoList(selectedDeleteGroupMembers, new SimpleResultCallback() {
            public void onStaffListLoaded(List<StaffInfo> list) {
                memberAdapter.setMembers(list);
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                onStaffListLoaded((List) o);
            }
        });
        tagDeleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal needs an explicit confirmation; cancelling the prompt does nothing and
                // keeps the selection.
                PromptDialog.newInstance(getActivity(), "", getString(R.string.rce_remove_selected_member))
                        .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // The loading dialog is dismissed in both outcomes of the request,
                                // so it cannot stay on screen after a reply.
                                final LoadingDialog loadingDialog = LoadingDialog.create(getActivity()).show();
                                GroupTask.getInstance().removeMemberFromGroup(groupId, selectedDeleteGroupMembers, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        loadingDialog.dismiss();
                                        Toast.makeText(getActivity(), R.string.rce_remove_success, Toast.LENGTH_SHORT).show();
                                        Intent data = new Intent();
                                        // The result Intent carries no extras; the caller only
                                        // learns through RESULT_OK that members were removed.
                                        getActivity().setResult(Activity.RESULT_OK, data);
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                                        super.onFalseOnUiThread(errorCode);
                                        loadingDialog.dismiss();
                                        // On failure the activity stays open and the selection is
                                        // kept, so the user can try again.
                                        Toast.makeText(getActivity(), errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        }).show();
            }
        });
    }

    @Override
    protected void performSearch(final String keyword) {
        // Hands the current selection to the adapter before each search, so rows of already chosen
        // members are drawn with a full checkbox.
        adapter.setSelectedIds(selectedDeleteGroupMembers);
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback() {
            public void onSearchResultLoaded(List<SearchStaffInfo> list) {
                List<SearchItem> items = new ArrayList<SearchItem>();
                for (SearchStaffInfo info : list) {
                    items.add(new SearchItem.DetailedStaffItem(info));
                }

                // An empty search result shows the no-result view instead of replacing the list,
                // so the old items are not cleared here.
                if (items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    adapter.setItems(items, 16);
                    updateResultTitle(items.size());
                }
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                onSearchResultLoaded((List) o);
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new DeleteMemberSearchAdapter(getContext());
    }

    /**
     * The key argument is ignored; the method only refreshes the tag strip from
     * selectedDeleteGroupMembers after the selection changes.
     */
    @Override
    public void onTextChanged(String key) {
        // Returns early once the fragment is detached, because the callback below touches views
        // and adapters owned by this fragment.
        if (!isAdded()) {
            return;
        }
        UserTask.getInstance().getStaffInfoList(selectedDeleteGroupMembers, new SimpleResultCallback() {
            public void onStaffListLoaded(List<StaffInfo> list) {
                memberAdapter.setMembers(list);
                // Unlike onContentReady, visibility here follows the loaded StaffInfo list, so the
                // strip hides when no ids resolve to staff.
                if (list == null || list.size() == 0) {
                    tagContainer.setVisibility(View.GONE);
                } else {
                    tagContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                onStaffListLoaded((List) o);
            }
        });
    }

    private class DeleteMemberSearchAdapter extends SearchResultAdapter {
        DeleteMemberSearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The cast relies on performSearch filling the list only with
                    // DetailedStaffItem entries.
                    SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
                    if (getSelectedIds().contains(item.id)) {
                        getSelectedIds().remove(item.id);
                        onTextChanged(item.id);
                        notifyDataSetChanged();
                    } else {
                        getSelectedIds().add(item.id);
                        onTextChanged(item.id);
                        notifyDataSetChanged();
                    }
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, final int position) {
            ForegroundColorSpan highlight = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String avatar = item.portraitUrl;
            // Without a portrait URL, a default avatar is generated from the name and id.
            if (TextUtils.isEmpty(avatar)) {
                avatar = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(avatar));
            // The alias takes priority over the name, and only one of them is shown; a match span
            // is added only when both its start and end are non-negative.
            if (!TextUtils.isEmpty(item.alias)) {
                SpannableStringBuilder sp = new SpannableStringBuilder(item.alias);
                if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                    sp.setSpan(highlight, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.title.setText(sp);
            } else if (!TextUtils.isEmpty(item.name)) {
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder sp = new SpannableStringBuilder(item.name);
                    sp.setSpan(highlight, item.nameMatchStart, item.nameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(sp);
                } else {
                    holder.title.setText(item.name);
                }
            }
            // The detail line is always hidden and the checkbox always shown, which makes each row
            // a plain selectable entry.
            holder.detail.setVisibility(View.GONE);
            if (getSelectedIds().contains(item.id)) {
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
            } else {
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
        }
    }
}
