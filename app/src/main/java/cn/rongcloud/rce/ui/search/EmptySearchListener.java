/*
 * No-op SearchListener, so callers can pass a listener without handling any callback.
 */
package cn.rongcloud.rce.ui.search;

/**
 * Empty implement for SearchListener
 */
public class EmptySearchListener implements SearchListener {
    @Override
    public void onSelect(String id) {

    }

    @Override
    public void onSearch(String keyword) {

    }

    @Override
    public void onClear() {

    }
}
