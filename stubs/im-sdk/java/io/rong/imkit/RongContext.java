// Stand-in for the IM SDK's UI kit context: holds the kit's listeners, message and conversation templates, and tells open screens of new messages.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.ProviderTag;
import io.rong.callkit.CallEndMessageItemProvider;
import io.rong.imkit.widget.provider.FileMessageItemProvider;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.LocationMessageItemProvider;
import io.rong.imkit.widget.provider.RichContentMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imkit.widget.provider.InformationNotificationMessageItemProvider;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.UnknownMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongContext extends ContextWrapper {
    private static RongContext instance;

    /** What an open conversation screen hears of its messages. */
    public interface MessageObserver {
        void onMessage(Message message);

        void onDeleted(int[] messageIds);

        void onCleared(Conversation.ConversationType type, String targetId);

        /** A conversation was removed or moved to or from the top. */
        void onConversationChanged(Conversation.ConversationType type, String targetId);

        /** Read receipts of the conversation changed in the store. */
        void onReadReceipt(Conversation.ConversationType type, String targetId);

        /** A member asks this user to confirm reading a message of the conversation. */
        void onReadReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);
    }

    private final Map<Class<? extends MessageContent>, IContainerItemProvider.MessageProvider> messageTemplates = new HashMap<>();
    private final Map<Class<? extends MessageContent>, ProviderTag> providerTags = new HashMap<>();
    private final Map<String, IContainerItemProvider.ConversationProvider> conversationTemplates = new HashMap<>();
    private final Map<String, PublicServiceProfile> publicServiceProfiles = new HashMap<>();
    private final List<MessageObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Conversation.ConversationType> readReceiptTypes = new ArrayList<>();
    private RongIM.ConversationBehaviorListener conversationBehaviorListener;
    private RongIM.ConversationClickListener conversationClickListener;
    private RongIM.ConversationListBehaviorListener conversationListBehaviorListener;
    private RongIM.MessageInterceptor messageInterceptor;
    boolean newComingMessageIcon;
    boolean unreadMessageIcon;

    private RongContext(Context base) {
        super(base);
        registerMessageTemplate(new TextMessageItemProvider());
        registerMessageTemplate(new UnknownMessageItemProvider());
        registerMessageTemplate(new InformationNotificationMessageItemProvider());
        registerMessageTemplate(new RecallMessageItemProvider());
        registerMessageTemplate(new ImageMessageItemProvider());
        registerMessageTemplate(new FileMessageItemProvider());
        registerMessageTemplate(new VoiceMessageItemProvider());
        registerMessageTemplate(new LocationMessageItemProvider());
        registerMessageTemplate(new RichContentMessageItemProvider());
        registerMessageTemplate(new CallEndMessageItemProvider());
    }

    /** A new application (as each test has) gets a new kit context. */
    static void init(Context context) {
        if (instance == null || instance.getBaseContext() != context.getApplicationContext()) {
            instance = new RongContext(context.getApplicationContext());
        }
    }

    public static RongContext getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /** The provider's class must carry a ProviderTag naming the content class it draws. */
    void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null) {
            throw new IllegalArgumentException("ProviderTag not found on " + provider.getClass().getName());
        }
        messageTemplates.put(tag.messageContent(), provider);
        providerTags.put(tag.messageContent(), tag);
    }

    void registerConversationTemplate(IContainerItemProvider.ConversationProvider provider) {
        ConversationProviderTag tag = provider.getClass().getAnnotation(ConversationProviderTag.class);
        if (tag == null) {
            throw new IllegalArgumentException("ConversationProviderTag not found on " + provider.getClass().getName());
        }
        conversationTemplates.put(tag.conversationType(), provider);
    }

    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        return messageTemplates.get(type);
    }

    public ProviderTag getMessageProviderTag(Class<? extends MessageContent> type) {
        return providerTags.get(type);
    }

    /** The template of a conversation type, named as in ConversationProviderTag ("private", "group" …). */
    public IContainerItemProvider.ConversationProvider getConversationTemplate(String conversationType) {
        return conversationTemplates.get(conversationType);
    }

    /** No customer-service evaluation exists here, so there is no evaluate provider. */
    public IContainerItemProvider.MessageProvider getEvaluateProvider() {
        return null;
    }

    public PublicServiceProfile getPublicServiceInfoFromCache(String key) {
        return publicServiceProfiles.get(key);
    }

    void setReadReceiptConversationTypes(Conversation.ConversationType... types) {
        readReceiptTypes = new ArrayList<>(Arrays.asList(types));
    }

    public boolean isReadReceiptConversationType(Conversation.ConversationType type) {
        return readReceiptTypes.contains(type);
    }

    public RongIM.ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    void setConversationBehaviorListener(RongIM.ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    public RongIM.ConversationClickListener getConversationClickListener() {
        return conversationClickListener;
    }

    void setConversationClickListener(RongIM.ConversationClickListener listener) {
        conversationClickListener = listener;
    }

    public RongIM.ConversationListBehaviorListener getConversationListBehaviorListener() {
        return conversationListBehaviorListener;
    }

    void setConversationListBehaviorListener(RongIM.ConversationListBehaviorListener listener) {
        conversationListBehaviorListener = listener;
    }

    void setMessageInterceptor(RongIM.MessageInterceptor interceptor) {
        messageInterceptor = interceptor;
    }

    public void addMessageObserver(MessageObserver observer) {
        observers.add(observer);
    }

    public void removeMessageObserver(MessageObserver observer) {
        observers.remove(observer);
    }

    /** A received message that the interceptor takes is not shown. */
    void dispatchReceived(Message message) {
        if (messageInterceptor != null && messageInterceptor.intercept(message)) {
            return;
        }
        dispatchSent(message);
    }

    /** Messages that the store does not keep (no id) are not shown. */
    void dispatchSent(final Message message) {
        if (message.getMessageId() <= 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageObserver observer : observers) {
                    observer.onMessage(message);
                }
            }
        });
    }

    void dispatchDeleted(final int[] messageIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageObserver observer : observers) {
                    observer.onDeleted(messageIds);
                }
            }
        });
    }

    void dispatchCleared(final Conversation.ConversationType type, final String targetId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageObserver observer : observers) {
                    observer.onCleared(type, targetId);
                }
            }
        });
    }

    void dispatchConversationChanged(final Conversation.ConversationType type, final String targetId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageObserver observer : observers) {
                    observer.onConversationChanged(type, targetId);
                }
            }
        });
    }

    void dispatchReadReceipt(final Conversation.ConversationType type, final String targetId, final String requestedUId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageObserver observer : observers) {
                    if (requestedUId == null) {
                        observer.onReadReceipt(type, targetId);
                    } else {
                        observer.onReadReceiptRequest(type, targetId, requestedUId);
                    }
                }
            }
        });
    }
}
