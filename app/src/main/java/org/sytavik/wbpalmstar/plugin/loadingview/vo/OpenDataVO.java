/*
 * Serializable holder for loading-view options: a point count, a style id, and point colours kept
 * as strings that become int colours only when read.
 */
package org.sytavik.wbpalmstar.plugin.loadingview.vo;

import java.io.Serializable;
import java.util.List;

import org.sytavik.wbpalmstar.base.BUtility;

public class OpenDataVO implements Serializable{
    private static final long serialVersionUID = 4186897091786785965L;
    private List<String> pointColor;
    private int pointNum;
    /**
     * Stays -1 unless setStyleId is called.
     */
    private int styleId = -1;

    public int[] getPointColor() {
        // setPointColor must run first, since a null list throws NullPointerException here; an
        // empty list gives an empty array.
        int[] colors = new int[this.pointColor.size()];
        for (int i = 0; i < colors.length; i++) {
            // BUtility.parseColor converts each string, keeping the list order.
            colors[i] = BUtility.parseColor(this.pointColor.get(i));
        }
        return colors;
    }

    public int getPointNum() {
        return pointNum;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setPointColor(List<String> pointColor) {
        this.pointColor = pointColor;
    }

    public void setPointNum(int pointNum) {
        this.pointNum = pointNum;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }
}
