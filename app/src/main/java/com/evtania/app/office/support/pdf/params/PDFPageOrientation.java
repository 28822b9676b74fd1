/*
 * Page-turn direction; fromName returns HORIZON only for that exact name, so null or unknown names
 * give VERTICAL.
 */
package com.evtania.app.office.support.pdf.params;

public enum PDFPageOrientation {
    /**
     * 横向翻页
     */
    HORIZON,

    /**
     * 纵向翻页
     */
    VERTICAL;

    public static PDFPageOrientation fromName(String name) {
        if ("HORIZON".equals(name)) {
            return HORIZON;
        }
        return VERTICAL;
    }
}
