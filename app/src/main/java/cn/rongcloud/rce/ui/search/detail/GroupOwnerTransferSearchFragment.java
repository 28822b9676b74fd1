/*
 * Lets a group owner search the group's members and hand ownership to one of them. A keyword
 * search goes through searchGroupMembers, which turns each staff hit into a tagged item carrying
 * the member's group nickname and highlight range, then fills the adapter and installs a contact
 * picker. Tapping a row reaches that picker through the adapter's click listener. Picking anyone
 * but the current user opens a confirmation dialog, and confirming calls transferGroupOwner, which
 * checks the network, requests the transfer and, on success, finishes the activity with an OK
 * result. The adapter draws each row's avatar and highlighted title, plus a department path loaded
 * asynchronously when there is a single result.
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
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.OnContactSelectedListener;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.GeneralDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupOwnerTransferSearchFragment extends DetailSearchFragment {

    /**
     * Only shows a toast when the network is unavailable, so no transfer request is sent offline;
     * otherwise the outcome arrives on the UI thread through the callback.
     */
    private void transferGroupOwner(final String groupId, final String userId) {
        if (!Utils.isNetWorkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
        } else {
            GroupTask.getInstance().transferGroupManager(groupId, userId, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(getActivity(), getString(R.string.rce_group_owner_transfer_success), Toast.LENGTH_SHORT).show();
                    // The caller receives RESULT_OK with the group_owner_transfer_success extra
                    // set to true, and this screen then closes.
                    Intent intent = new Intent();
                    intent.putExtra("group_owner_transfer_success", true);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    // The base handling runs first, then a failure toast is shown; the screen
                    // stays open so the user can pick again.
                    super.onFalseOnUiThread(errorCode);
                    Toast.makeText(getActivity(), getString(R.string.rce_group_owner_transfer_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void searchGroupMembers(final String keyword) {
        // The group id comes from the fragment arguments under "groupId" and is captured for both
        // the search and the later transfer.
        final String groupId = getArguments().getString("groupId");
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleStaffList((List<SearchStaffInfo>) result);
            }
            private void handleStaffList(List<SearchStaffInfo> members) {
                List<SearchItem> items = new ArrayList<>();
                // Each hit is looked up in the local group-member table to get its group nickname,
                // which becomes the item's tag.
                for(SearchStaffInfo member : members) {
                    GroupMemberInfo groupMemberInfo = GroupTask.getInstance().getGroupMemberFromDb(groupId, member.getId());
                    // The highlight range is computed against the nickname, not the staff name:
                    // nickname "Alice Wang" with keyword "Wang" gives start 6 and end 10. Without
                    // a nickname, the member keeps whatever match range the search returned.
                    if(!TextUtils.isEmpty(groupMemberInfo.getNickName())) {
                        member.setNameMatchStart(groupMemberInfo.getNickName().indexOf(keyword));
                        member.setNameMatchEnd(groupMemberInfo.getNickName().indexOf(keyword) + keyword.length());
                    }
                    items.add(new SearchItem.TaggedStaffItem(groupMemberInfo.getNickName(), member));
                }
                // An empty result shows the no-result view instead of filling the adapter.
                if(items.size()==0) {
                    GroupOwnerTransferSearchFragment.this.showNoResult(keyword);
                } else {
                    adapter.setItems(items, 19);
                    updateResultTitle(items.size());
                    // The picker is replaced on every non-empty search, and it is what the
                    // adapter's row click calls.
                    adapter.setContactPicker(new OnContactSelectedListener() {
                        @Override
                        public void onContactSelected(final String id, String name, String portraitUri) {
                            // Selecting the current user is ignored, so ownership can only go to
                            // another member.
                            if(!CacheTask.getInstance().getUserId().equals(id)) {
                                // The confirmation text is filled with the display name GroupTask
                                // returns for this group, member id and name.
                                GeneralDialog dialog = new GeneralDialog(getActivity(), String.format(getString(R.string.rce_group_owner_transfer_confirm), GroupTask.getInstance().getDisplayName(groupId, id, name)));
                                dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        transferGroupOwner(groupId, id);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Every keyword search is routed to the group-member search, and its results arrive
     * asynchronously.
     */
    @Override
    protected void performSearch(String keyword) {
        searchGroupMembers(keyword);
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new GroupOwnerTransferAdapter(getContext());
    }

    /**
     * Rows here don't open a chat: a click only forwards id, name and portrait to the picker set
     * by the search, and nothing happens if none is set.
     */
    private class GroupOwnerTransferAdapter extends SearchResultAdapter {

        GroupOwnerTransferAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SearchItem item = items.get(position);
                    if (contactPicker != null) {
                        contactPicker.onContactSelected(item.id, item.name, item.portraitUrl);
                    }
                }
            };
        }

        @Override
        protected void bindItem(ViewHolder holder, int position) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));

            // Each row's item is read as a DetailedStaffItem for its alias, name, match ranges and
            // department name.
            final SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String avatarUri = item.portraitUrl;
            // Rows without a portrait URL get a generated default avatar built from the name and
            // id.
            if(TextUtils.isEmpty(avatarUri)) {
                avatarUri = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(avatarUri));

            // With an alias, the alias is shown. When there is only one result and the alias
            // didn't match but the name did, the name is appended in parentheses with its match
            // highlighted. A match start of -2 shows the text unhighlighted, and with no usable
            // match in the single-result case the title is left unchanged.
            if(!TextUtils.isEmpty(item.alias)) {
                if (totalCount == 1) {
                    if(item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder spanNames = new SpannableStringBuilder(item.alias);
                        spanNames.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(spanNames);
                    } else {
                        if(!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                            StringBuilder sb = new StringBuilder(item.alias + "(");
                            // Offsets are shifted by the length of the alias plus "(": alias "Bob"
                            // gives a prefix length of 4, so a name match 0..3 in "Robert" becomes
                            // span 4..7 in "Bob(Robert)", covering "Rob".
                            int start = sb.length() + item.nameMatchStart;
                            int end = sb.length() + item.nameMatchEnd;
                            sb.append(item.name + ")");
                            SpannableStringBuilder spanAccount = new SpannableStringBuilder(sb);
                            spanAccount.setSpan(redSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.title.setText(spanAccount);
                        } else if(item.nameMatchStart == -2 || item.aliasMatchStart == -2){
                            holder.title.setText(item.alias);
                        }
                    }
                } else {
                    SpannableStringBuilder spanNames = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        spanNames.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(spanNames);
                }
            } else if(!TextUtils.isEmpty(item.name)) {
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder spanAccount = new SpannableStringBuilder(item.name);
                    spanAccount.setSpan(redSpan, item.nameMatchStart, item.nameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(spanAccount);
                } else if(item.nameMatchStart == -2) {
                    holder.title.setText(item.name);
                }
            }

            // The department path is shown only for a single result that has a department name;
            // every other row hides the detail line.
            if(!TextUtils.isEmpty(item.departName) && totalCount == 1) {
                final String staffId = item.id;
                holder.detail.setText("");
                // The detail text is cleared and tagged with the staff id before the async lookup,
                // so a result that arrives after this holder was rebound to another row is dropped
                // by the tag check.
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        handleDepartmentPath((List<DepartmentPathInfo>) result);
                    }
                    private void handleDepartmentPath(List<DepartmentPathInfo> path) {
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        // Department names are joined with ">" and the trailing separator is
                        // removed: a path of Sales then East gives "Sales>East".
                        StringBuilder sb = new StringBuilder("");
                        for(DepartmentPathInfo info : path) {
                            sb.append(info.getDepartmentName()).append(">");
                        }
                        if(sb.length() > 1){
                            sb.delete(sb.length()-1,sb.length());
                        }
                        holder.detail.setText(sb.toString());
                    }
                });
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.detail.setVisibility(View.GONE);
            }
            // The checkbox is always hidden, since this list only picks one member.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
