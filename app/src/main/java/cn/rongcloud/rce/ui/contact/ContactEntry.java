/*
 * Carries one contact's name, alias, portrait URL and user id, plus a check state that starts as
 * ContactCheckType.NONE.
 */
package cn.rongcloud.rce.ui.contact;

import cn.rongcloud.rce.ui.group.ContactFilter;

class ContactEntry extends ContactFilter{
    public ContactCheckType checkType = ContactCheckType.NONE;
    public String name;
    public String alias;
    public String portraitUrl;
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
