/*
 * Single-method callback that hands back both the operation result and the affected conversation;
 * check status before using the conversation.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;

/**
 * Outcome of a conversation operation. status 0 is success; the conversation may be null.
 */
public interface ConversationOpListener {
    void onResult(ConversationOpResult opResult, IMConversation conversation);
}
