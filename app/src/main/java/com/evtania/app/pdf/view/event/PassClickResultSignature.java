/*
 * Click result that carries a signature state, decoded by ordinal from an int, and hands itself to
 * a visitor's signature handler.
 */
package com.evtania.app.pdf.view.event;

public class PassClickResultSignature extends PassClickResult {
    public final SignatureState state;

    public PassClickResultSignature(boolean _visitedAnnot, int _state) {
        super(_visitedAnnot);
        state = SignatureState.values()[_state];
    }

    @Override
    public void acceptVisitor(PassClickResultVisitor visitor) {
        visitor.visitSignature(this);
    }
}
