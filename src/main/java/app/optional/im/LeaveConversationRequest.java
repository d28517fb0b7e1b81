/*
 * Sends the leave command for a known conversation and, once it succeeds, clears the
 * conversation's stored data on a worker task before reporting. leave checks the conversation,
 * drops it from the waiting cache and sends the body with the conversation id as its only arg.
 * handleResponse reads that arg back. On both paths done runs last, after the caller's callback.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.LeaveConversationRequestBody;
import com.bytedance.im.core.proto.RequestBody;

/**
 * The current user leaves a conversation. Once the server agrees, the conversation is deleted
 * locally (row, members, messages) and reported as left; the result is the conversation id.
 */
final class LeaveConversationRequest extends RequestTask<String> {

    LeaveConversationRequest(ResultCallback<String> callback) {
        super(IMCMD.LEAVE_CONVERSATION.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        if (response.isSuccess()) {
            // The id comes from the args that leave passed to sendRequest, so it is the
            // conversation the user asked to leave.
            final String conversationId = (String) response.getArgs()[0];
            TaskExecutor.execute(new AsyncTask<Conversation>() {
                @Override
                public Conversation run() {
                    // Fetched before the stored rows are deleted, so the object can still be
                    // marked and reported afterwards. When the manager has none, it is null and
                    // only the callback runs.
                    Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                    ConversationDao.deleteConversation(conversationId);
                    return conversation;
                }
            }, new TaskCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        conversation.setIsMember(false);
                        ConversationManager.getInstance().notifyLeft(conversation);
                    }
                    // Success is reported with the id even when no conversation object was found.
                    callbackSuccess(conversationId, response);
                    done.run();
                }
            });
        } else {
            callbackError(response);
            done.run();
        }
    }

    /**
     * An unknown conversation fails with -1017 before anything is sent. Returns the request id, or
     * -1.
     */
    long leave(String conversationId, RequestCallback callback) {
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            fail(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST, callback);
            return -1;
        }
        // Done before sending and not undone if the request fails.
        ConversationCache.removeWaitConversation(conversation.getInboxType(), conversationId);
        LeaveConversationRequestBody body = new LeaveConversationRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .build();
        RequestBody requestBody = new RequestBody.Builder().leave_conversation_body(body).build();
        return sendRequest(conversation.getInboxType(), requestBody, callback, conversationId);
    }
}
