/*
 * Pairs a conversation id with a content string for a user action message and can check that both
 * are present before the message is used.
 */
package app.optional.im;

import android.text.TextUtils;

/**
 * The body of a user action message. Gson writes the whole object, conversationId included, as
 * the message content.
 */
public class MessageContent {
    private String conversationId;
    private String content;

    public MessageContent(String conversationId, String content) {
        this.conversationId = conversationId;
        this.content = content;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Valid when it names a conversation and carries content.
     */
    public boolean isValid() {
        // An empty content string still passes. Only a null content, or a null or empty id, fails.
        return !TextUtils.isEmpty(conversationId) && content != null;
    }
}
