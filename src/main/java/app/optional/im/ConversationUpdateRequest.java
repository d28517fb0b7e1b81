/*
 * Shared reply handling for requests that change one part of a conversation. A subclass checks the
 * cache with cachedOrFail, then calls sendRequest with the conversation id as its first argument.
 * When the reply passes isSuccess and the subclass's checkResponse, the conversation is reloaded
 * from ConversationDao on TaskExecutor, patched by apply and written back. Only then are listeners
 * notified and the caller told of success. Every failure reaches the caller as an error, and done
 * runs after the callbacks on every path.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ResponseBody;

/**
 * Base of the requests that change one part of a cached conversation: its core info or the
 * current user's settings. Only the fields set on the request builder are sent; the server keeps
 * the others. On success the part the server returns is stored and the updated conversation
 * reported.
 */
abstract class ConversationUpdateRequest extends RequestTask<Conversation> {

    ConversationUpdateRequest(int cmd, ResultCallback<Conversation> callback) {
        super(cmd, callback);
    }

    /**
     * Puts the part that the reply body (checked by checkResponse) returns on the conversation.
     */
    protected abstract void apply(Conversation conversation, String conversationId, ResponseBody body);

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            // args[0] must be the conversation id the subclass passed to sendRequest; any other
            // first argument would fail this cast.
            final String conversationId = (String) response.getArgs()[0];
            final ResponseBody body = response.getResponse().body;
            TaskExecutor.execute(new AsyncTask<Conversation>() {
                @Override
                public Conversation run() {
                    // The conversation is reloaded from the database rather than the cache, so the
                    // patch lands on the stored row; a conversation deleted meanwhile gives null
                    // and ends as a database failure.
                    Conversation conversation = ConversationDao.getConversation(conversationId);
                    if (conversation == null) {
                        return null;
                    }
                    apply(conversation, conversationId, body);
                    // A failed write also gives null, so the caller never receives a conversation
                    // whose change was not saved.
                    return ConversationDao.updateConversation(conversation) ? conversation : null;
                }
            }, new TaskCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        // Listeners hear of the change before the caller's success callback runs.
                        ConversationManager.getInstance().notifyChanged(conversation, ConversationManager.REASON_SERVER_INFO);
                        callbackSuccess(conversation, response);
                    } else {
                        fail(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL, response.getCallback());
                    }
                    done.run();
                }
            });
        } else {
            // A transport failure, a server error status or a reply rejected by checkResponse all
            // end here, without touching the database.
            callbackError(response);
            done.run();
        }
    }

    /**
     * The cached conversation to update; null, after failing with -1017, when it is not cached.
     */
    protected Conversation cachedOrFail(String conversationId, RequestCallback callback) {
        // Only the ConversationManager cache is consulted. When this returns null, fail has
        // already reported the error and the caller must return without sending.
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            fail(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST, callback);
        }
        return conversation;
    }
}
