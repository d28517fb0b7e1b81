/*
 * Sends one message and writes the outcome onto the same Message object the caller passed in.
 * sendMessage builds the request from the conversation (short id, type, ticket, inbox) and the
 * message (content, ext, type, uuid, mentions), and passes the message as the request argument.
 * handleResponse reads the message back, sets its status and local extensions, then calls either
 * callbackResult with the message or callbackError. A send succeeds only when the reply has a send
 * body whose status is SEND_SUCCEED or CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE. After the callbacks, a
 * monitor event records the outcome with the message's conversation, type and uuid.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.SendMessageRequestBody;
import com.bytedance.im.core.proto.SendMessageResponseBody;
import com.bytedance.im.core.proto.SendMessageStatus;

import java.util.List;

/**
 * Sends a message of a conversation and records the server's send result on the message: status
 * 2 with the server id, index and the send response extras as local extensions, or status 3 with
 * the error code and message. Storing and notifying is left to the caller (MessageModel).
 */
final class SendMessageRequest extends RequestTask<Message> {

    SendMessageRequest(ResultCallback<Message> callback) {
        super(IMCMD.SEND_MESSAGE.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        // isSuccess covers only transport success and the presence of a send body; the send status
        // is judged further down. The monitor event therefore records this value, not the send
        // status.
        final boolean isSuccess = response.isSuccess() && checkResponse(response);
        // Argument 0 is the message passed to sendRequest in sendMessage.
        final Message msg = (Message) response.getParams()[0];
        if (isSuccess) {
            SendMessageResponseBody body = response.getResponse().body.send_message_body;
            if (body.status != null) {
                // The server status is kept as an extension on both outcomes, before it is judged
                // below.
                msg.addLocalExt("s:send_response_extra_code", String.valueOf(body.status));
            }
            // Each extra field is cleared when absent, so no value from an earlier attempt stays.
            if (body.extra_info != null) {
                msg.addLocalExt("s:send_response_extra_msg", body.extra_info);
            } else {
                msg.clearLocalExt("s:send_response_extra_msg");
            }
            if (body.check_code != null) {
                msg.addLocalExt("s:send_response_check_code", String.valueOf(body.check_code));
            } else {
                msg.clearLocalExt("s:send_response_check_code");
            }
            if (body.check_message != null) {
                msg.addLocalExt("s:send_response_check_msg", body.check_message);
            } else {
                msg.clearLocalExt("s:send_response_check_msg");
            }
            // A body with a null status, or with any status other than the two accepted ones, is a
            // failed send even though the transport succeeded. The error code and message recorded
            // then come from the response.
            if (body.status == null || (body.status != SendMessageStatus.SEND_SUCCEED.getValue()
                    && body.status != SendMessageStatus.CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE.getValue())) {
                msg.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                msg.addLocalExt("s:err_code", response.getCode() + "");
                msg.addLocalExt("s:err_msg", response.getErrorMsg());
                callbackError(response);
            } else {
                msg.setMsgStatus(ImConstants.SendStatus.SEND_SUCCESS);
                // server_message_id from the reply is applied first; applyStored may replace it
                // with the stored message's id when that id is present and above 0.
                if (body.server_message_id != null) {
                    msg.setMsgId(body.server_message_id);
                }
                applyStored(msg, body.message);
                // Error extensions left by an earlier failed attempt are removed on success.
                msg.clearLocalExt("s:err_code");
                msg.clearLocalExt("s:err_msg");
                msg.addLocalExt("s:log_id", response.getLogId());
                // callbackResult reaches only the task callback, which matches sendMessage passing
                // no per-request callback.
                callbackResult(msg);
            }
        } else {
            msg.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
            msg.addLocalExt("s:err_code", response.getCode() + "");
            msg.addLocalExt("s:err_msg", response.getErrorMsg());
            callbackError(response);
        }
        // done runs before monitoring, so the request is already marked finished if building the
        // monitor event throws; dispatchResponse then only logs the Throwable.
        done.run();

        ImMonitor.create(response, isSuccess)
                .addTag("conversation_id", msg.getConversationId())
                .addTag("message_type", msg.getMsgType())
                .addTag("message_uuid", msg.getUuid())
                .monitor();
    }

    /**
     * Takes the server's index, order, time and version of the stored message.
     */
    private static void applyStored(Message msg, MessageBody stored) {
        if (stored == null) {
            return;
        }
        // A missing or non-positive stored id keeps the id already set from server_message_id.
        if (stored.server_message_id != null && stored.server_message_id > 0) {
            msg.setMsgId(stored.server_message_id);
        }
        if (stored.index_in_conversation != null) {
            msg.setIndex(stored.index_in_conversation);
            // Index and order change only when the index is present. The order falls back to the
            // index when it is missing or not above 0: index 12 with order 0 gives order 12, while
            // order 30 gives 30.
            msg.setOrderIndex(stored.order_in_conversation != null && stored.order_in_conversation > 0
                    ? stored.order_in_conversation : stored.index_in_conversation);
        }
        if (stored.create_time != null) {
            msg.setCreatedAt(stored.create_time);
        }
        if (stored.version != null) {
            msg.setVersion(stored.version);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.send_message_body != null;
    }

    /**
     * Sends msg to its conversation on the conversation's inbox, with the conversation's ticket.
     */
    public void sendMessage(Conversation conversation, Message msg) {
        // Mentions are set only when the message has them; every other field is always set.
        SendMessageRequestBody.Builder builder = new SendMessageRequestBody.Builder();
        List<Long> mentionIds = msg.getMentionIds();
        if (mentionIds != null) {
            builder.mentioned_users(mentionIds);
        }
        SendMessageRequestBody body = builder
                .conversation_id(msg.getConversationId())
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .content(msg.getContent())
                .ext(MessageConverter.toSendExt(msg))
                .message_type(msg.getMsgType())
                .client_message_id(msg.getUuid())
                .ticket(conversation.getTicket())
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .send_message_body(body)
                .build();
        // conversation must be non-null, since its getters are called above. msg is the request
        // argument so that handleResponse updates this same object; the returned request id is not
        // kept.
        sendRequest(conversation.getInboxType(), requestBody, null, msg);
    }
}
