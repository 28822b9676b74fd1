package com.evtania.app.office.support.pdf.params;

/**
 * How the PDF viewer takes ink comments: DEFAULT draws with any touch in drawing mode; USE_FINGER draws with a
 * finger and scrolls with other tools; USE_PEN draws with a stylus or eraser and scrolls with a finger.
 */
public enum PDFCommentType {
    DEFAULT, USE_FINGER, USE_PEN
}
