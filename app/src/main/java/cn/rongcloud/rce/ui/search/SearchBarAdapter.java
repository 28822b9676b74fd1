/*
 * No-op implementation of SearchBarListener, so a caller overrides only the callbacks it needs.
 */
package cn.rongcloud.rce.ui.search;

public class SearchBarAdapter implements SearchBarListener {
	@Override
	public void onSearchStart(String keyword) {

	}

	@Override
	public void onSoftSearchKeyClick(String keyword) {
	}

	@Override
	public void onClearButtonClick() {

	}
}
