package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Message events of one conversation (MessageModel) or of all of them (MessageListenerHub).
 * Lists handed over may be reversed in place by the receiver.
 */
public interface MessageObserver {
    void onSendMessage(int code, Message2 message);

    void onAddMessage(int code, Message2 message);

    void onGetMessage(List<Message2> messageList, int source);

    void onDelMessage(Message2 message);

    /**
     * type is the direction: 1 older, 2 newer (and the first page).
     */
    void onQueryMessage(List<Message2> messageList, int type);

    void onLoadMore(List<Message2> messageList);

    void onUpdateMessage(List<Message2> messageList);

    void onMessageExtraUpdate(Message2 message, Map<String, List<MessageExtra>> updateExtraMap, Map<String, List<MessageExtra>> deleteExtraMap);

    void onRecallMessage(Message2 message);

    void onClearMessage(String channelId, boolean isClearUnreadOnly);

    void onMessageEvent(int type, MessageStatusEvent event);
}
