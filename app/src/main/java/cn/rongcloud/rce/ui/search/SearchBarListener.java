/*
 * Callbacks a search bar sends: search started, soft keyboard search key pressed, and clear button
 * clicked.
 */
package cn.rongcloud.rce.ui.search;

public interface SearchBarListener {
    void onSearchStart(String keyword);

    void onSoftSearchKeyClick(String keyword);

    void onClearButtonClick();
}
