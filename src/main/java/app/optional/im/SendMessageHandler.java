/*
 * sendMessage validates the content, looks up its conversation, turns the content into JSON with
 * Gson and sends the request with a null callback. Invalid content, a missing conversation or a
 * JSON error is reported as an error before anything is sent. handleResponse reports success for
 * every response it receives.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageType;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.SendMessageRequestBody;

/**
 * Sends a user action message whose content is the JSON form of the given content,
 * attaching the conversation info of its conversation.
 */
@Deprecated
public class SendMessageHandler extends RequestTask<Boolean> {
    public SendMessageHandler() {
        super(IMCMD.SEND_MESSAGE.getValue());
    }

    public SendMessageHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.SEND_MESSAGE.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // doneCall is null-checked here and runs before the success callback.
        if (doneCall != null) {
            doneCall.run();
        }
        // Reports true without reading the response, and checkResponse accepts every response.
        callbackSuccess(true);
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }


    public void sendMessage(MessageContent content) {
        if (content == null || !content.isValid()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(content.getConversationId());
        if (conversation == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }
        String msgContent;
        // A Gson serialization failure is reported as illegal params rather than thrown.
        try {
            msgContent = JsonUtils.GSON.toJson(content);
        } catch (Exception ex) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        SendMessageRequestBody body = new SendMessageRequestBody.Builder()
                .conversation_id(conversation.getConversationId())
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .content(msgContent)
                .message_type(MessageType.MESSAGE_TYPE_USER_ACTION.getValue())
                .ticket(conversation.getTicket())
                .build();

        RequestBody req = new RequestBody.Builder().send_message_body(body)
                .build();
        send(conversation.getInboxType(), req, null);
    }
}
