package com.evtania.app.pdf.view;

/**
 * Told when the user picks a page to go to.
 */
public interface NavigationEventListener {
    void navigateToPage(int pageIndex);
}
