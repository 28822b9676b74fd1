package com.evtania.app.pdf.utils;

/**
 * Whether ink strokes draw (DEFAULT) or erase (CLEAR).
 */
public enum InkMode {
    DEFAULT, CLEAR
}
