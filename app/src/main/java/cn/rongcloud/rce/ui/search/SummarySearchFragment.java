/*
 * Runs one query across a list of search categories and shows their result views stacked in order,
 * or a no-result message. Sections are added with addSection. onQuery starts each category's
 * search, and each callback stores its view by the category's index in a sorted map, so the layout
 * follows the order sections were added whatever order results arrive in. Each callback rebuilds
 * the whole container with dividers between views. onDestroy cancels every category.
 */
package cn.rongcloud.rce.ui.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.search.category.SearchCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * summary search fragment
 */

public class SummarySearchFragment extends SearchFragment {

    private static final String TAG = SummarySearchFragment.class.getSimpleName();

    private String searchText;
    private String summaryText;

    private ViewGroup resultPanel;
    private ViewGroup infoPanel;
    private TextView infoText;

    private LinearLayout container;
    private List<SearchCategory> sections = new ArrayList<>();
    /**
     * Maps section index to its result view. The TreeMap keeps keys sorted, so results that arrive
     * from section 2 and then section 0 still show 0 before 2.
     */
    private Map<Integer, View> resultViews = new TreeMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_search_main, container, false);
        resultPanel = (ViewGroup) view.findViewById(R.id.search_result_panel);
        infoPanel = (ViewGroup) view.findViewById(R.id.search_info_panel);
        infoText = (TextView) view.findViewById(R.id.search_info_text);
        this.container = (LinearLayout) view.findViewById(R.id.container);
        return view;
    }

    /**
     * Builds the message from three strings; only the middle, formatted part that holds the
     * keyword is coloured in the primary colour.
     */
    private void showNoResult(String keyword) {
        String resultMatch = String.format(getResources().getString(R.string.rce_search_no_result), keyword);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getResources().getString(R.string.rce_search_no_result_previous));
        SpannableStringBuilder match = new SpannableStringBuilder(resultMatch);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_primary));
        match.setSpan(colorSpan, 0, resultMatch.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(match);
        spannableStringBuilder.append(getResources().getString(R.string.rce_search_no_result_end));
        infoText.setText(spannableStringBuilder);
        resultPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
    }

    public void addSection(SearchCategory section) {
        sections.add(section);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        summaryText = getActivity().getIntent().getStringExtra("search_summary_text");
    }

    @Override
    void onQuery(final String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        searchText = query;
        // Old views are dropped before the new searches start, but the container itself is cleared
        // only when a callback has something to show.
        resultViews.clear();
        for (final SearchCategory category : sections) {
            final SearchCategory finalSection = category;
            category.startSearch(query, new SearchCategory.CategoryResultCallback() {
                @Override
                public void onResult(View resultView) {
                    Activity activity = getActivity();
                    // Ignores results that arrive after the fragment has been detached from its
                    // activity.
                    if (activity == null) {
                        return;
                    }
                    // The index is looked up when the callback runs; indexOf returns the first
                    // equal entry, so duplicate sections share one slot.
                    int index = sections.indexOf(finalSection);
                    // A null view leaves the map unchanged. If no category has produced a view
                    // yet, the no-result message is shown, even while other searches are still
                    // running.
                    if (resultView != null) {
                        resultViews.put(index, resultView);
                    }
                    List<View> views = new ArrayList<>(resultViews.values());
                    if (views.isEmpty()) {
                        showNoResult(searchText);
                    } else {
                        container.removeAllViews();
                        for (int i = 0; i < views.size(); i++) {
                            View view = views.get(i);
                            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            container.addView(view);
                            // A divider goes after each view except the last, so three views get
                            // two dividers.
                            if (i != views.size() - 1) {
                                getActivity().getLayoutInflater().inflate(R.layout.rce_item_divider_20, container, true);
                            }
                        }
                        infoPanel.setVisibility(View.GONE);
                        resultPanel.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    void hideResults() {
        // Hides both panels but leaves the container's views in place.
        resultPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (SearchCategory category : sections) {
            category.cancel();
        }
    }
}
