/*
 * Builds a list of countries with dialing codes from a string array resource and lets the user
 * scroll it, jump by letter or search it. onCreate splits each entry at '*' into a name and a
 * code, derives a grouping letter from CountryManager's pinyin of the name, sorts by that letter
 * using the activity's own compare, and hands the list to CountryListAdapter. The side bar jumps
 * to a letter's section, and the search bar feeds filterCountries, which refreshes the adapter
 * with a sorted subset. The action bar's option button swaps the action bar for the search header,
 * and the back view swaps them back.
 */
package cn.rongcloud.rce.ui.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.search.EmptySearchListener;
import cn.rongcloud.rce.ui.search.SearchBarView;
import cn.rongcloud.rce.ui.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectCountryActivity extends BaseActivity implements Comparator<CountryItem> {
    private ListView countryListView;
    private CountryListAdapter countryAdapter;
    private ArrayList<CountryItem> countryList;
    private ImageView backView;
    private RelativeLayout searchTopLayout;
    private SideBar sideBar;
    private CountryManager countryManager;
    private SearchBarView searchBar;
    private View actionBarView;

    /**
     * Needs countryList, countryManager and countryAdapter, which onCreate sets after initViews
     * wires up the search bar.
     */
    private void filterCountries(String filterStr) {
        ArrayList<CountryItem> filteredCountryList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // An empty search reuses the full list itself, so the sort below reorders countryList
            // in place.
            filteredCountryList = this.countryList;
        } else {
            filteredCountryList.clear();
            for (CountryItem countryItem : this.countryList) {
                final String name = countryItem.getName();
                // Keeps an item when the text occurs anywhere in the name or begins its pinyin;
                // both checks are case-sensitive.
                if (name.indexOf(filterStr) != -1 || countryManager.getPinyin(name).startsWith(filterStr)) {
                    // 不区分中英文状态
                    filteredCountryList.add(countryItem);
                }
            }
        }

        Collections.sort(filteredCountryList, this);
        this.countryAdapter.updateCountries(filteredCountryList);
    }

    @Override
    public int compare(CountryItem countryItem1, CountryItem countryItem2) {
        // Orders by initial only. '#' sorts before 'A' in string order, and Collections.sort is
        // stable, so countries sharing a letter keep their resource order.
        return countryItem1.getInitial().compareTo(countryItem2.getInitial());
    }

    public void initViews() {
        countryListView = (ListView) findViewById(R.id.lv_select_country);
        searchTopLayout = (RelativeLayout) findViewById(R.id.rl_search_top);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        backView = (ImageView) findViewById(R.id.iv_back);
        searchBar = (SearchBarView) findViewById(R.id.search_bar);

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from search hides the search header and restores the action bar.
                searchTopLayout.setVisibility(View.GONE);
                actionBarView.setVisibility(View.VISIBLE);
            }
        });
        searchBar.setSearchBarListener(new EmptySearchListener() {
            @Override
            public void onSearch(String s) {
                filterCountries(s);
            }
        });

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_title);
        titleView.setText(R.string.rce_register_select_country);

        ImageButton optionButton = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_option);
        // The option button becomes a search icon that shows the search header in place of the
        // action bar.
        actionBarView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.VISIBLE);
        optionButton.setImageResource(R.drawable.rce_ic_search_focused);
        actionBarView.findViewById(R.id.imgbtn_custom_nav_option).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchTopLayout.setVisibility(View.VISIBLE);
                actionBarView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_select_country);
        initViews();
        this.countryList = new ArrayList<>();
        this.countryManager = CountryManager.getInstance();

        final String[] strings = getResources().getStringArray(R.array.country_zip_code_list);
        final int countryCount = strings.length;

        for (int i = 0; i < countryCount; i++) {
            final String countryStr = strings[i];
            final String[] strings1 = countryStr.split("\\*");

            final CountryItem countryItem = new CountryItem();
            countryItem.setName(strings1[0]);
            // An entry such as "Name*86" gives the name "Name" and the zip code "+86", the same
            // form as RegisterActivity's default.
            countryItem.setZipCode("+" + strings1[1]);

            // Takes the first pinyin letter in upper case; anything outside A to Z groups the
            // country under '#'.
            final String initial = countryManager.getPinyin(strings1[0]).substring(0, 1).toUpperCase();
            final String regex = "[A-Z]";
            if (initial.matches(regex)) {
                countryItem.setInitial(initial.toUpperCase());
            } else {
                countryItem.setInitial("#");
            }

            this.countryList.add(countryItem);
        }

        // 排序
        Collections.sort(this.countryList, this);

        this.countryAdapter = new CountryListAdapter(this, countryList);
        countryListView.setAdapter(this.countryAdapter);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A result of -1 means no section starts with that letter, so the list does not
                // move.
                final int position = countryAdapter.getPositionForSection(s.charAt(0));

                if (position != -1) {
                    countryListView.setSelection(position);
                }
            }
        });
    }
}
