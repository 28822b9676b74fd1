package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * A point on a view.
 */
public class CoordinateVO {
    public float x;
    public float y;

    public CoordinateVO(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
