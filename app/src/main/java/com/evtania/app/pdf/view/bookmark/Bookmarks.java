/*
 * Holds the bookmark entries of one document as the object that Gson writes to and reads from the
 * bookmark file. Equality and hash code depend only on the pages list.
 */
package com.evtania.app.pdf.view.bookmark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmark 信息机构
 *
 */

public class Bookmarks implements Serializable {
    /**
     * Starts empty, so a fresh instance serialises an empty list.
     */
    private List<BookmarkEntry> pages = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bookmarks)) return false;

        Bookmarks bookmarks = (Bookmarks) o;

        return getPages().equals(bookmarks.getPages());

    }

    public List<BookmarkEntry> getPages() {
        return pages;
    }

    @Override
    public int hashCode() {
        return getPages().hashCode();
    }

    public void setPages(List<BookmarkEntry> pages) {
        this.pages = pages;
    }
}
