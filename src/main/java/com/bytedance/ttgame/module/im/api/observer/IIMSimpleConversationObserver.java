/*
 * Listeners receive ids rather than models and read the details themselves. The list change comes
 * either bare or with the id lists from before and after.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

/**
 * Change notices of a conversation data source, by conversation id only.
 */
public interface IIMSimpleConversationObserver {
    void onConversationListChange();

    void onConversationListChange(List<String> oldList, List<String> newList);

    void onConversationUpdate(String conversationId);

    void onMemberUpdate(String conversationId);
}
