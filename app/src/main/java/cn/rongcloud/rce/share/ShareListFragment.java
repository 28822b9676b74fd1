/*
 * Lets the user share a link from an incoming intent to one of their private or group
 * conversations. onCreateView pulls the first web URL out of the intent text and starts a
 * LinkFetcher that fills the title, content, image and source fields. It loads the conversation
 * list once the IM connection is CONNECTED, either at once or through onChanged after a cached
 * login. Loaded conversations go to the adapter, and each is then completed with a name and
 * portrait from the local cache or a remote lookup, which feeds adapter.updateConversation.
 * Tapping a row opens a preview dialog, and confirming sends an optional text comment and then a
 * rich-content message to that conversation.
 */
package cn.rongcloud.rce.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.share.fetch.LinkCallback;
import cn.rongcloud.rce.share.fetch.LinkFetcher;
import cn.rongcloud.rce.share.model.Link;
import cn.rongcloud.rce.ui.widget.LoadingDialog;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ShareListFragment extends Fragment implements IMTask.ConnectStateObserver {
    private static final String TAG = ShareListFragment.class.getSimpleName();

    /**
     * This field and the adapter hold the same list object, because loadConversationList hands the
     * fetched list to both. The dialog's OK handler indexes into it with the adapter position.
     */
    private List<Conversation> conversations = new ArrayList<>();
    private ConversationAdapter adapter;
    private LinearLayout emptyLayout;
    /**
     * imageUrl, content, from and title are null until the link fetch succeeds, so a dialog opened
     * before then shows empty fields.
     */
    private String imageUrl;
    private String content;
    private String from;
    private String title;
    /**
     * Dismissed by whichever finishes first: the link fetch success or failure, or the
     * conversation list load.
     */
    private LoadingDialog loadingDialog;
    /**
     * Stays null when the shared text contains no URL.
     */
    private String shareUrl;

    /**
     * Reports the outcome with a toast. The push content and push data arguments are both null.
     */
    private void sendMessageWithCallback(Conversation.ConversationType type, String targetId, MessageContent content) {
        RongIM.getInstance().sendMessage(type, targetId, content, null, null, new RongIMClient.SendMessageCallback() {
            @Override
            public void onSuccess(Integer integer) {
                Toast.makeText(getActivity(), R.string.rce_share_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Integer integer, RongIMClient.ErrorCode e) {
                Toast.makeText(getActivity(), R.string.rce_share_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sent without a callback, so the user gets no toast for this comment message.
     */
    private void sendTextMessage(final Conversation.ConversationType type, String targetId, String text) {
        RongIM.getInstance().sendMessage(type, targetId, TextMessage.obtain(text), null, null, null);
    }

    /**
     * Remote lookup used when the cache is incomplete. Private chats read staff info, and every
     * other type reads group info. The callback only runs on the success paths shown. For a group
     * with null info it is never called.
     */
    private void fetchConversationInfo(final Conversation conversation, final ConversationCallback callback) {
        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserTask.getInstance().getStaffInfo(conversation.getTargetId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    conversation.setConversationTitle(staffInfo.getName());
                    conversation.setPortraitUrl(staffInfo.getPortraitUrl());
                    callback.onConversationReady(conversation);
                }
            });
        } else {
            GroupTask.getInstance().getGroupInfo(conversation.getTargetId(), new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(final GroupInfo info) {
                    if (info != null && !TextUtils.isEmpty(info.getPortraitUrl())) {
                        conversation.setConversationTitle(info.getName());
                        conversation.setPortraitUrl(info.getPortraitUrl());
                        callback.onConversationReady(conversation);
                    } else if (info != null) {
                        // A group with no portrait URL gets one generated, and the resulting URI
                        // becomes the portrait before the conversation is reported ready.
                        GroupTask.getInstance().generateAndRefreshGroupPortrait(info, new SimpleResultCallback<Uri>() {
                            @Override
                            public void onSuccessOnUiThread(Uri uri) {
                                conversation.setPortraitUrl(String.valueOf(uri));
                                conversation.setConversationTitle(info.getName());
                                callback.onConversationReady(conversation);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only PRIVATE and GROUP conversations are requested.
     */
    private void loadConversationList() {
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversationList) {
                if (conversationList == null || conversationList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingDialog.dismiss();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    // Replaced so the field and the adapter keep the same list object, which the
                    // click handler depends on.
                    conversations = conversationList;
                    adapter.setConversations(conversationList);
                    // Each entry may finish immediately from the cache or later from a remote
                    // call. Either way updateConversation finds it again by type and target id.
                    for (Conversation conversation : conversationList) {
                        refreshConversationInfo(conversation, new ConversationCallback() {
                            @Override
                            public void onConversationReady(Conversation conversation) {
                                adapter.updateConversation(conversation);
                            }
                        });
                    }
                    // Closes the loader without waiting for the per-conversation info refreshes.
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                RceLog.e(TAG, "getConversationList was failed with error code:" + errorCode);
                emptyLayout.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP);
    }

    /**
     * Cached data is used only when both the portrait URI text and the name are non-empty. A
     * cached user with a name but no portrait still goes to fetchConversationInfo.
     */
    private void refreshConversationInfo(final Conversation conversation, final ConversationCallback callback) {
        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(conversation.getTargetId());
            if (userInfo != null && userInfo.getPortraitUri() != null && !TextUtils.isEmpty(userInfo.getPortraitUri().toString()) && !TextUtils.isEmpty(userInfo.getName())) {
                conversation.setConversationTitle(userInfo.getName());
                conversation.setPortraitUrl(String.valueOf(userInfo.getPortraitUri()));
                callback.onConversationReady(conversation);
            } else {
                fetchConversationInfo(conversation, callback);
            }
        } else {
            Group groupInfo = RongUserInfoManager.getInstance().getGroupInfo(conversation.getTargetId());
            if (groupInfo != null && groupInfo.getPortraitUri() != null && !TextUtils.isEmpty(groupInfo.getPortraitUri().toString()) && !TextUtils.isEmpty(groupInfo.getName())) {
                conversation.setConversationTitle(groupInfo.getName());
                conversation.setPortraitUrl(String.valueOf(groupInfo.getPortraitUri()));
                callback.onConversationReady(conversation);
            } else {
                fetchConversationInfo(conversation, callback);
            }
        }
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        // Every CONNECTED event reloads the list, including reconnects while this fragment is
        // registered.
        if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            loadConversationList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_conversation_list_extension, container, false);

        emptyLayout = (LinearLayout) view.findViewById(R.id.rc_conversation_list_empty_layout);
        loadingDialog = LoadingDialog.create(getActivity());

        // Registered here and removed in onDestroy.
        IMTask.getInstance().addConnectStateObserver(this);
        String text = getActivity().getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // A null extra is replaced by an empty string so the matcher can run. find() takes only
        // the first URL-like substring, so text with two URLs shares the first.
        Matcher m = Patterns.WEB_URL.matcher(text == null ? "" : text);
        if (m.find()) shareUrl = m.group(0);
        // Any exception thrown by constructing or starting the fetch is printed, and setup
        // continues without link details.
        try {
            new LinkFetcher(getActivity(), shareUrl, new LinkCallback() {
                @Override
                public void onSuccess(Link link) {
                    loadingDialog.dismiss();
                    imageUrl = link.getImageUrl();
                    content = link.getContent();
                    title = link.getTitle();
                    from = link.getFrom();
                }

                @Override
                public void onError() {
                }

                @Override
                public void onFailure() {
                    loadingDialog.dismiss();
                }
            }).fetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rce_share_rv);
        // The adapter receives the same list object as the field.
        adapter = new ConversationAdapter(conversations, getActivity());

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        rv.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnItemClickListener(new ConversationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.show();
                // let the input field in the dialog take focus and bring up the keyboard
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // Asks for the soft keyboard to be shown when the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                final Window window = dialog.getWindow();
                // The content view is set after show() and after the focus flags are cleared.
                window.setContentView(R.layout.rce_share_dialog);
                Button ok = (Button) window.findViewById(R.id.share_ok);
                Button cancel = (Button) window.findViewById(R.id.share_cancel);
                TextView contentView = (TextView) window.findViewById(R.id.share_cotent);
                TextView fromView = (TextView) window.findViewById(R.id.share_from);
                ImageView icon = (ImageView) window.findViewById(R.id.share_image);
                TextView titleView = (TextView) window.findViewById(R.id.share_title);

                // The preview uses the link fields as they are when the row is tapped.
                contentView.setText(content);
                fromView.setText(from);
                ImageLoader.getInstance().displayImage(imageUrl, icon);
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(title);
                }

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is read when OK is pressed, using the position captured at tap
                        // time.
                        Conversation c = conversations.get(position);

                        EditText text = (EditText) window.findViewById(R.id.share_say);
                        String string = text.getText().toString();

                        // The comment is sent only if non-empty, and it is issued before the rich
                        // message.
                        if (!TextUtils.isEmpty(string)) {
                            sendTextMessage(c.getConversationType(), c.getTargetId(), string);
                        }
                        sendMessageWithCallback(
                                c.getConversationType(),
                                c.getTargetId(),
                                RichContentMessage.obtain(TextUtils.isEmpty(title) ? "" : title,
                                        TextUtils.isEmpty(content) ? "" : content,
                                        imageUrl,
                                        shareUrl)
                        );
                        // Closes immediately after the sends are issued. The toast from
                        // sendMessageWithCallback reports the result later.
                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Shown before any load starts, so every path above that dismisses it has something to
        // close.
        loadingDialog.show();

        // When not yet connected, a cached login is started, and the list loads later through
        // onChanged on CONNECTED.
        if (IMTask.IMKitApi.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            loadConversationList();
        } else {
            AuthTask.getInstance().loginWithCache();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so connection changes no longer reach this fragment after it is destroyed.
        IMTask.getInstance().removeConnectStateObserver(this);
    }

    /**
     * Reports a conversation whose title and portrait have been filled in, from the cache or a
     * remote fetch.
     */
    interface ConversationCallback {
        void onConversationReady(Conversation conversation);
    }
}
