/*
 * Lets the user write and send a friend invitation to the user whose id arrives in the intent.
 * onCreate prefills the message with the signed-in user's cached name. The action bar's send
 * button checks the network and a double-click guard, then calls sendInviteRequest, which passes
 * the text to FriendTask. A success, or an already-existing friendship, shows the success toast
 * and closes the screen. On a real success with a request id, that request is also marked as
 * invited and a FriendRequestUpdateEvent is posted.
 */
package cn.rongcloud.rce.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.eventbus.EventBus;

public class InviteFriendActivity extends BaseActivity {
    private EditText contentEditText;
    private ImageView clearButton;
    /**
     * Both ids come from the launching intent; requestId may be absent, and then the
     * request-status update after a successful invite is skipped.
     */
    private String targetUserId;
    private String requestId;
    private TextView sendButton;
    private TextView titleView;
    private ImageView backButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_invite_firend);
        targetUserId = getIntent().getStringExtra(Const.USER_ID);
        requestId = getIntent().getStringExtra(Const.REQUEST_ID);
        contentEditText = (EditText) findViewById(R.id.rce_edit_content);
        // The cached staff info is dereferenced directly, so it has to be loaded before this
        // screen opens.
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        String format = getString(R.string.rce_i_am);
        contentEditText.setText(String.format(format, staffInfo.getName()));
        // Puts the cursor after the prefilled text so typing continues the message instead of
        // inserting before it.
        contentEditText.setSelection(contentEditText.length());
        clearButton = (ImageView) findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the message; the send path reads whatever text is present when the
                // button is tapped.
                contentEditText.setText(null);
            }
        });
    }

    private void sendInviteRequest() {
        // The message is read from the field at send time, so edits made after onCreate are what
        // get sent.
        FriendTask.getInstance().inviteFriend(targetUserId, contentEditText.getText().toString(), new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(InviteFriendActivity.this, R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                // finish only schedules the close, so the status update and event below still run
                // in this callback.
                finish();
                if (!TextUtils.isEmpty(requestId)) {
                    // Marks the originating request as INVITE, and the event lets screens
                    // listening for FriendRequestUpdateEvent reload; NewFriendsListActivity
                    // reloads its requests on it.
                    FriendTask.getInstance().updateFriendRequestStatus(requestId, FriendStatus.INVITE);
                    EventBus.getDefault().post(new Event.FriendRequestUpdateEvent());
                }
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // An existing friendship counts as success for the user: same toast and close, but
                // no request-status update or event.
                if (errorCode.equals(RceErrorCode.FRIEND_ALREADY_CREATED)) {
                    Toast.makeText(InviteFriendActivity.this, R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    RceLog.d("InviteFriendActivity", "invite friend failed " + errorCode);
                    Toast.makeText(InviteFriendActivity.this, R.string.rce_operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View customActionBarView = actionBar.setActionBar(R.layout.rce_title_invite);
        sendButton = (TextView) customActionBarView.findViewById(R.id.rce_right_title);
        backButton = (ImageView) customActionBarView.findViewById(R.id.rce_img_back);
        titleView = (TextView) customActionBarView.findViewById(R.id.rce_tv_title);
        sendButton.setText(R.string.rce_send);
        titleView.setText(R.string.rce_verification_request);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check comes first, so an offline tap only shows a toast and never
                // reaches the double-click guard or the request.
                if (!Utils.isNetWorkAvailable(InviteFriendActivity.this)) {
                    Toast.makeText(InviteFriendActivity.this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Repeated rapid taps are dropped, so one burst of taps sends a single invitation.
                if (!Utils.isFastDoubleClick()) {
                    sendInviteRequest();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
