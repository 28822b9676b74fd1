package com.evtania.app.pdf.core;

/**
 * Handles a link by its kind.
 */
public interface LinkInfoVisitor {
    void visitInternal(LinkInfoInternal li);

    void visitExternal(LinkInfoExternal li);

    void visitRemote(LinkInfoRemote li);
}
