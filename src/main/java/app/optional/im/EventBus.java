package app.optional.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands conversation events to the registered listeners (conversation models). ConversationManager
 * calls the ConversationListener methods of this object for every event; each call goes to every
 * registered listener, on the caller's thread. Registering twice keeps one entry, and listeners may
 * register or unregister during a call.
 */
public final class EventBus implements ConversationListener {
    private static final EventBus INSTANCE = new EventBus();

    private final CopyOnWriteArraySet<ConversationListener> listeners = new CopyOnWriteArraySet<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(ConversationListener listener) {
        if (listener != null && listener != this) {
            listeners.add(listener);
        }
    }

    public void unregister(ConversationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onConversationUpdated(conversation);
        }
    }

    @Override
    public void onConversationChanged(Conversation conversation, int flag) {
        for (ConversationListener listener : listeners) {
            listener.onConversationChanged(conversation, flag);
        }
    }

    @Override
    public void onCreateConversation(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onCreateConversation(conversation);
        }
    }

    @Override
    public void onConversationRemoved(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onConversationRemoved(conversation);
        }
    }

    @Override
    public void onConversationDissolved(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onConversationDissolved(conversation);
        }
    }

    @Override
    public void onMembersChanged(String conversationId, List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersChanged(conversationId, members);
        }
    }

    @Override
    public void onMembersLoaded(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersLoaded(members);
        }
    }

    @Override
    public void onAddMembers(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onAddMembers(members);
        }
    }

    @Override
    public void onMembersRemoved(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersRemoved(members);
        }
    }

    /**
     * A query, not an event: the bus itself has no unread count.
     */
    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public void onMembersUpdated(String conversationId, int flag, List<Long> ids) {
        for (ConversationListener listener : listeners) {
            listener.onMembersUpdated(conversationId, flag, ids);
        }
    }

    @Override
    public void onStatusChanged(String conversationId, int status) {
        for (ConversationListener listener : listeners) {
            listener.onStatusChanged(conversationId, status);
        }
    }
}
