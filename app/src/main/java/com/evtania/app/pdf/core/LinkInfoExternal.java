/*
 * Link carrying a URL string; accepting a visitor routes it to visitExternal.
 */
package com.evtania.app.pdf.core;

public class LinkInfoExternal extends LinkInfo {
	final public String url;
	public LinkInfoExternal(float l, float t, float r, float b, String u) {
		super(l,t,r,b);
		url = u;
	}
	public void acceptVisitor(LinkInfoVisitor v) {
		v.visitExternal(this);
	}
}
