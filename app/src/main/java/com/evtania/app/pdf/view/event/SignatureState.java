package com.evtania.app.pdf.view.event;

/**
 * The state of a signature field, by its index.
 */
public enum SignatureState {
    NoSupport, Unsigned, Signed
}
