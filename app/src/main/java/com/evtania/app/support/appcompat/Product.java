/*
 * Enumerates product variants, each with the string codes passed to its constructor copied in
 * order into its own list; getCodes returns that list itself, so changing it changes the constant
 * for all later readers.
 */
package com.evtania.app.support.appcompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @comment 内部版本分类
 */
public enum Product {

    @Deprecated
    OFFICE_YOZO("PDF", "YOZO"),
    @Deprecated
    OFFICE_PRO("WPS"),
    @Deprecated
    OFFICE_WPS("WPS"),
    OFFICE_ENT("PDF", "WPS", "YOZO"),
    OFFICE_STARTUP("STARTUP"),
    OFFICE_STARTUP_PDF("STARTUP", "PDF"),
    PDF_STANDALONE("PDF");

    private List<String> codes = new ArrayList<>();

    Product(String... codes) {
        Collections.addAll(this.codes, codes);
    }

    public List<String> getCodes() {
        return codes;
    }
}
