/*
 * Fans each conversation event out to every registered ConversationListener, one after another on
 * the calling thread. The copy-on-write set means each loop walks the listeners as they were when
 * it began, so a listener added or removed during a call takes effect from the next event. No call
 * is guarded, so an exception from one listener stops the loop and the listeners after it miss
 * that event.
 */
package app.optional.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands conversation events to the registered listeners (conversation models). ConversationManager
 * calls the ConversationListener methods of the same name on this object for every event; each
 * call goes to every registered listener, on the caller's thread. Registering twice keeps one
 * entry, and listeners may register or unregister during a call.
 */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    /**
     * Duplicates are found by equals, so a listener registered twice is called once per event and
     * one unregister removes it.
     */
    private final CopyOnWriteArraySet<ConversationListener> listeners = new CopyOnWriteArraySet<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(ConversationListener listener) {
        // Null is ignored, so the loops never call through a null entry.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregister(ConversationListener listener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(listener);
    }

    public void onConversationChanged(Conversation conversation, int flag) {
        for (ConversationListener listener : listeners) {
            listener.onConversationChanged(conversation, flag);
        }
    }

    public void onCreateConversation(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onCreateConversation(conversation);
        }
    }

    public void onConversationRemoved(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onConversationRemoved(conversation);
        }
    }

    public void onConversationDissolved(Conversation conversation) {
        for (ConversationListener listener : listeners) {
            listener.onConversationDissolved(conversation);
        }
    }

    /**
     * Unlike the other events, this one names the conversation by id only.
     */
    public void onMembersChanged(String conversationId, List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersChanged(conversationId, members);
        }
    }

    public void onMembersLoaded(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersLoaded(members);
        }
    }

    public void onAddMembers(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onAddMembers(members);
        }
    }

    public void onMembersRemoved(List<ConversationMember> members) {
        for (ConversationListener listener : listeners) {
            listener.onMembersRemoved(members);
        }
    }
}
