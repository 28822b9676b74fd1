package com.evtania.app.pdf.view;

import com.evtania.app.pdf.core.TextWord;

/**
 * Receives the selected text line by line.
 */
public interface TextProcessor {
    void onStartLine();

    void onWord(TextWord word);

    void onEndLine();
}
