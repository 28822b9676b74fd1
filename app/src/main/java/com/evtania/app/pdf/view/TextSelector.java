/*
 * Selects the words of laid-out text lines that fall inside a rectangle, the way a drag selection
 * does. Lines that overlap the box vertically are kept. Each kept line is then trimmed
 * horizontally, and its words are passed to a TextProcessor between onStartLine and onEndLine
 * calls.
 */
package com.evtania.app.pdf.view;

import android.graphics.RectF;

import com.evtania.app.pdf.core.TextWord;

import java.util.ArrayList;

public class TextSelector {
    private final TextWord[][] mText;
    private final RectF mSelectBox;

    public TextSelector(TextWord[][] text, RectF box) {
        mText = text;
        mSelectBox = box;
    }

    public void select(TextProcessor tp) {
        if (mText == null || mSelectBox == null)
            return;

        ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
        // A line's vertical extent is taken from its first word.
        for (TextWord[] line: mText) {
            if (line[0].bottom > mSelectBox.top && line[0].top < mSelectBox.bottom)
                lines.add(line);
        }
        for (TextWord[] line: lines) {
            // A line sticking out above the box starts at box.left, and one sticking out below
            // ends at box.right. Lines in between keep every word. If a line sticks out both ways,
            // left and right are ordered with min and max: left 120 and right 40 select words
            // overlapping 40..120.
            boolean firstLine = line[0].top < mSelectBox.top;
            boolean lastLine = line[0].bottom > mSelectBox.bottom;

            float start = Float.NEGATIVE_INFINITY, end = Float.POSITIVE_INFINITY;
            if (firstLine && lastLine) {
                start = Math.min(mSelectBox.left, mSelectBox.right);
                end = Math.max(mSelectBox.left, mSelectBox.right);
            } else if (firstLine) {
                start = mSelectBox.left;
            } else if (lastLine) {
                end = mSelectBox.right;
            }

            tp.onStartLine();
            for (TextWord word: line) {
                if (word.right > start && word.left < end)
                    tp.onWord(word);
            }
            tp.onEndLine();
        }
    }
}
