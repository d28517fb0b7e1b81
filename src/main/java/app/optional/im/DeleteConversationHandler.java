/*
 * Deletes a conversation either on the device only, or on the server first and then on the device.
 * deleteConversation looks the conversation up in ConversationManager and rejects unknown or
 * temporary ones. The remote path sends a delete request with the conversation id as an extra
 * argument, and handleResponse reads it back and calls deleteLocalConversation once the server
 * status is OK. deleteLocalConversation removes the database row on TaskExecutor and drops the
 * in-memory copy only after that succeeds.
 */
package app.optional.im;

import com.bytedance.im.core.proto.DeleteConversationRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

/**
 * 会话删除handler
 */
final class DeleteConversationHandler extends RequestTask<String> {

    DeleteConversationHandler(ResultCallback<String> callback) {
        super(IMCMD.MARK_CONVERSATION_DELETE.getValue(), callback);
    }

    DeleteConversationHandler() {
        super(IMCMD.MARK_CONVERSATION_DELETE.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // A missing response or any status other than OK is reported as ERROR_OTHER rather than as
        // the server's own code. The lookup is repeated because the conversation may have been
        // removed, or become temporary, while the request was pending.
        if (response.getResponse() != null
                && response.getResponse().status_code == ImConstants.ResultCode.OK) {
            String conversationId = (String) response.getArgs()[0];
            Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
            if (conversation == null || conversation.isTemp()) {
                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            } else {
                deleteLocalConversation(conversation);
            }
        } else {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_OTHER));
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    public void deleteConversation(String conversationId) {
        deleteConversation(conversationId, false);
    }

    public void deleteConversation(String conversationId, boolean isLocal) {
        ImLogger.debug("DeleteConversationHandler delete, conversationId:" + conversationId + ", isLocal:" + isLocal);
        final Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null || conversation.isTemp()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }

        // The local path never contacts the server, so the server copy of the conversation stays
        // in place.
        if (!isLocal) {
            sendDeleteConversationRequest(conversation.getInboxType(),
                    conversationId, conversation.getConversationShortId(),
                    conversation.getConversationType(), conversation.getLastMessageIndex());
        } else {
            deleteLocalConversation(conversation);
        }
    }

    void deleteLocalConversation(final Conversation conversation) {
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                return ConversationDao.deleteConversation(conversation.getConversationId());
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // The ConversationManager copy is removed only after the database delete returns
                // true. On false, the copy stays in memory and ERROR_DB_INSERT_FAIL is reported.
                if (result) {
                    ConversationManager.getInstance().removeConversation(conversation);
                    callbackSuccess(conversation.getConversationId());
                } else {
                    callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                }
            }
        });

    }

    void sendDeleteConversationRequest(int inboxListType, String conversationId,
                                       long conversationShortId, int conversationType, long lastMessageIndex) {
        // The conversation leaves the wait cache before the request is sent, so it is gone from
        // that cache even if the server call fails.
        ConversationCache.removeWaitConversation(inboxListType, conversationId);
        DeleteConversationRequestBody deleteConversationRequestBody =
                new DeleteConversationRequestBody.Builder()
                        .conversation_id(conversationId)
                        .conversation_short_id(conversationShortId)
                        .conversation_type(conversationType)
                        .last_message_index(lastMessageIndex)
                        .build();
        RequestBody requestBody = new RequestBody.Builder()
                .delete_conversation_body(deleteConversationRequestBody)
                .build();

        sendRequest(inboxListType, requestBody, null, conversationId);
    }

}
