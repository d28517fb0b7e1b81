/*
 * Asks the server to delete one message in a stranger conversation and hands the same Message
 * object back on success. sendDeleteStrangerMessage sends the short conversation id and the server
 * message id, and passes the message along as an extra argument. handleResponse reads that message
 * back from the response args.
 */
package app.optional.im;

import com.bytedance.im.core.proto.DeleteStrangerMessageRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

final class DeleteStrangerMessageHandler extends RequestTask<Message> {

    DeleteStrangerMessageHandler(ResultCallback<Message> callback) {
        super(IMCMD.DELETE_STRANGER_MESSAGE.getValue(), callback);
    }

    DeleteStrangerMessageHandler() {
        super(IMCMD.DELETE_STRANGER_MESSAGE.getValue());
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        if (response.isSuccess()) {
            // args[0] is the Message passed as the extra argument in sendDeleteStrangerMessage,
            // returned unchanged.
            callbackSuccess((Message) response.getArgs()[0]);
        } else {
            callbackError(response);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    /**
     * Only the two ids are read from the message. This handler does not touch the database copy or
     * the in-memory copy of the message.
     */
    void sendDeleteStrangerMessage(int inboxListType, Message message) {
        DeleteStrangerMessageRequestBody body = new DeleteStrangerMessageRequestBody.Builder()
                .conversation_short_id(message.getConversationShortId())
                .server_message_id(message.getMsgId())
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .delete_stranger_message_body(body)
                .build();
        sendRequest(inboxListType, requestBody, null, message);
    }
}
