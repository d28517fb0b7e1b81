/*
 * Deletes one message from the local database and, when the message has a server id, from the
 * server as well. deleteMessage sends the server request without waiting for it, and
 * handleResponse only runs doneCall, so the server result never reaches the callback. The local
 * delete runs on TaskExecutor and decides the callback: on success ConversationManager is notified
 * and the message is returned, and on failure ERROR_DB_INSERT_FAIL is reported. MessageListenerHub
 * is told about the deletion straight away, apart from both of those.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.DeleteMessageRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

/**
 * 消息删除handler
 */
final class DeleteMessageHandler extends RequestTask<Message> {

    DeleteMessageHandler(ResultCallback<Message> callback) {
        super(IMCMD.DELETE_MESSAGE.getValue(), callback);
    }

    DeleteMessageHandler() {
        super(IMCMD.DELETE_MESSAGE.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        doneCall.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    public void deleteMessage(Message message) {
        deleteMessage(message, false);
    }

    public void deleteMessage(final Message message, boolean isLocal) {
        ImLogger.debug("DeleteMsgHandler delete, isLocal:" + isLocal);
        final String uuid = message.getUuid();
        final String conversationId = message.getConversationId();
        // A message with an empty uuid or conversation id is ignored, and no callback fires at
        // all.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(conversationId)) {
            return;
        }

        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        // The server request needs a known conversation, a msgId above zero and isLocal false. A
        // message whose msgId is 0 is therefore deleted only locally, even when isLocal is false.
        if (conversation != null && message.getMsgId() > 0 && !isLocal) {
            sendDeleteMessageRequest(conversation.getInboxType(), conversationId, message.getConversationShortId(), message.getConversationType(), message.getMsgId());
        }

        // 删除UnreadDao中的信息
        TaskExecutor.execute(new AsyncTask<Conversation>() {
                                 @Override
                                 public Conversation run() {
                                     Conversation con = ConversationManager.getInstance().getConversation(conversationId);
                                     boolean res = MessageDao.deleteMsg(uuid);
                                     if (res && con != null) {
                                         // The conversation is re-read only when the deleted
                                         // message was its last message or a mention; otherwise
                                         // the cached one is reported. Null (-3001) means the
                                         // local delete failed or the conversation is unknown.
                                         if ((con.getLastMessage() != null && uuid.equals(con.getLastMessage().getUuid())) || message.isMention()) {
                                             return ConversationDao.queryConversation(conversationId);
                                         }
                                         return con;
                                     }

                                     return null;
                                 }
                             },
                new TaskCallback<Conversation>() {
                    @Override
                    public void onResult(Conversation conversation) {
                        if (conversation != null) {
                            ConversationManager.getInstance().notifyChanged(conversation, ConversationManager.REASON_MESSAGE_DELETED);
                            callbackSuccess(message);
                        } else {
                            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                        }
                    }
                });

        // 通知界面更新
        MessageListenerHub.getInstance().notifyDeleted(message);
    }

    private void sendDeleteMessageRequest(int inboxType, String conversationId, long conversationShortId,
                                          int conversationType, long messageId) {
        DeleteMessageRequestBody requestBody = new DeleteMessageRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversationShortId)
                .conversation_type(conversationType)
                .message_id(messageId)
                .build();
        RequestBody.Builder builder = new RequestBody.Builder()
                .delete_message_body(requestBody);

        // No per-call callback and no extra arguments are passed, and handleResponse ignores the
        // outcome of this request.
        sendRequest(inboxType, builder.build(), null);
    }


}
