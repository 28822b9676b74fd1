/*
 * Maps the two drawing styles to integer codes for storage; fromValue returns SIM only for 2 and
 * DEFAULT for any other number.
 */
package com.evtania.app.office.support.pdf.params;

public enum PDFDrawType {
    /**
     * 默认绘制
     */
    DEFAULT(1),

    /**
     * 仿真绘制
     */
    SIM (2);

    private final int value;
    PDFDrawType (int drawType) {
        value = drawType;
    }

    public static PDFDrawType fromValue (int value) {
        if (value == 2) {
            return SIM;
        }
        return DEFAULT;
    }

    public int getValue () {
        return value;
    }
}
