package com.evtania.app.pdf.view.event;

/**
 * Handles a tap's result by its kind.
 */
public interface PassClickResultVisitor {
    void visitText(PassClickResultText result);

    void visitSignature(PassClickResultSignature result);
}
