/*
 * clear reads the cached conversation, sends its last message index as the clear bound, and passes
 * the id and the bound as request arguments. handleResponse reads them back and does the local
 * deletion and row update on a TaskExecutor worker, then reports through the TaskCallback. Every
 * path ends by running done, after the caller's callback.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ClearConversationMessageRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

/**
 * Clears a conversation's messages for the current user, up to its last message index. Once the
 * server agrees, the stored messages and mention records are deleted, the row is reset to read
 * with a min index past the cleared messages, and listeners are told. The result is true.
 */
final class ClearConversationRequest extends RequestTask<Boolean> {

    ClearConversationRequest(ResultCallback<Boolean> callback) {
        super(IMCMD.CLEAR_CONVERSATION_MESSAGE.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        if (response.isSuccess()) {
            // args[0] and args[1] are the id and the bound that clear passed to sendRequest, in
            // that order.
            final String conversationId = (String) response.getArgs()[0];
            final long clearIndex = (Long) response.getArgs()[1];
            TaskExecutor.execute(new AsyncTask<Conversation>() {
                @Override
                public Conversation run() {
                    // Messages and mention records are deleted first, so the row read back
                    // afterwards sees the emptied stores.
                    MessageDao.deleteByConversation(conversationId);
                    MentionChecker.deleteAll(conversationId);
                    Conversation conversation = ConversationDao.getConversation(conversationId);
                    if (conversation == null) {
                        return null;
                    }
                    conversation.setUnreadCount(0);
                    // The read index never moves backward: with read index 12 and clear index 10
                    // it stays 12, and min index becomes 11.
                    conversation.setReadIndex(Math.max(conversation.getReadIndex(), clearIndex));
                    conversation.setMinIndex(clearIndex + 1);
                    // A missing row and a failed update both end as ERROR_DB_INSERT_FAIL in
                    // onResult.
                    if (!ConversationDao.updateConversation(conversation)) {
                        return null;
                    }
                    // Read again so the last message and mentions reflect the cleared stores.
                    return ConversationDao.getConversation(conversationId);
                }
            }, new TaskCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        // Listeners hear of the change only after the stored row has been
                        // rewritten.
                        ConversationManager.getInstance().notifyChanged(conversation, ConversationManager.REASON_MESSAGE_DELETED);
                        MessageListenerHub.getInstance().onClearMessage(conversationId, false);
                        callbackSuccess(true);
                    } else {
                        callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                    }
                    // done waits for the background work, so it runs only once the outcome has
                    // been reported.
                    done.run();
                }
            });
        } else {
            callbackError(response);
            done.run();
        }
    }

    /**
     * An unknown conversation fails with -1017 before anything is sent.
     */
    void clear(String conversationId) {
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }
        // Captured now and carried in the args, so the local reset uses the same bound the server
        // was given.
        long clearIndex = conversation.getLastMessageIndex();
        ClearConversationMessageRequestBody body = new ClearConversationMessageRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .clear_index(clearIndex)
                .build();
        RequestBody requestBody = new RequestBody.Builder().clear_conversation_message_body(body).build();
        sendRequest(conversation.getInboxType(), requestBody, null, conversationId, clearIndex);
    }
}
