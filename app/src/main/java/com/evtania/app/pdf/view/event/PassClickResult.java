package com.evtania.app.pdf.view.event;

/**
 * What a tap passed to a page's form fields did.
 */
public abstract class PassClickResult {
    public final boolean changed;

    public PassClickResult(boolean changed) {
        this.changed = changed;
    }

    public abstract void acceptVisitor(PassClickResultVisitor visitor);
}
