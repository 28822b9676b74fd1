package com.evtania.app.pdf.utils;

import com.evtania.app.pdf.view.impl.MuPDFReaderView;

/**
 * Told when the reader switches between viewing, selecting and drawing.
 */
public interface OnViewModeChangedRunnable {
    void run(MuPDFReaderView.Mode from, MuPDFReaderView.Mode to);
}
