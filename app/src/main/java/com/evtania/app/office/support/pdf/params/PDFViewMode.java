/*
 * Read and write view modes with integer codes 0 and 1. fromValue maps 1 to WRITE and anything
 * else to READ, and toString prints, for example, WRITE(1).
 */
package com.evtania.app.office.support.pdf.params;

/**
 * 用户界面表现组织类型
 */
public enum PDFViewMode {
    /**
     * 阅读模式
     */
    READ(0),

    /**
     * 书写模式
     */
    WRITE(1);

    private int value;

    PDFViewMode(int value) {
        this.value = value;
    }

    public static PDFViewMode fromValue(int value) {
        if (value == 1) {
            return WRITE;
        }
        return READ;
    }

    public int getValue() {
        return value;
    }


    @Override
    public String toString() {
        return "" + name() + "(" + Integer.toString(value) + ")";
    }
}
