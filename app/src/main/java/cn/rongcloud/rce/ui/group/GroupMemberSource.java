/*
 * A SearchResultAdapter whose selected contacts come from GroupMemberMuteSelectActivity's static
 * map when getTotalCount() returns 17 or 18, and from the superclass otherwise; everything else is
 * inherited.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Context;

import cn.rongcloud.rce.ui.search.SearchResultAdapter;

import java.util.LinkedHashMap;

public class GroupMemberSource extends SearchResultAdapter {
    public GroupMemberSource(Context context) {
        super(context);
    }

    @Override
    public LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        // types 17 and 18 take their selection from GroupMemberMuteSelectActivity
        if (getTotalCount() == 17 || getTotalCount() == 18) {
            return GroupMemberMuteSelectActivity.getSelectedContacts();
        } else {
            return super.getSelectedContacts();
        }
    }
}
