/*
 * Asks the server to delete one stranger conversation, identified by its short id within an inbox,
 * and reports true when the response succeeds. Nothing is removed locally here.
 * sendDeleteStrangerConversation builds and sends the request, and handleResponse maps the outcome
 * to callbackSuccess(true) or callbackError.
 */
package app.optional.im;

import com.bytedance.im.core.proto.DeleteStrangerConversationRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

final class DeleteStrangerConversationHandler extends RequestTask<Boolean> {

    DeleteStrangerConversationHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.DELETE_STRANGER_CONVERSATION.getValue(), callback);
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // checkResponse always passes, so response.isSuccess alone decides the outcome.
        if (response.isSuccess()) {
            callbackSuccess(true);
        } else {
            callbackError(response);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    /**
     * Only the short id is sent. The long conversation id and the conversation type are not part
     * of this request.
     */
    void sendDeleteStrangerConversation(int inboxListType, long shortConversationId) {
        DeleteStrangerConversationRequestBody body = new DeleteStrangerConversationRequestBody.Builder()
                .conversation_short_id(shortConversationId)
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .delete_stranger_conversation_body(body)
                .build();
        sendRequest(inboxListType, requestBody, null);
    }
}
