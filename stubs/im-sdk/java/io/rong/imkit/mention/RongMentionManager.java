// Stand-in for the IM SDK's UI kit @-mentions: inserts "@name " into the open group's input and hands the mentioned ids to the next sent message.
package io.rong.imkit.mention;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongMentionManager {
    private static final RongMentionManager INSTANCE = new RongMentionManager();
    private IMentionedInputListener mentionedInputListener;
    private EditText input;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /** "@name" texts by user id, in mention order. */
    private final Map<String, String> mentioned = new LinkedHashMap<>();

    public static RongMentionManager getInstance() {
        return INSTANCE;
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        mentionedInputListener = listener;
    }

    /** Called by the input of a conversation: typing "@" in a group or discussion asks the listener. */
    public void attach(final EditText editText, final Conversation.ConversationType type, final String id) {
        input = editText;
        conversationType = type;
        targetId = id;
        mentioned.clear();
        if (type != Conversation.ConversationType.GROUP && type != Conversation.ConversationType.DISCUSSION) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            private int typedAt = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                typedAt = count == 1 && s.charAt(start) == '@' && input == editText ? start : -1;
            }

            /** The app's picker takes the place of the typed "@", which mentionMember writes again with the name. */
            @Override
            public void afterTextChanged(Editable s) {
                int at = typedAt;
                typedAt = -1;
                if (at >= 0 && mentionedInputListener != null && mentionedInputListener.onMentionedInput(type, id)) {
                    s.delete(at, at + 1);
                }
            }
        });
    }

    public void mentionMember(UserInfo userInfo) {
        if (userInfo == null || input == null) {
            return;
        }
        String name = userInfo.getName();
        if (conversationType == Conversation.ConversationType.GROUP) {
            GroupUserInfo member = RongUserInfoManager.getInstance().getGroupUserInfo(targetId, userInfo.getUserId());
            if (member != null && member.getNickname() != null) {
                name = member.getNickname();
            }
        }
        String text = "@" + (name == null ? userInfo.getUserId() : name) + " ";
        mentioned.put(userInfo.getUserId(), text.trim());
        input.getText().insert(Math.max(input.getSelectionStart(), 0), text);
    }

    public void mentionMember(Conversation.ConversationType type, String targetId, String userId) {
        if (type != conversationType || targetId == null || !targetId.equals(this.targetId)) {
            return;
        }
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(userId);
        mentionMember(info != null ? info : new UserInfo(userId, null, null));
    }

    /** The mentions still present in the input, or null; forgets them for the next message. */
    public MentionedInfo onSendButtonClick() {
        if (input == null || mentioned.isEmpty()) {
            return null;
        }
        String text = input.getText().toString();
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> entry : mentioned.entrySet()) {
            if (text.contains(entry.getValue())) {
                ids.add(entry.getKey());
            }
        }
        mentioned.clear();
        return ids.isEmpty() ? null : new MentionedInfo(MentionedInfo.MentionedType.PART, ids, null);
    }
}
