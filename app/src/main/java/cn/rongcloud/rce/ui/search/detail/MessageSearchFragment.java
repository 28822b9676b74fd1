/*
 * Searches one conversation's messages for a keyword and lists each hit with its sender, time and
 * a highlighted excerpt. performSearch reads the conversation type, id, title and portrait from
 * the fragment arguments and runs the message search. It then looks up each hit's sender before
 * adding that hit to a shared result list and redrawing. MessageResultAdapter binds each row and
 * picks how the text is cut so the keyword stays in view. Tapping a row opens the conversation at
 * that message's send time.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.RceDateUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageSearchFragment extends DetailSearchFragment {
    @Override
    protected void performSearch(final String keyword) {
        int conversationType = getArguments().getInt("conversation_type");
        final String targetId = getArguments().getString("conversation_id");
        final String title = getArguments().getString("user_show_name");
        final String portrait = getArguments().getString("user_portrait");
        // The loading panel stays shown until the search fails, returns no hits, or the first
        // sender lookup answers.
        loadingPanel.setVisibility(View.VISIBLE);

        // The conversation type and id come from the arguments, and 50 and 0 are passed on as
        // given. The callback is untyped, so its result arrives as a plain Object.
        IMTask.IMLibApi.searchMessages(Conversation.ConversationType.setValue(conversationType),
                targetId, keyword, 50, 0, new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // The cast to a message list is unchecked: at runtime only the List type
                        // is checked, not its elements.
                        handleMessages((List<Message>) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        loadingPanel.setVisibility(View.GONE);
                        showNoResult(keyword);
                    }

                    private void handleMessages(List<Message> messages) {
                        // One list is shared by every lookup callback below. Each callback appends
                        // to it, so it grows as replies arrive and is handed whole to the adapter
                        // each time.
                        final List<SearchItem> results = new ArrayList<>();
                        SearchItem.MessageItem item = null;
                        for (Message message : messages) {
                            item = new SearchItem.MessageItem(message, MessageSearchFragment.this.getContext());
                            // Every item starts with the conversation's title as both name and
                            // avatar name, and the keyword as subtitle. bindItem later searches
                            // the content for this subtitle to place the highlight.
                            item.name = title;
                            item.avatarName = title;
                            item.portraitUrl = portrait;
                            item.subtitle = keyword;
                            // A final copy is needed so the anonymous callback can write to this
                            // message's own item.
                            final SearchItem.MessageItem finalItem = item;
                            // There is one staff lookup per message. Each hit is added, and the
                            // list redrawn, when its sender lookup answers, so rows appear in
                            // reply order rather than search order. A failed lookup keeps the
                            // conversation's title and portrait set above.
                            UserTask.getInstance().getStaffInfo(message.getSenderUserId(), new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onFailOnUiThread(RceErrorCode errorCode) {
                                    // A failed lookup is handled as a success with no staff info,
                                    // so the row is still added.
                                    onSuccessOnUiThread(null);
                                }

                                @Override
                                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                    // Only the avatar fields take the staff values. The name keeps
                                    // the conversation title, which the click handler passes on
                                    // when it opens the conversation.
                                    if (staffInfo != null) {
                                        finalItem.portraitUrl = staffInfo.getPortraitUrl();
                                        finalItem.avatarName = staffInfo.getName();
                                    }
                                    results.add(finalItem);
                                    loadingPanel.setVisibility(View.GONE);
                                    if (results.size() == 0) {
                                        showNoResult(keyword);
                                    } else {
                                        adapter.setItems(results, 4);
                                        updateResultTitle(results.size());
                                    }
                                }
                            });
                        }
                        // With no hits no lookup starts, so this is the only place that hides the
                        // loading panel and shows the empty state in that case.
                        if (messages.size() == 0) {
                            loadingPanel.setVisibility(View.GONE);
                            showNoResult(keyword);
                        }
                    }
                }
        );
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new MessageResultAdapter(getContext());
    }

    private class MessageResultAdapter extends SearchResultAdapter {

        MessageResultAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is fixed when the listener is made. The tapped item's
                    // conversation type, id, name and send time open the conversation at that
                    // message.
                    SearchItem.MessageItem messageItem = (SearchItem.MessageItem) items.get(position);
                    IMTask.IMKitApi.startConversation(context,
                            Conversation.ConversationType.setValue(messageItem.conversationType),
                            messageItem.id, messageItem.name, messageItem.sentTime);
                }
            };
        }

        @Override
        protected void bindItem(ViewHolder holder, int position) {
            // A fresh highlight span is made for each bind, because one span object can only mark
            // one range.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.rce_search_highlight));

            SearchItem.MessageItem messageItem = (SearchItem.MessageItem) items.get(position);
            // 头像
            loadItemAvatar(messageItem, holder.portrait);
            // 显示名称
            holder.title.setText(messageItem.avatarName);
            // 时间
            holder.time.setVisibility(View.VISIBLE);
            // The send time is formatted the same way as on the conversation list.
            String date = RceDateUtils.getConversationListFormatDate(messageItem.sentTime, context);
            holder.time.setText(date);
            //有效消息内容 -- 内容
            //按照关键字高亮显示消息内容
            //若关键字未出现在消息内容中，则下面 nStart 为 -1
            int nStart = messageItem.content.toLowerCase().indexOf(messageItem.subtitle.toLowerCase());
            // Example: content "Hello World" with subtitle "wor" gives nStart 6 and nEnd 9. When
            // nStart is -1, nEnd means nothing and no span is set.
            int nEnd = nStart + messageItem.subtitle.length();
            SpannableStringBuilder spannable = new SpannableStringBuilder(messageItem.content);
            if (nStart >= 0)
                spannable.setSpan(colorSpan, nStart, nEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String frontText = "";
            String endText = "";
            // 显示关键字的消息内容情况
            if (nStart >= 1) {
                frontText = messageItem.content.substring(0, nStart + messageItem.subtitle.length());
                endText = messageItem.content.substring(nStart, messageItem.content.length());
            }
            TextPaint textPaint = holder.detail.getPaint();
            holder.detail.setText(spannable);
            //高亮之后内容的宽度
            float spanWidth = textPaint.measureText(spannable.toString());
            // 项目UI设置的dp
            Resources res = context.getResources();
            // Fixed dimension sizes are summed and subtracted from the screen width to give the
            // pixels left for the detail text.
            int width = res.getDimensionPixelSize(R.dimen.rce_dimen_size_36)
                    + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + res.getDimensionPixelSize(R.dimen.rce_dimen_size_7)
                    + res.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + res.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
            int horizontalPadding = getScreenWidth() - width;
            // 消息内容宽度大于横向值
            if (spanWidth > horizontalPadding &&
                    !TextUtils.isEmpty(endText) && textPaint.measureText(endText) < horizontalPadding) {
                // The whole text is too wide but the part from the keyword on fits, so the start
                // is cut and the keyword stays visible. When endText is empty, the end is cut
                // instead.
                holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
            } else if (textPaint.measureText(frontText.toString()) > (horizontalPadding - textPaint.measureText("...")) &&
                    (textPaint.measureText(endText.toString()) > (horizontalPadding - textPaint.measureText("...")))) {
                // Both halves are wider than the space left after an ellipsis, so the text is
                // rebuilt as "..." plus up to 11 characters before the keyword plus endText. For
                // example, nStart 20 takes characters 9 to 19. The highlight is then found again
                // in the new string.
                endText = "..." + spannable.toString().substring(Math.max(0, nStart - 11), nStart) + endText;
                SpannableStringBuilder mVerticalSpannable = new SpannableStringBuilder(endText);
                nStart = endText.toLowerCase().indexOf(messageItem.subtitle.toLowerCase());
                nEnd = nStart + messageItem.subtitle.length();
                if (nStart >= 0)
                    mVerticalSpannable.setSpan(colorSpan, nStart, nEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.detail.setText(mVerticalSpannable);
                holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            } else {
                // Otherwise the full highlighted content is kept and cut at the end if it is too
                // wide.
                holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            }
            holder.detail.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
