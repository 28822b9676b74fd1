/*
 * Searches staff by keyword and shows each hit as a detailed contact row with the matched parts
 * colored. performSearch reads the selectable flag, conversation type and target id from the
 * fragment arguments. It asks UserTask for matching staff, drops the current private-chat partner
 * when picking, and hands the rest to the adapter or shows an empty state. The nested adapter
 * draws each row from the match offsets stored on the item, colors matches in alias, name and
 * phone, and loads the department path asynchronously when totalCount is 1. Tapping a row either
 * returns the contact to a picker or opens the user detail screen.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchFragment extends DetailSearchFragment{
    @Override
    protected void performSearch(final String keyword) {
        // These three arguments decide whether a result is dropped: only in selectable mode for a
        // private conversation is the staff whose id equals targetId skipped, so picking from a
        // chat with a user hides that user.
        final boolean selectable = getArguments().getBoolean(Const.CONTACT_SELECTABLE);
        final Conversation.ConversationType conversationType = (Conversation.ConversationType) getArguments().getSerializable(Const.CONVERSATION_TYPE);
        final String targetId = getArguments().getString(Const.TARGET_ID);
        getArguments().getString("departId");
        SimpleResultCallback uiCallback = new SimpleResultCallback(){
            // Called from onSuccessOnUiThread; builds the row list in the order the results
            // arrive, minus the skipped entry.
            public void handleStaffResults(List<SearchStaffInfo> results) {
                List<SearchItem> items = new ArrayList<>();
                for (SearchStaffInfo staff : results) {
                    // The isEmpty check keeps a staff with no id from being compared; such staff
                    // are always kept.
                    if (selectable && Conversation.ConversationType.PRIVATE == conversationType && !TextUtils.isEmpty(staff.getId()) && staff.getId().equals(targetId)) {
                        continue;
                    }
                    items.add(new SearchItem.DetailedStaffItem(staff));
                }
                // If the only hit was the skipped partner, the list is empty and the no-result
                // view is shown instead of an empty adapter.
                if (items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    adapter.setItems(items, 1);
                    // The count is taken after filtering, so it can be one less than the number of
                    // staff returned.
                    updateResultTitle(items.size());
                }
            }
            @Override
            public void onSuccessOnUiThread(Object data) {
                handleStaffResults((List<SearchStaffInfo>) data);
            }
        };
        // Returns at once; results reach the UI through uiCallback.
        UserTask.getInstance().searchStaff(keyword, uiCallback);
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new ContactSearchAdapter(getContext());
    }

    /**
     * Binds DetailedStaffItem rows; bindItem casts every entry to that type, so only such items
     * may be placed in this adapter.
     */
    public static class ContactSearchAdapter extends SearchResultAdapter {
        public ContactSearchAdapter(Context context) {
            super(context);
        }

        public ContactSearchAdapter(Context context, boolean select) {
            super(context, select);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a contactPicker attached, a tap acts as a selection and passes id, name
                    // and portrait back instead of opening a screen.
                    if (contactPicker != null) {
                        String userId = ((SearchItem) items.get(position)).id;
                        String userName = ((SearchItem) items.get(position)).name;
                        String portrait = ((SearchItem) items.get(position)).portraitUrl;
                        contactPicker.onContactSelected(userId, userName, portrait);
                    } else {
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, ((SearchItem) items.get(position)).id);
                        context.startActivity(intent);
                    }
                }
            };
        }

        @Override
        protected void bindItem(final SearchResultAdapter.ViewHolder holder, int position) {
            // Highlight color for matched characters, resolved from resources on each bind and
            // reused for title and phone.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String portraitUri = item.portraitUrl;
            // Staff without a portrait get an avatar generated from name and id, so the portrait
            // view always receives a URI.
            if (TextUtils.isEmpty(portraitUri)) {
                portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(portraitUri));
            if (!TextUtils.isEmpty(item.alias)) {
                // With totalCount of 1 the title may combine alias and name; otherwise only the
                // alias is shown, colored when the alias itself matched.
                if (totalCount == 1) {
                    // Negative offsets mean the field did not match; an alias match takes priority
                    // over a name match.
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder result = new SpannableStringBuilder(item.alias);
                        try {
                            // setSpan throws if the offsets do not fit the text; the exception is
                            // caught so the title still shows, uncolored.
                            result.setSpan(colorSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.title.setText(result);
                    } else if (!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                        // Builds "alias(name)" and shifts the name offsets by the prefix length,
                        // e.g. alias "Tom" with name match 0..3 gives prefix "Tom(" of length 4
                        // and a span of 4..7.
                        StringBuilder builder = new StringBuilder(item.alias + "(");
                        int start = builder.length() + item.nameMatchStart;
                        int end = builder.length() + item.nameMatchEnd;
                        builder.append(item.name + ")");
                        SpannableStringBuilder result = new SpannableStringBuilder(builder);
                        try {
                            result.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.title.setText(result);
                    } else if (item.nameMatchStart == -2 || item.aliasMatchStart == -2) {
                        holder.title.setText(item.alias);
                    }

                } else {
                    SpannableStringBuilder result = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        try {
                            result.setSpan(colorSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    holder.title.setText(result);
                }
            } else if (!TextUtils.isEmpty(item.name)) {
                // Without an alias the name is shown, colored when its offsets are non-negative;
                // only IndexOutOfBoundsException is caught here.
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder result = new SpannableStringBuilder(item.name);
                    try {
                        result.setSpan(colorSpan, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    holder.title.setText(result);
                } else if (item.nameMatchStart == -2) {
                    holder.title.setText(item.name);
                }
            }

            // The department line is shown only when the staff has a department name and
            // totalCount is 1; otherwise it is hidden.
            if (TextUtils.isEmpty(item.departName) || totalCount != 1) {
                holder.detail.setVisibility(View.GONE);
            } else {
                //通过StaffId 查询所有的部门
                final String staffId = item.id;
                // Tagging the view with this staff id lets the asynchronous callback tell whether
                // the holder has since been bound to another row.
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(staffId, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object data) {
                        handleDepartmentPaths((List<DepartmentPathInfo>) data);
                    }

                    public void handleDepartmentPaths(List<DepartmentPathInfo> paths) {
                        // This compares references, so the text is written only while the tag is
                        // still the exact string set in this bind.
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        StringBuilder departmentPath = new StringBuilder("");
                        // Joins department names with '>', e.g. [HQ, Sales] becomes "HQ>Sales>"
                        // before the trailing '>' is cut.
                        for (int i = 0; i < paths.size(); i++) {
                            departmentPath.append(paths.get(i).getDepartmentName() + ">");
                        }
                        // Removes the trailing '>'; with an empty path list the builder stays
                        // empty and nothing is removed.
                        if (departmentPath.length() > 1) {
                            departmentPath.delete(departmentPath.length() - 1, departmentPath.length());
                        }
                        holder.detail.setText(departmentPath.toString());
                    }
                });
                // Made visible at once; until the callback writes, it shows the text the holder
                // already had.
                holder.detail.setVisibility(View.VISIBLE);
            }

            holder.phone.setVisibility(View.VISIBLE);
            SpannableStringBuilder result = new SpannableStringBuilder();

            // A viewer who is not executive sees only the tel of an executive staff; in every
            // other case mobile and tel are both shown.
            if (CacheTask.getInstance().getMyStaffInfo().isExecutive() || !item.executive) {
                if (!TextUtils.isEmpty(item.mobile)) {
                    result.append(item.mobile);
                    if (!TextUtils.isEmpty(item.tel)) {
                        // Mobile and tel are joined as "mobile/tel".
                        result.append("/").append(item.tel);
                    }
                } else if (!TextUtils.isEmpty(item.tel)){
                    result.append(item.tel);
                }
                if (item.mobileMatchStart >= 0 && item.mobileMatchEnd >= 0) {
                    // End offsets are treated as inclusive, hence +1 for the exclusive span end; a
                    // mobile match 3..6 colors characters 3 through 6.
                    result.setSpan(colorSpan, item.mobileMatchStart, item.mobileMatchEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (item.telMatchStart >= 0 && item.telMatchEnd >= 0) {
                    // The tel number follows "mobile/" only when a mobile number is shown
                    int end = TextUtils.isEmpty(item.mobile) ? 0 : item.mobile.length() + 1;
                    // E.g. mobile "13800" gives end 6 for the prefix "13800/", so a tel match 0..2
                    // spans 6..9.
                    int start = end + item.telMatchStart;
                    result.setSpan(colorSpan, start, item.telMatchEnd + end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.phone.setText(result);
            } else {
                if (!TextUtils.isEmpty(item.tel)) {
                    result.append(item.tel);
                    if (item.telMatchStart >= 0 && item.telMatchEnd >= 0) {
                        // Only the tel is shown in this branch, so its offsets apply without a
                        // shift.
                        result.setSpan(colorSpan, item.telMatchStart, item.telMatchEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.phone.setText(result);
            }
            // Contact rows never show the checkbox.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
