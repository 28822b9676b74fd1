package com.evtania.app.pdf.task;

import android.graphics.RectF;

/**
 * The last text search's hits: the page they are on and their boxes. One at a time.
 */
public class SearchTaskResult {
    private static SearchTaskResult singleton;

    public final String txt;
    public final int pageNumber;
    public final RectF[] searchBoxes;

    public SearchTaskResult(String txt, int pageNumber, RectF[] searchBoxes) {
        this.txt = txt;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public static SearchTaskResult get() {
        return singleton;
    }

    public static void set(SearchTaskResult result) {
        singleton = result;
    }
}
