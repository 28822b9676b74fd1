package com.evtania.app.pdf.core;

import android.graphics.RectF;

/**
 * A word of a page's text: its characters and the box around them.
 */
public class TextWord extends RectF {
    public String w = "";

    public void add(TextChar tc) {
        union(tc);
        w = w + tc.c;
    }
}
