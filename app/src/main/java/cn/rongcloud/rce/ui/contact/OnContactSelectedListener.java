/*
 * Callback that receives a picked contact's user id, display name and portrait URL.
 */
package cn.rongcloud.rce.ui.contact;

public interface OnContactSelectedListener {
    void onContactSelected(String uid, String name, String portraitUrl);
}
