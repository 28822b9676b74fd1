package com.evtania.app.office.support.wps.params;

/**
 * The protection kinds of a Word document, with the values the office app uses.
 */
public enum DocumentProtectionType {
    TRACK_CHANGES(0), COMMENTS(1), READONLY(3), NONE(7), UNKNOWN(-1);

    public final int value;

    DocumentProtectionType(int value) {
        this.value = value;
    }

    public static DocumentProtectionType fromValue(int value) {
        for (DocumentProtectionType type : values()) {
            if (type.value == value) return type;
        }
        return UNKNOWN;
    }
}
