/*
 * Holds one page number as a Serializable value; equals and hashCode both use only that page, so
 * two entries for the same page match in sets and maps.
 */
package com.evtania.app.pdf.view.bookmark;

import java.io.Serializable;

/**
 * A bookmarked page.
 */
public class BookmarkEntry implements Serializable {
    private int page;

    public BookmarkEntry(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookmarkEntry && ((BookmarkEntry) o).page == page;
    }

    @Override
    public int hashCode() {
        return page;
    }
}
