/*
 * Listeners receive only ids and a change type and read the message data themselves.
 * onMessageUpdate names one message within one conversation.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

/**
 * Change notices of the entered conversation's message list, by uuid only. The four-argument form
 * carries the uuid lists before and after the change.
 */
public interface IIMSimpleMessageObserver {
    void onMessageListChange(String conversationId, int changeType);

    void onMessageListChange(String conversationId, int changeType, List<String> oldMsgIds, List<String> newMsgIds);

    void onMessageUpdate(String conversationId, String msgId);
}
