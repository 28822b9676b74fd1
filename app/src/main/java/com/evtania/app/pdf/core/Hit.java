package com.evtania.app.pdf.core;

/**
 * What a tap on a page hit.
 */
public enum Hit {
    Nothing, Widget, Annotation
}
