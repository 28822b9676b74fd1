/*
 * Reuses SelectedContactActivity but returns GroupMemberMuteSelectActivity's static
 * selectedContacts map as its selection, so both screens work on the same map object.
 */
package cn.rongcloud.rce.ui.group;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;

public class SelectedMuteContactActivity extends SelectedContactActivity {
    @Override
    public LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        return GroupMemberMuteSelectActivity.selectedContacts;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
