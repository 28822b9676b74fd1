/*
 * Callbacks for a selected id, a keyword search and a cleared search.
 */
package cn.rongcloud.rce.ui.search;

/**
 * search listener interface
 */
public interface SearchListener {
    void onSelect(String id);
    void onSearch(String keyword);
    void onClear();
}
