/*
 * Click result that holds a text string and hands itself to a visitor's text handler through
 * double dispatch.
 */
package com.evtania.app.pdf.view.event;

public class PassClickResultText extends PassClickResult {
    public final String text;

    public PassClickResultText(boolean _visitedAnnot, String _text) {
        super(_visitedAnnot);
        text = _text;
    }

    @Override
    public void acceptVisitor(PassClickResultVisitor visitor) {
        visitor.visitText(this);
    }
}
