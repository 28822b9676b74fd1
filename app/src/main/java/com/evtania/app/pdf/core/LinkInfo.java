/*
 * Link area stored as a rectangle; the base visitor hook does nothing, so subclasses dispatch.
 */
package com.evtania.app.pdf.core;

import android.graphics.RectF;

public class LinkInfo {
	final public RectF rect;

	public LinkInfo(float l, float t, float r, float b) {
		rect = new RectF(l,t,r,b);
	}

	public void acceptVisitor(LinkInfoVisitor v) {
	}
}
