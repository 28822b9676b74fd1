/*
 * A mutable pair of float coordinates that prints as "(x,y)", such as "(1.5,2.0)".
 */
package com.evtania.app.pdf.fitz;

/**
 * A point in page space.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
