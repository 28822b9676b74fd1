// Stand-in for the IM SDK's UI kit: the conversations of one gathered type (the URI's "type"), one row each.
package io.rong.imkit.fragment;

import android.net.Uri;

import io.rong.imlib.model.Conversation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SubConversationListFragment extends ConversationListFragment {
    @Override
    protected Map<Conversation.ConversationType, Boolean> getShownTypes(Uri uri) {
        Map<Conversation.ConversationType, Boolean> types = new LinkedHashMap<>();
        String type = uri == null ? null : uri.getQueryParameter("type");
        if (type != null) {
            types.put(Conversation.ConversationType.valueOf(type.toUpperCase(Locale.US)), false);
        }
        return types;
    }
}
