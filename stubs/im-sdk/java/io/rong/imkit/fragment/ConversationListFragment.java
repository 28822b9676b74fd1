// Stand-in for the IM SDK's UI kit conversation list: the user's conversations of the types its URI names ("private=false&group=true": true gathers a type into one row), drawn by the registered conversation providers.
package io.rong.imkit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConversationListFragment extends UriFragment implements RongContext.MessageObserver {
    /** Names that the app's providers answer later are listed again, so that a row opens its conversation under them. */
    private final Runnable userInfoObserver = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                refresh();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };
    private ConversationListAdapter adapter;
    private View emptyView;

    /** Must be called before the view is made. */
    public void setAdapter(ConversationListAdapter adapter) {
        this.adapter = adapter;
    }

    /** The types to list, each with whether it is gathered into one row. */
    protected Map<Conversation.ConversationType, Boolean> getShownTypes(Uri uri) {
        Map<Conversation.ConversationType, Boolean> types = new LinkedHashMap<>();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            String gathered = uri == null ? null : uri.getQueryParameter(type.getName());
            if (gathered != null) {
                types.put(type, Boolean.parseBoolean(gathered));
            }
        }
        return types;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rc_fr_conversationlist, container, false);
        ListView listView = view.findViewById(R.id.rc_list);
        emptyView = view.findViewById(R.id.rc_conversation_list_empty);
        if (adapter == null) {
            adapter = new ConversationListAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onConversationClick(v, adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                onConversationLongClick(v, adapter.getItem(position));
                return true;
            }
        });
        RongContext.getInstance().addMessageObserver(this);
        RongUserInfoManager.getInstance().addObserver(userInfoObserver);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        RongContext.getInstance().removeMessageObserver(this);
        RongUserInfoManager.getInstance().removeObserver(userInfoObserver);
        super.onDestroyView();
    }

    /** Lists the conversations again from the core: top ones first, then newest first. */
    public void refresh() {
        adapter.clear();
        Map<Conversation.ConversationType, Boolean> types = getShownTypes(getUri());
        if (RongIMClient.getInstance().getCurrentUserId() != null && !types.isEmpty()) {
            List<Conversation> conversations = RongIMClient.getInstance().getConversationList(types.keySet().toArray(new Conversation.ConversationType[0]));
            Map<Conversation.ConversationType, UIConversation> gathered = new LinkedHashMap<>();
            List<UIConversation> rows = new ArrayList<>();
            for (Conversation conversation : conversations) {
                if (Boolean.TRUE.equals(types.get(conversation.getConversationType()))) {
                    UIConversation row = gathered.get(conversation.getConversationType());
                    if (row == null) {
                        row = UIConversation.obtain(conversation, true);
                        gathered.put(conversation.getConversationType(), row);
                        rows.add(row);
                    } else {
                        row.merge(conversation);
                    }
                } else {
                    rows.add(UIConversation.obtain(conversation, false));
                }
            }
            for (UIConversation row : rows) {
                if (row.isTop()) {
                    adapter.add(row);
                }
            }
            for (UIConversation row : rows) {
                if (!row.isTop()) {
                    adapter.add(row);
                }
            }
        }
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** The app's listener comes first; a gathered row opens the list of its type, another its conversation. */
    protected void onConversationClick(View view, UIConversation conversation) {
        RongIM.ConversationListBehaviorListener listener = RongContext.getInstance().getConversationListBehaviorListener();
        if (listener != null && listener.onConversationClick(getActivity(), view, conversation)) {
            return;
        }
        if (conversation.getConversationGatherState()) {
            Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName).buildUpon()
                    .appendPath("subconversationlist").appendQueryParameter("type", conversation.getConversationType().getName()).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(getActivity().getPackageName());
            startActivity(intent);
        } else {
            RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                    conversation.getConversationTargetId(), conversation.getUIConversationTitle());
        }
    }

    /** The app's listener comes first; otherwise a menu offers removing the conversation. */
    protected void onConversationLongClick(View view, final UIConversation conversation) {
        RongIM.ConversationListBehaviorListener listener = RongContext.getInstance().getConversationListBehaviorListener();
        if (listener != null && listener.onConversationLongClick(getActivity(), view, conversation)) {
            return;
        }
        OptionsPopupDialog.newInstance(getActivity(), new String[]{getString(R.string.rc_conversation_list_dialog_remove)})
                .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        RongIM.getInstance().removeConversation(conversation.getConversationType(), conversation.getConversationTargetId(), null);
                    }
                }).show();
    }

    @Override
    public void onMessage(Message message) {
        if (isResumed()) {
            refresh();
        }
    }

    @Override
    public void onDeleted(int[] messageIds) {
        if (isResumed()) {
            refresh();
        }
    }

    @Override
    public void onCleared(Conversation.ConversationType type, String targetId) {
        if (isResumed()) {
            refresh();
        }
    }

    @Override
    public void onConversationChanged(Conversation.ConversationType type, String targetId) {
        if (isResumed()) {
            refresh();
        }
    }

    @Override
    public void onReadReceipt(Conversation.ConversationType type, String targetId) {
    }

    @Override
    public void onReadReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId) {
    }
}
