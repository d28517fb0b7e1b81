/*
 * Asks the server to delete every stranger conversation in one inbox and reports true when the
 * response succeeds; nothing local is changed here. deleteAllStrangerConversations sends an empty
 * request body under the given inbox type, and handleResponse turns the outcome into
 * callbackSuccess(true) or callbackError.
 */
package app.optional.im;

import com.bytedance.im.core.proto.DeleteStrangerAllConversationRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

final class DeleteAllStrangerConversationsHandler extends RequestTask<Boolean> {

    DeleteAllStrangerConversationsHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.DELETE_ALL_STRANGER_CONVERSATIONS.getValue(), callback);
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
     * The body has no fields, so the inbox list type given to sendRequest is the only thing that
     * selects which stranger conversations are deleted.
     */
    void deleteAllStrangerConversations(int inboxListType) {
        DeleteStrangerAllConversationRequestBody body = new DeleteStrangerAllConversationRequestBody.Builder()
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .delete_stranger_all_conversation_body(body)
                .build();
        sendRequest(inboxListType, requestBody, null);
    }
}
