/*
 * Searches chat messages for a keyword across private and group conversations and turns the
 * matches into a summary block for the search screen. search asks the IM library for matching
 * conversations. If the keyword is still the current query, showResults builds one item per
 * private or group result and hands the summary view to the callback. It then fills in names and
 * portraits from the local group store and from the staff lookup, refreshing the view as each
 * answer arrives. Each stage drops its work once a newer query has replaced the keyword, and
 * showResults also stops after cancel.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchSummaryView;
import cn.rongcloud.rce.ui.search.detail.ConversationSearchFragment;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.SearchConversationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description : 聊天记录搜索类型
 */
public class ConversationSearchCategory extends SearchCategory {

    public ConversationSearchCategory(Context context) {
        super(context);
    }

    /**
     * Once the category is cancelled, it reports nothing at all, not even a null result, so the
     * caller's callback is never invoked.
     */
    private void showResults(final String keyword, List<SearchConversationResult> results, CategoryResultCallback callback) {
        if (cancelled) {
            return;
        }
        ArrayList<SearchItem.ConversationItem> resultsAll = new ArrayList<>();
        // Items are indexed by target id so the later group and staff lookups can find the item to
        // update. A second result with the same target id replaces the first in the map, while
        // both stay in the displayed list.
        final HashMap<String, SearchItem.ConversationItem> groupItems = new HashMap<>();
        final HashMap<String, SearchItem.ConversationItem> privateItems = new HashMap<>();

        // Conversation types other than group and private are skipped, so they never reach the
        // list or the lookups.
        for (SearchConversationResult conversation : results) {
            if (conversation.getConversation().getConversationType() == Conversation.ConversationType.GROUP) {
                SearchItem.ConversationItem item = new SearchItem.ConversationItem(conversation, keyword, context);
                groupItems.put(conversation.getConversation().getTargetId(), item);
                resultsAll.add(item);
            } else if (conversation.getConversation().getConversationType() == Conversation.ConversationType.PRIVATE) {
                SearchItem.ConversationItem item = new SearchItem.ConversationItem(conversation, keyword, context);
                // Private items start with the title and portrait carried by the conversation
                // itself, and these show until the staff lookup replaces them.
                item.name = conversation.getConversation().getConversationTitle();
                item.portraitUrl = conversation.getConversation().getPortraitUrl();
                privateItems.put(conversation.getConversation().getTargetId(), item);
                resultsAll.add(item);
            }
        }

        // A null result tells the caller that this category has nothing to show for the keyword.
        if (resultsAll.isEmpty()) {
            callback.onResult(null);
        } else {
            // The summary view is created once per category object and reused for later keywords.
            // Its title and more text are set again on every non-empty result.
            if (summaryView == null) {
                summaryView = createSummaryView();
            }
            summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_chat),
                    context.getString(R.string.rce_search_chat));
            summaryView.showResults(resultsAll, 3);
            // The view is handed to the callback before the two lookups below start, so rows
            // appear first and are refreshed once names and portraits arrive.
            callback.onResult(summaryView);

            GroupTask.getInstance().getGroupInfosFromDb(new ArrayList<>(groupItems.keySet()), new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onGroups((List<GroupInfo>) result);
                }

                private void onGroups(List<GroupInfo> groupInfos) {
                    // An answer that arrives after the query has changed is dropped without
                    // touching the items or refreshing the shared view.
                    if (query.equals(keyword)) {
                            for (GroupInfo info : groupInfos) {
                                SearchItem.ConversationItem item = groupItems.get(info.getId());
                                item.name = info.getName();
                                item.portraitUrl = info.getPortraitUrl();
                            }
                            summaryView.refresh();
                    }
                }
            });
            UserTask.getInstance().getStaffInfoList(new ArrayList<>(privateItems.keySet()), new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onStaffs((List<StaffInfo>) result);
                }
                private void onStaffs(List<StaffInfo> privateInfos) {
                    if (query.equals(keyword)) {
                        for (StaffInfo info : privateInfos) {
                            SearchItem.ConversationItem item = privateItems.get(info.getUserId());
                            // A non-empty alias takes priority over the staff member's name. A
                            // null or empty alias falls back to the name.
                            item.name = TextUtils.isEmpty(info.getAlias()) ? info.getName() : info.getAlias();
                            item.portraitUrl = info.getPortraitUrl();
                        }
                        summaryView.refresh();
                    }
                }
            });

        }
    }

    private SearchSummaryView createSummaryView() {
        ConversationSearchFragment.ConversationSearchAdapter conversationSearchAdapter = new ConversationSearchFragment.ConversationSearchAdapter(getContext(), true);
        SearchSummaryView summaryView = new SearchSummaryView(context, conversationSearchAdapter);
        summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_chat),
                context.getString(R.string.rce_search_chat));
        // The more action opens the full conversation search screen. It passes the query as it
        // stands at click time, not the keyword used when the view was built.
        summaryView.setShowMoreClickListener(new SearchSummaryView.OnShowMoreClickListener() {
            @Override
            public void onShowMore() {
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("type", SearchActivity.TYPE_CONVERSATION_SEARCH);
                intent.putExtra("search_text", query);
                intent.putExtra("titleType", SearchActivity.TITLE_TYPE_MORE_CONVERSATIONS);
                context.startActivity(intent);
            }
        });
        return summaryView;
    }

    @Override
    public void search(final String keyword, final CategoryResultCallback callback) {
        Conversation.ConversationType[] conversationTypes = new Conversation.ConversationType[2];
        conversationTypes[0] = Conversation.ConversationType.PRIVATE;
        conversationTypes[1] = Conversation.ConversationType.GROUP;
        // Only messages with these three object names are searched, in private and group
        // conversations.
        String[] objectNames = new String[]{"RC:TxtMsg","RC:ImgTextMsg","RC:FileMsg"};
        IMTask.IMLibApi.searchConversations(keyword, conversationTypes, objectNames, new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            @Override
            public void onSuccess(List<SearchConversationResult> results) {
                // Only the latest query's answer is shown. A reply for an older keyword is
                // discarded without calling the callback.
                if (query.equals(keyword)) {
                    showResults(keyword, results, callback);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // An error is reported as no results, the same as an empty search, unless the
                // query has changed or the category was cancelled.
                if (query.equals(keyword) && !cancelled) {
                    callback.onResult(null);
                }
            }
        });
    }
}
