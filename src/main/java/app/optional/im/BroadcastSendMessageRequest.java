/*
 * Sends one message through the broadcast send command and turns the reply into the message's
 * final send state. sendMessage may convert the message first, marks it SENDING, builds the
 * request body from its fields and passes the message along with the request. handleResponse gets
 * that same message back from the response params, stores the server's status, check code and
 * check message as local ext entries, and sets SEND_SUCCESS or SEND_FAILED. Every reply, whether
 * it succeeds or fails, ends with two monitoring events.
 */
package app.optional.im;

import android.os.SystemClock;

import com.bytedance.im.core.proto.BroadcastSendMessageRequestBody;
import com.bytedance.im.core.proto.BroadcastSendMessageResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.SendMessageStatus;

import java.util.List;
import java.util.Map;

final class BroadcastSendMessageRequest extends RequestTask<Message> {

    BroadcastSendMessageRequest(Callback<Message> callback) {
        super(IMCMD.BROADCAST_SEND_MESSAGE.getValue(), callback);
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(ImResponse response, final Runnable done) {
        // A transport success is not enough on its own. checkResponse must also find the broadcast
        // body, or the reply takes the outer failure branch and the message is marked SEND_FAILED.
        final boolean isSuccess = response.isSuccess() && checkResponse(response);
        // This is the message sendMessage passed to sendRequest, after any conversion done there.
        final Message msg = (Message) response.getParams()[0];
        if (isSuccess) {
            final BroadcastSendMessageResponseBody body = response.getResponse().body.broadcast_send_message_body;
            if (body.status != null) {
                // Unlike the three fields below, status has no else branch that clears its key.
                msg.addLocalExt("s:send_response_extra_code", String.valueOf(body.status));
            }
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
            // Only SEND_SUCCEED and CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE count as sent. A missing
            // status or any other value marks the message failed even though the body arrived. For
            // example, a status of null takes this failure branch.
            if (body.status == null || (body.status != SendMessageStatus.SEND_SUCCEED.getValue() && body.status != SendMessageStatus.CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE.getValue())) {
                msg.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                msg.addLocalExt("s:err_code", response.getCode() + "");
                msg.addLocalExt("s:err_msg", response.getErrorMsg());
                callbackError(response);
            } else {
                msg.setMsgStatus(ImConstants.SendStatus.SEND_SUCCESS);
                // The server id is written only when present, so a reply without one leaves the
                // message's id unchanged.
                if (body.server_message_id != null) {
                    msg.setMsgId(body.server_message_id);
                }
                // Error entries from an earlier failed attempt are removed so a message that now
                // succeeds carries no stale error.
                msg.clearLocalExt("s:err_code");
                msg.clearLocalExt("s:err_msg");
                msg.addLocalExt("s:log_id", response.getLogId());

                callbackResult(msg);
            }
        } else {
            msg.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
            msg.addLocalExt("s:err_code", response.getCode() + "");
            msg.addLocalExt("s:err_msg", response.getErrorMsg());
            callbackError(response);
        }

        // duration subtracts the response start time from SystemClock.uptimeMillis, so the start
        // time must come from that same clock for the value to mean elapsed time.
        EventBuilder.create().setModule("core").name("broadcast_msg_send")
                .addTag("duration", SystemClock.uptimeMillis() - response.getStartTime())
                .addTag("create_time", msg.getCreatedAt())
                .addTag("conversation_id", msg.getConversationId())
                .addTag("message_type", msg.getMsgType()).addTag("message_uuid", msg.getUuid())
                .monitor();

        // isSuccess here only reflects transport and body presence, so this event can report
        // success while the status check above marked the message failed.
        ImMonitor.create(response, isSuccess)
                .addTag("conversation_id", msg.getConversationId())
                .addTag("message_type", msg.getMsgType())
                .addTag("message_uuid", msg.getUuid())
                .monitor();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.broadcast_send_message_body != null;
    }

    /**
     * A null message fails the callback at once with ERROR_ILLEGAL_PARAMS, and no request is sent.
     */
    public void sendMessage(int inbox, Message msg) {
        if (msg == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        if (IMClient.getInstance().getOptions().convertBeforeSend) {
            msg = MessageConverter.convert(msg);
        }
        // The status is set before the request is built, so the message reads as in flight until
        // handleResponse sets its final state.
        msg.setMsgStatus(ImConstants.SendStatus.SENDING);
        String content = msg.getContent();
        Map<String, String> ext = MessageConverter.toSendExt(msg);
        BroadcastSendMessageRequestBody.Builder builder = new BroadcastSendMessageRequestBody.Builder();
        List<Long> mentionIds = msg.getMentionIds();
        // mentioned_users is set only when the message has a non-null mention list.
        if (mentionIds != null) {
            builder.mentioned_users(mentionIds);
        }
        BroadcastSendMessageRequestBody body = builder
                .conversation_id(msg.getConversationId())
                .conversation_short_id(msg.getConversationShortId())
                .conversation_type(msg.getConversationType())
                .content(content)
                .ext(ext)
                .message_type(msg.getMsgType())
                .client_message_id(msg.getUuid())
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .broadcast_send_message_body(body)
                .build();
        // The message is passed as the request param so handleResponse can read it back from
        // getParams()[0].
        sendRequest(inbox, requestBody, null, msg);
    }
}
