/*
 * Dissolves a conversation on the server and then updates local state. dissolveConversation looks
 * the conversation up, removes it from the wait cache and sends the request with the conversation
 * id and the deleteLocal flag as extra arguments. handleResponse reads both back from the response
 * args. On success, TaskExecutor deletes the database row or marks it dissolved, and the callback
 * updates ConversationManager, reports the id and records a monitor event carrying the database
 * result.
 */
package app.optional.im;

import com.bytedance.im.core.proto.DissolveConversationRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

/**
 * 解散会话handler
 */
final class DissolveConversationHandler extends RequestTask<String> {

    DissolveConversationHandler(ResultCallback<String> callback) {
        super(IMCMD.DISSOLVE_CONVERSATION.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable doneCall) {
        final String conversationId = (String) response.getArgs()[0];
        final boolean deleteLocal = (Boolean) response.getArgs()[1];
        // checkResponse always returns true here, so the transport result alone picks the branch.
        boolean success = response.isSuccess() && checkResponse(response);

        if (success) {
            TaskExecutor.execute(new AsyncTask<Boolean>() {

                                     @Override
                                     public Boolean run() {
                                         // When deleteLocal is true the row is removed. When it is
                                         // false the row is kept and only marked dissolved.
                                         if (deleteLocal) {
                                             return ConversationDao.deleteConversation(conversationId);
                                         } else {
                                             return ConversationDao.markDissolved(conversationId);
                                         }
                                     }
                                 },
                    new TaskCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (result) {
                                Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                                if (conversation != null) {
                                    // The in-memory copy is marked dissolved in both cases. It is
                                    // removed from the manager only when deleteLocal is set, and
                                    // listeners are still notified afterwards.
                                    conversation.setStatus(ImConstants.ConversationStatusType.DISSOLVED);
                                    if (deleteLocal) {
                                        ConversationManager.getInstance().removeConversation(conversation);
                                    }
                                    ConversationManager.getInstance().notifyDissolved(conversation);
                                }
                                callbackSuccess(conversationId);
                            } else {
                                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                            }
                            // The monitor success flag is the database result. A server success
                            // followed by a failed local update is therefore logged as a failure.
                            ImMonitor.create(response, result)
                                    .addParam("conversation_id", conversationId)
                                    .monitor();
                        }
                    });
        } else {
            callbackError(response);
            doneCall.run();
            ImMonitor.create(response, false)
                    .addParam("conversation_id", conversationId)
                    .monitor();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    void dissolveConversation(String conversationId, boolean deleteLocal) {
        final Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        // An unknown conversation fails with ERROR_CONVERSATION_NOT_EXIST before anything is sent,
        // because the request needs its inbox type, short id and conversation type.
        if (conversation == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }
        ConversationCache.removeWaitConversation(conversation.getInboxType(), conversationId);
        DissolveConversationRequestBody body =
                new DissolveConversationRequestBody.Builder()
                        .conversation_id(conversationId)
                        .conversation_short_id(conversation.getConversationShortId())
                        .conversation_type(conversation.getConversationType())
                        .build();
        RequestBody requestBody = new RequestBody.Builder()
                .dissolve_conversation_body(body)
                .build();
        sendRequest(conversation.getInboxType(), requestBody, null, conversationId, deleteLocal);
    }
}
