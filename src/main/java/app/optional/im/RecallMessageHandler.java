/*
 * recallMessage checks the message with MessageValidator. A valid message goes to the server with
 * its conversation's ids and its server message id, and the Message travels as a request argument
 * that handleResponse reads back as args[0]. A message that fails validation skips the server and
 * goes straight to the local recall. handleRecall runs on TaskExecutor: it writes recall flags
 * into the message's ext, may notify a conversation change, and stores the recall through
 * MessageDao.recallInDb. Its callback then reports success and informs MessageListenerHub
 * listeners, or reports a DB error.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RecallMessageRequestBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.List;
import java.util.Map;

/**
 * Recalls a message on the server and marks it as recalled locally.
 */
final class RecallMessageHandler extends RequestTask<Message> {
    RecallMessageHandler() {
        super(IMCMD.RECALL_MESSAGE.getValue());
    }

    RecallMessageHandler(ResultCallback<Message> resultCallback) {
        super(IMCMD.RECALL_MESSAGE.getValue(), resultCallback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // Element 0 is the Message passed as the extra argument to send in recallMessage.
        Message msg = (Message) response.getArgs()[0];
        if (response.isSuccess() && checkResponse(response)) {
            handleRecall(msg);
        } else {
            callbackError(response);
        }
        // Runs once handleRecall has only queued its background task, before the database write
        // finishes.
        doneCall.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    public void recallMessage(Message msg) {
        if (MessageValidator.isValid(msg)) {
            Conversation conversation = ConversationManager.getInstance().getConversation(msg.getConversationId());
            if (conversation == null) {
                // Unlike the other error paths here, this error is wrapped through
                // ImError.fromResponse.
                callbackError(ImError.fromResponse(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST)));
                return;
            }
            RecallMessageRequestBody body = new RecallMessageRequestBody.Builder()
                    .conversation_id(msg.getConversationId())
                    .conversation_short_id(conversation.getConversationShortId())
                    .conversation_type(conversation.getConversationType())
                    .server_message_id(msg.getMsgId())
                    .build();
            RequestBody req = new RequestBody.Builder().recall_message_body(body)
                    .build();
            send(conversation.getInboxType(), req, null, msg);
        } else {
            // A message that fails validation is marked recalled locally without any server
            // request.
            handleRecall(msg);
        }
    }

    private void handleRecall(Message msg) {
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                Conversation conversation;
                Map<String, String> ext = msg.getExt();
                // The recall flag is stored as the string "true" under the "s:is_recalled" ext
                // key.
                ext.put("s:is_recalled", String.valueOf(true));
                conversation = ConversationManager.getInstance().getConversation(msg.getConversationId());
                if(conversation != null && conversation.getMember() != null) {
                    // The recall role is the current member role, and it is written only when the
                    // conversation and its member are both known.
                    ext.put("s:recall_role",String.valueOf(conversation.getMember().getRole()));
                }
                msg.putExt(ext);
                List<Long> ids = msg.getMentionIds();
                // The change notification (code 2) fires only for a message that has mention ids
                // and whose uuid MentionChecker reports as a mention message; the conversation
                // passed is read fresh from ConversationDao.
                if(ids != null && !ids.isEmpty() && MentionChecker.isMentionMessage(msg.getUuid())) {
                    ConversationManager.getInstance().notifyChanged(ConversationDao.getConversation(msg.getConversationId()),2);
                }
                return MessageDao.recallInDb(msg);
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    callbackSuccess(msg);
                    // Listeners are told about the recall only after the success callback, and
                    // only when the database write returned true.
                    MessageListenerHub.getInstance().onRecallMessage(msg);
                } else {
                    callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                }
            }
        });

    }
}
