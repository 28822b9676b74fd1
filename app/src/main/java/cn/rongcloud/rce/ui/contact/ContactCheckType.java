/*
 * Declares three constants, NONE, CHECKED and CHECKED_GRAY, with no fields or behavior of their
 * own.
 */
package cn.rongcloud.rce.ui.contact;

public enum ContactCheckType {
    NONE,
    CHECKED,
    CHECKED_GRAY
}
