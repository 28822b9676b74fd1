/*
 * Searches private and group chat messages by keyword and lists each conversation that has
 * matches. performSearch calls the IM library's conversation search and builds one
 * ConversationItem per private or group result. It then fills in names and portraits
 * asynchronously, from the group database and the staff list, and refreshes the adapter each time
 * one of them returns. The nested adapter shows the matched message with the keyword colored and
 * kept visible within the screen width when a conversation has one match, or a count of matches
 * otherwise. A tap opens the conversation or a message search limited to that conversation.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.SearchConversationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationSearchFragment extends DetailSearchFragment {
    @Override
    protected void performSearch(final String keyword) {
        // Only private and group conversations are requested; the loop below also ignores any
        // result of another type.
        Conversation.ConversationType[] types = new Conversation.ConversationType[] {
                Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP
        };
        // Message object names passed to the search as its filter.
        String[] objNames = new String []{"RC:TxtMsg", "RC:ImgTextMsg", "RC:FileMsg"};

        RongIMClient.ResultCallback<List<SearchConversationResult>> callback = new RongIMClient.ResultCallback<List<SearchConversationResult>>() {

            @Override
            public void onSuccess(List<SearchConversationResult> results) {
                final List<SearchItem> items = new ArrayList<>();
                // Keyed by target id so the later name and portrait lookups can find the item to
                // update; a repeated target id keeps only the last item in the map, while both
                // stay in the list.
                final HashMap<String, SearchItem.ConversationItem> groupItems = new HashMap<>();
                final HashMap<String, SearchItem.ConversationItem> staffItems = new HashMap<>();
                for (SearchConversationResult result : results) {
                    if (result.getConversation().getConversationType() == Conversation.ConversationType.GROUP) {
                        SearchItem.ConversationItem item = new SearchItem.ConversationItem(result, keyword, getContext());
                        groupItems.put(result.getConversation().getTargetId(), item);
                        items.add(item);
                    } else if (result.getConversation().getConversationType() == Conversation.ConversationType.PRIVATE) {
                        SearchItem.ConversationItem item = new SearchItem.ConversationItem(result, keyword, getContext());
                        staffItems.put(result.getConversation().getTargetId(), item);
                        items.add(item);
                    }
                }

                // No matching conversations show the no-result view, as an error does.
                if (items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    // Group names and portraits come from the local database; each returned id is
                    // looked up in groupItems and that item, the same object held in the list, is
                    // changed in place.
                    GroupTask.getInstance().getGroupInfosFromDb(new ArrayList<>(groupItems.keySet()), new SimpleResultCallback() {
                        @Override
                        public void onSuccessOnUiThread(Object data) {
                            handleGroupInfos((List<GroupInfo>) data);
                        }

                        public void handleGroupInfos(List<GroupInfo> groups) {
                            for (GroupInfo group : groups) {
                                SearchItem.ConversationItem item = groupItems.get(group.getId());
                                item.name = group.getName();
                                item.portraitUrl = group.getPortraitUrl();
                            }
                            // Needed because the items were changed directly; without it the new
                            // names appear only when rows are rebound.
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // Same lookup for private chats, keyed by the user id of each staff.
                    UserTask.getInstance().getStaffInfoList(new ArrayList<>(staffItems.keySet()), new SimpleResultCallback() {
                        @Override
                        public void onSuccessOnUiThread(Object data) {
                            handleStaffInfos((List<StaffInfo>) data);
                        }

                        public void handleStaffInfos(List<StaffInfo> groups) {
                            for (StaffInfo group : groups) {
                                SearchItem.ConversationItem item = staffItems.get(group.getUserId());
                                item.name = group.getName();
                                item.portraitUrl = group.getPortraitUrl();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // The lookups above change the same item objects placed in the adapter here,
                    // so their updates apply whichever of these finishes first.
                    adapter.setItems(items, 3);
                    updateResultTitle(items.size());
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                // Any search error is shown as no results.
                showNoResult(keyword);
            }
        };
        IMTask.IMLibApi.searchConversations(keyword, types, objNames, callback);
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new ConversationSearchAdapter(getContext());
    }

    public static class ConversationSearchAdapter extends SearchResultAdapter {
        public ConversationSearchAdapter(Context context) {
            super(context);
        }

        public ConversationSearchAdapter(Context context, boolean select) {
            super(context, select);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchItem.ConversationItem item = (SearchItem.ConversationItem) items.get(position);
                    // One match opens the conversation, passing that message's sent time; several
                    // matches open a message search for this conversation only, pre-filled with
                    // the keyword, name and portrait.
                    if (item.matchCount == 1) {
                        IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.setValue(item.conversationType), item.id, item.name, item.sentTime);
                    } else {
                        Intent intent = new Intent(context, SearchActivity.class);
                        intent.putExtra("type", SearchActivity.TYPE_MESSAGE_SEARCH_NO_EDITOR);
                        intent.putExtra("user_show_name", item.name);
                        intent.putExtra("user_portrait", item.portraitUrl);
                        intent.putExtra("conversation_type", item.conversationType);
                        intent.putExtra("conversation_id", item.id);
                        intent.putExtra("search_text", item.keyword);
                        intent.putExtra("titleType", SearchActivity.TITLE_TYPE_CONVERSATION_DETAILS);
                        context.startActivity(intent);
                    }
                }
            };
        }


        @Override
        protected void bindItem(SearchResultAdapter.ViewHolder holder, int position) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.ConversationItem item = (SearchItem.ConversationItem) items.get(position);

            // The title uses item.name, which the asynchronous lookups may replace after this
            // bind.
            loadItemAvatar(item, holder.portrait);
            holder.title.setText(item.name);

            if (item.matchCount == 1) {
                int start;
                int end = -1;
                // Case-insensitive search for the keyword in the message text; start is -1 when it
                // is not found, and then nothing is colored.
                start = item.content.toLowerCase().indexOf(item.keyword.toLowerCase());
                end = start + item.keyword.length();
                SpannableStringBuilder result = new SpannableStringBuilder(item.content);
                if (start >= 0) {
                    result.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                String leftText = "", rightText = "";
                if(start >= 0) {
                    // leftText runs from the text start to the end of the keyword and rightText
                    // from the keyword start to the end; e.g. content "hello world" with keyword
                    // "wor" gives start 6, leftText "hello wor" and rightText "world". Both stay
                    // empty when the keyword is absent.
                    leftText = item.content.substring(0, start + item.keyword.length());
                    rightText = item.content.substring(start, item.content.length());
                }


                TextPaint textPaint = holder.detail.getPaint();
                holder.detail.setText(result);

                // Width of the whole text in the detail view's paint, compared below with the
                // space left beside the avatar and paddings.
                float length = textPaint.measureText(result.toString());

                // Horizontal space around the detail text
                Resources resources = context.getResources();
                // Sum of fixed dimensions taken up beside the text.
                int margin = resources.getDimensionPixelSize(R.dimen.rce_dimen_size_36)
                        + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                        + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                        + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_7)
                        + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14);
                margin += resources.getDimensionPixelSize(R.dimen.rce_dimen_size_7);

                // Keep the matched keyword visible when the text does not fit
                int maxWidth = getScreenWidth() - margin;
                // If the text overflows but the part from the keyword on fits, ellipsizing at the
                // start keeps the keyword in view.
                if (length > maxWidth && textPaint.measureText(rightText) < maxWidth) {
                    holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
                } else if (textPaint.measureText(leftText.toString()) > maxWidth - textPaint.measureText("...")
                        && textPaint.measureText(rightText.toString()) > maxWidth - textPaint.measureText("...")) {
                    // Both halves are too wide, so the text is rebuilt as "...", up to 11 characters
                    // before the keyword, then the rest, and ellipsized at the end.
                    String realText = "...";
                    // Keeps up to 11 characters before the keyword; Math.max keeps the index from
                    // going negative, so a start of 6 takes substring(0, 6).
                    realText += result.toString().substring(Math.max(0, start - 11), start);
                    realText += rightText;

                    result = new SpannableStringBuilder(realText);
                    // Offsets are found again in the rebuilt text, since the leading "..." and the
                    // cut shift where the keyword sits.
                    start = realText.toLowerCase().indexOf(item.keyword.toLowerCase());
                    end = start + item.keyword.length();
                    if (start >= 0) {
                        result.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.detail.setText(result);
                    holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                } else {
                    holder.detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                }
            } else {
                // Several matches show a count through a format string instead of a snippet; the
                // ellipsize mode set on this view by an earlier bind is kept.
                holder.detail.setText(context.getString(R.string.search_item_chat_records, item.matchCount));
            }

            // Conversation rows never show the checkbox.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
