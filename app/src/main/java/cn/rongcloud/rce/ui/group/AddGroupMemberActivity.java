/*
 * Turns a finished contact selection into an activity result. Disabled contacts are dropped and
 * the current user's id is removed, then the remaining ids are returned under "selectedContacts"
 * with RESULT_OK and the screen closes.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class AddGroupMemberActivity extends SelectContactActivity {
  @Override
  protected void onSelectFinished(ArrayList<String> selectedIds,
                                  ArrayList<String> existContactIds,
                                  ArrayList<String> disabledContactIds) {
    selectedIds.removeAll(disabledContactIds);
    returnSelectedContacts(selectedIds);
  }

  private void returnSelectedContacts(ArrayList<String> selectedIds) {
    // The copy is what gets the user-id removal and is sent back.
    ArrayList<String> addedMembers = new ArrayList<>(selectedIds);
    addedMembers.remove(getSelectConfig().getUserId());
    Intent intent = new Intent();
    intent.putStringArrayListExtra("selectedContacts", addedMembers);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
