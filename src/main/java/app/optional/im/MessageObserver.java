/*
 * Callback contract for message events: sends, additions, received and queried pages, deletions,
 * updates, extra changes, recalls, clears and status events, each taking the message or list
 * involved. Because a receiver may reverse a list in place, a receiver that keeps a list beyond
 * the call should copy it.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Message events of one conversation (MessageModel) or of all of them (MessageListenerHub).
 * Lists handed over may be reversed in place by the receiver.
 */
public interface MessageObserver {
    void onSendMessage(int code, Message message);

    void onAddMessage(int code, Message message);

    /**
     * MessageSaver passes a one-element list here, together with its caller's source value.
     */
    void onGetMessage(List<Message> messageList, int source);

    void onDelMessage(Message message);

    /**
     * type is the direction: 1 older, 2 newer (and the first page).
     */
    void onQueryMessage(List<Message> messageList, int type);

    void onLoadMore(List<Message> messageList);

    void onUpdateMessage(List<Message> messageList);

    void onMessageExtraUpdate(Message message, Map<String, List<MessageExtra>> updateExtraMap, Map<String, List<MessageExtra>> deleteExtraMap);

    void onRecallMessage(Message message);

    void onClearMessage(String conversationId, boolean isClearUnreadOnly);

    void onMessageEvent(int type, MessageStatusEvent event);
}
