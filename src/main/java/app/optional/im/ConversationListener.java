/*
 * Callback contract for conversation-level events and for member-list loads and edits, some keyed
 * by conversation id and some not. getUnreadCount is the only member that returns a value instead
 * of receiving an event.
 */
package app.optional.im;

import java.util.List;

public interface ConversationListener {
    void onConversationUpdated(Conversation conversation);

    void onConversationChanged(Conversation conversation, int flag);

    void onCreateConversation(Conversation conversation);

    void onConversationRemoved(Conversation conversation);

    void onConversationDissolved(Conversation conversation);

    void onMembersChanged(String conversationId, List<ConversationMember> members);

    void onMembersLoaded(List<ConversationMember> members);

    void onAddMembers(List<ConversationMember> members);

    void onMembersRemoved(List<ConversationMember> members);

    int getUnreadCount();

    void onMembersUpdated(String conversationId, int flag, List<Long> ids);

    void onStatusChanged(String conversationId, int status);
}
