/*
 * Filters the already selected contacts by a keyword and lists the matches, each with a delete
 * button. performSearch hands the selected id list to the adapter, searches staff only within that
 * list without a callback, and shows the rows or the empty state. Tapping delete takes the contact
 * out of the adapter's list, the fragment's selected list and the shown rows.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectedContactSearchFragment extends DetailSearchFragment {
    @Override
    protected void performSearch(final String keyword) {
        // The info panel is hidden before any result is shown.
        infoPanel.setVisibility(View.GONE);
        ((SelectedContactAdapter)adapter).setSelectedIds2(selectedContacts);
        // The adapter has just been given the same list reference, so its removals act on it. This
        // search returns its list directly, with no callback.
        List<SearchStaffInfo> stafflList = UserTask.getInstance()
                .searchStaffInList(keyword, selectedContacts);
        List<SearchItem> results = new ArrayList<>();
        for (SearchStaffInfo staffInfo : stafflList)
            results.add(new SearchItem.DetailedStaffItem(staffInfo));
            // The loop has no braces, so only the add repeats. This check runs once, after the
            // loop.
            if (results.size() == 0) {
                showNoResult(keyword);
            } else {
                adapter.setItems(results, 12);
                updateResultTitle(results.size());
            }
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new SelectedContactAdapter(getContext());
    }

    private class SelectedContactAdapter extends SearchResultAdapter {
        private ArrayList<String> selectedIds2 = new ArrayList<>();
        SelectedContactAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindItem(SearchResultAdapter.ViewHolder holder, final int position) {
            final SearchItem.DetailedStaffItem staffItem = (SearchItem.DetailedStaffItem) items.get(position);
            String portraitUrl = staffItem.portraitUrl;
            // When the portrait URL is empty, a default avatar is generated from the name and id.
            if (TextUtils.isEmpty(portraitUrl))
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffItem.name, staffItem.id);
            holder.portrait.setAvatar(Uri.parse(portraitUrl));
            holder.delete.setVisibility(View.VISIBLE);
            // An alias, when set, is shown in place of the name.
            if (!TextUtils.isEmpty(staffItem.alias))
                holder.title.setText(staffItem.alias);
            else
                holder.title.setText(staffItem.name);
            holder.detail.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is removed from the adapter's list and then from the fragment's list.
                    selectedIds2.remove(staffItem.id);
                    getSelectedContacts().remove(staffItem.id);
                    // The position was captured at bind time. notifyDataSetChanged rebinds every
                    // row, so later rows get listeners with their new positions.
                    items.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        
        /**
         * Replaces the adapter's list with the given reference rather than a copy.
         */
        void setSelectedIds2(ArrayList<String> selectedIds2) {
            this.selectedIds2 = selectedIds2;
        }

    }
}
