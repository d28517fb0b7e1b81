/*
 * Callback contract for message events of the entered conversation. Send and add results carry an
 * int code beside the message. A query also reports its direction, and a clear passes only the
 * conversation id and whether just the unread state was cleared.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.List;

/**
 * Full message events of the entered conversation, with the converted models.
 */
public interface IIMMessageObserver {
    void onSendMessage(int code, IMMessage message);

    void onAddMessage(int code, IMMessage message);

    void onGetMessage(List<IMMessage> messages);

    void onDelMessage(IMMessage message);

    void onQueryMessage(List<IMMessage> messages, int direction);

    void onLoadMore(List<IMMessage> messages);

    void onUpdateMessage(List<IMMessage> messages);

    void onRecallMessage(IMMessage message);

    void onClearMessage(String conversationId, boolean isClearUnreadOnly);
}
