/*
 * Single character stored together with its bounding rectangle.
 */
package com.evtania.app.pdf.core;

import android.graphics.RectF;

public class TextChar extends RectF {
	public char c;

	public TextChar(float x0, float y0, float x1, float y1, char _c) {
		super(x0,y0,x1,y1);
		c = _c;
	}
}
