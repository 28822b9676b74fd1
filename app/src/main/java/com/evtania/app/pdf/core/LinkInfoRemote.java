/*
 * Link to a page in another file named by fileSpec, with a new-window flag; visitors receive it
 * through visitRemote.
 */
package com.evtania.app.pdf.core;

public class LinkInfoRemote extends LinkInfo {
	final public boolean newWindow;
	final public int pageNumber;
	final public String fileSpec;

	public LinkInfoRemote(float l, float t, float r, float b, String f, int p, boolean n) {
		super(l, t, r, b);
		fileSpec = f;
		pageNumber = p;
		newWindow = n;

	}
	public void acceptVisitor(LinkInfoVisitor v) {
		v.visitRemote(this);
	};
}
