/*
 * Relays message events from a MessageObserver source to at most one downstream observer, chosen
 * by the constructor. An IIMMessageObserver receives each event with messages converted through
 * IMModelConverter, while an IIMSimpleMessageObserver receives list-change and update callbacks
 * instead. Most events end in notifyMessageListChange, which rebuilds the conversation's uuid list
 * in MessageModelRegistry and compares it with a copy taken just before, so list-change callbacks
 * fire only on a real change. Query and load-more lists are first reversed in place when
 * ImManager.sReverseMessageOrder is set.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MessageEventForwarder implements MessageObserver {
    /**
     * Each constructor sets only one of these two fields and the other stays null, so every
     * callback checks before using either.
     */
    private IIMMessageObserver observer;
    private IIMSimpleMessageObserver mSimpleObserver;

    public MessageEventForwarder(IIMMessageObserver observer) {
        this.observer = observer;
    }

    public MessageEventForwarder(IIMSimpleMessageObserver observer) {
        this.mSimpleObserver = observer;
    }

    @Override
    public void onSendMessage(int code, Message message) {
        ImLogger.info("im-g, onSendMessage");
        if (observer != null) {
            observer.onSendMessage(code, IMModelConverter.convertMessage(message));
        }
        // The type code passed here is 2, as in onAddMessage and onGetMessage; deletes, recalls
        // and clears pass 0, load-more passes 1 and queries pass their own direction.
        notifyMessageListChange(getConversationId(message), 2);
    }

    /**
     * Does nothing without a simple observer. getIMMessages clears and refills the registry's uuid
     * list in place, so the before snapshot must be a copy; comparing the live list with itself
     * would always be equal and no callback would ever fire.
     */
    private void notifyMessageListChange(String conversationId, int type) {
        if (mSimpleObserver != null) {
            List<String> messagesBeforeRefresh = new ArrayList<>();
            // Null when the id is empty or has no model; then getIMMessages also returns early,
            // both snapshots stay empty, and the method returns without a callback.
            if (MessageModelRegistry.getMessageUuids(conversationId) != null) {
                messagesBeforeRefresh.addAll(MessageModelRegistry.getMessageUuids(conversationId));
            }
            // Called only for its side effect of rebuilding the uuid list from the model's loaded
            // messages; the converted list it returns is dropped.
            MessageModelRegistry.getIMMessages(conversationId);

            List<String> messagesAfterRefresh = new ArrayList<>();
            if (MessageModelRegistry.getMessageUuids(conversationId) != null) {
                messagesAfterRefresh.addAll(MessageModelRegistry.getMessageUuids(conversationId));
            }

            // 如果消息改变了，再触发消息列表改变回调，避免重复回调
            if (messagesBeforeRefresh.equals(messagesAfterRefresh)) {
                // List equals compares order as well as content: before [a, b] and after [a, b, c]
                // fires the callbacks, and so does before [a, b] and after [b, a].
                return;
            }

            // 消息列表改变
            mSimpleObserver.onMessageListChange(conversationId, type);
            // The detailed overload follows the short one and receives both snapshots.
            mSimpleObserver.onMessageListChange(conversationId, type, messagesBeforeRefresh, messagesAfterRefresh);
        }
    }

    @Override
    public void onAddMessage(int code, Message message) {
        ImLogger.info("im-g, onAddMessage");
        if (observer != null) {
            observer.onAddMessage(code, IMModelConverter.convertMessage(message));
        }
        notifyMessageListChange(getConversationId(message), 2);
    }

    @Override
    public void onGetMessage(List<Message> messageList, int source) {
        ImLogger.info("im-g, onGetMessage, list:" + (messageList == null ? null : messageList.size())
                + ", msgSource:" + source);
        if (observer != null) {
            observer.onGetMessage(IMModelConverter.convertMessageList(messageList));
        }
        notifyMessageListChange(getConversationId(messageList), 2);
    }

    @Override
    public void onDelMessage(Message message) {
        ImLogger.info("im-g, onDelMessage");
        if (observer != null) {
            observer.onDelMessage(IMModelConverter.convertMessage(message));
        }
        notifyMessageListChange(getConversationId(message), 0);
    }

    @Override
    public void onQueryMessage(List<Message> messageList, int type) {
        ImLogger.info("im-g, onQueryMessage, list:" + (messageList == null ? null : messageList.size()) + ", direction:" + type);
        // Reverses the caller's own list before conversion, so the observer, the conversation
        // lookup and the caller all see the new order; a null list skips this and yields a null
        // conversation id.
        if (messageList != null && ImManager.sReverseMessageOrder) {
            Collections.reverse(messageList);
        }
        if (observer != null) {
            observer.onQueryMessage(IMModelConverter.convertMessageList(messageList), type);
        }
        notifyMessageListChange(getConversationId(messageList), type);
    }

    @Override
    public void onLoadMore(List<Message> messageList) {
        ImLogger.info("im-g, onLoadMore, list:" + (messageList == null ? null : messageList.size()));
        if (messageList != null && ImManager.sReverseMessageOrder) {
            Collections.reverse(messageList);
        }
        if (observer != null) {
            observer.onLoadMore(IMModelConverter.convertMessageList(messageList));
        }
        notifyMessageListChange(getConversationId(messageList), 1);
    }

    @Override
    public void onUpdateMessage(List<Message> messageList) {
        ImLogger.info("im-g, onUpdateMessage, list:" + (messageList == null ? null : messageList.size()));
        if (observer != null) {
            observer.onUpdateMessage(IMModelConverter.convertMessageList(messageList));
        }

        if (mSimpleObserver != null) {
            // Only the first message is reported, and a null or empty list still notifies with
            // null conversation and uuid. This event skips notifyMessageListChange, so the
            // registry's uuid list is not rebuilt here.
            Message updateMsg = messageList == null || messageList.isEmpty() ? null : messageList.get(0);

            if (updateMsg == null) {
                mSimpleObserver.onMessageUpdate(null, null);
            } else {
                mSimpleObserver.onMessageUpdate(updateMsg.getConversationId(), updateMsg.getUuid());
            }
        }
    }

    @Override
    public void onMessageExtraUpdate(Message message, Map<String, List<MessageExtra>> updateExtraMap, Map<String, List<MessageExtra>> deleteExtraMap) {

    }

    @Override
    public void onRecallMessage(Message message) {
        ImLogger.info("im-g, onRecallMessage");
        if (observer != null) {
            observer.onRecallMessage(IMModelConverter.convertMessage(message));
        }
        notifyMessageListChange(getConversationId(message), 0);
    }

    @Override
    public void onClearMessage(String conversationId, boolean isClearUnreadOnly) {
        ImLogger.info("im-g, onClearMessage, conversationId:" + conversationId);
        if (observer != null) {
            observer.onClearMessage(conversationId, isClearUnreadOnly);
        }
        notifyMessageListChange(conversationId, 0);
    }

    @Override
    public void onMessageEvent(int type, MessageStatusEvent event) {
        // ignore
    }

    private static String getConversationId(Message message) {
        return message == null ? null : message.getConversationId();
    }

    /**
     * Takes the conversation from the first element only; null or empty lists give null.
     */
    private static String getConversationId(List<Message> messages) {
        return messages == null || messages.isEmpty() ? null : getConversationId(messages.get(0));
    }

}
