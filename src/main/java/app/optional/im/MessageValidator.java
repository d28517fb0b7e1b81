/*
 * Stateless static check. A null message, an empty conversation id or uuid, or a server id of zero
 * or below makes isValid return false.
 */
package app.optional.im;

import android.text.TextUtils;

/**
 * Checks on messages before they go to the server.
 */
public class MessageValidator {
    private MessageValidator() {
    }

    /**
     * True for a message the server has: it names its conversation and uuid and has a server id.
     */
    public static boolean isValid(Message message) {
        return message != null && !TextUtils.isEmpty(message.getConversationId())
                && !TextUtils.isEmpty(message.getUuid()) && message.getMsgId() > 0;
    }
}
