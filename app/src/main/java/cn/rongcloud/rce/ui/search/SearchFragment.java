/*
 * Base for search result fragments: subclasses answer queries through onQuery, and clearSearch
 * empties the bar passed to setSearchBar, which must be set first.
 */
package cn.rongcloud.rce.ui.search;

import android.support.v4.app.Fragment;

public abstract class SearchFragment extends Fragment {
    private SearchBarView searchBar;

    protected void setSearchBar(SearchBarView searchBar) {
        this.searchBar = searchBar;
    }

    abstract void onQuery(String query);

    void hideResults() {

    }

    public void onTextChanged(String text) {
    }

    public void clearSearch() {
        searchBar.clearText();
    }
}
