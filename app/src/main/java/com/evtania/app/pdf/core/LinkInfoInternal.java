/*
 * Link to a page number in the same document, handed to the visitor's visitInternal.
 */
package com.evtania.app.pdf.core;

public class LinkInfoInternal extends LinkInfo {
	final public int pageNumber;
	public LinkInfoInternal(float l, float t, float r, float b, int p) {
		super(l,t,r,b);
		pageNumber = p;
	}
	public void acceptVisitor(LinkInfoVisitor v) {
		v.visitInternal(this);
	}
}
