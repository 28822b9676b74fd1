package cn.rongcloud.rce.ui.contact;

/**
 * The listener that the contact-card flow keeps in ContactCardInstance and hands to the contact
 * rows and search results; nothing in the program calls a method on it.
 */
public interface OnContactItemClickListener {
}
