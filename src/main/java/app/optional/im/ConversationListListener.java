/*
 * Declares the callbacks a conversation list screen receives: status and loading flags, the full
 * list or appended entries, removed conversation ids, and received or changed messages.
 */
package app.optional.im;

import java.util.List;

/**
 * Callbacks for a conversation list. onConversationsLoaded delivers the whole list;
 * onAppendConversation adds further entries.
 */
public interface ConversationListListener {

    void onStatusChanged(int status);

    void onConversationsLoaded(List<Conversation> conversations);

    void onAppendConversation(List<Conversation> conversations);

    void onConversationRemoved(String conversationId);

    void onMessageChanged(Conversation conversation, Message message);

    void onMessageReceived(Message message);

    void onLoadingChanged(boolean loading);

}
