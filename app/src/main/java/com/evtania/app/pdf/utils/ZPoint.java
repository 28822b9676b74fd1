/*
 * Holds a point with a weight. Both constructors copy the coordinates into the object's own Point,
 * so a ZPoint never shares its point with the caller.
 */
package com.evtania.app.pdf.utils;

import com.evtania.app.pdf.fitz.Point;

public class ZPoint {
    public Point p = new Point(0, 0);
    public float w = 1;

    public ZPoint(float x, float y, float weight) {
        p.x = x;
        p.y = y;
        this.w = weight;

    }

    public ZPoint(Point point, float weight) {
        p.x = point.x;
        p.y = point.y;
        this.w = weight;
    }

    /**
     * Builds an independent duplicate from p and w while holding this instance's lock.
     */
    synchronized ZPoint copy() {
        return new ZPoint(p, w);
    }

    @Override
    public String toString() {
        return "ZPoint{" +
                "p=" + p +
                ", w=" + w +
                '}';
    }
}
