/*
 * Finishes contact selection by opening a chat. Disabled contacts are dropped first. One remaining
 * contact opens a private chat. Two or more go to SetGroupInfoActivity to create a group, and when
 * that returns OK the new group conversation starts and this screen closes. Select-all is replaced
 * by a toast about the member limit.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

public class CreateGroupActivity extends SelectContactActivity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onSelectFinished(ArrayList<String> selectedIds,
                                  ArrayList<String> existContactIds,
                                  ArrayList<String> disabledContactIds) {
    // Copies the selection so disabled ids can be removed without changing selectedIds.
    ArrayList<String> enabledContactIds = new ArrayList<>();
    enabledContactIds.addAll(selectedIds);
    enabledContactIds.removeAll(disabledContactIds);
    startGroupCreation(enabledContactIds);
  }

  /**
   * If it's a group,then start SetGroupInfoActivity to create new group.
   * If it's only one contact,then start the conversation activity with the selected contact .
   *
   * @param selectedIds ids of the selected contacts
   */
  private void startGroupCreation(ArrayList<String> selectedIds) {
    // If nothing is left after removing disabled ids, nothing happens and the selection screen
    // stays open.
    if (null == selectedIds || 0 == selectedIds.size()) {
      return;
    }

    if (1 == selectedIds.size()) {
      UserTask.getInstance().getStaffInfo(selectedIds.get(0), new SimpleResultCallback() {
        public void onStaffLoaded(StaffInfo staffInfo) {
          // A non-empty alias wins over the staff name for the chat title.
          String name = (!TextUtils.isEmpty(staffInfo.getAlias())) ? staffInfo.getAlias() : staffInfo.getName();
          // The selection screen closes once the private chat is started.
          IMTask.IMKitApi.startPrivateChat(CreateGroupActivity.this, staffInfo.getUserId(), name);
          finish();
        }

        @Override
        public void onSuccessOnUiThread(Object result) {
          onStaffLoaded((StaffInfo) result);
        }
      });
    } else {
      Intent intent = new Intent(this, SetGroupInfoActivity.class);
      intent.putStringArrayListExtra("groupMembers", selectedIds);
      // Request code CHAT_GROUP_CREATE must match the case in onActivityResult.
      startActivityForResult(intent, IntentRequestCode.CHAT_GROUP_CREATE);
    }
  }

  @Override
  public void onSelectAllClick() {
    // Select-all is not performed here; the user only sees the member-limit message.
    Toast.makeText(this, getString(R.string.rce_group_member_maximum), Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case IntentRequestCode.CHAT_GROUP_CREATE:
          // The group screen's result is expected to carry the new group's id in Const.TARGET_ID
          // and its name in Const.NAME.
          String groupId = data.getStringExtra(Const.TARGET_ID);
          String groupName = data.getStringExtra(Const.NAME);
          RongIM.getInstance().startConversation(
                  this,
                  Conversation.ConversationType.GROUP,
                  groupId,
                  groupName);
          finish();
          break;
        // Other request codes and non-OK results go to the base class, so its own result handling
        // still runs.
        default:
          super.onActivityResult(requestCode, resultCode, data);
          break;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
