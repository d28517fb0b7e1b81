/*
 * Sends one request asking the server to mark a single stranger conversation read, identified by
 * its short id within an inbox, and reports true or an error through the callback given at
 * construction.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkStrangerConversationReadRequestBody;
import com.bytedance.im.core.proto.RequestBody;

final class MarkStrangerReadHandler extends RequestTask<Boolean> {

    MarkStrangerReadHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.MARK_STRANGER_CONVERSATION_READ.getValue(), callback);
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // Every response passes checkResponse, so only isSuccess decides between true and the
        // error callback.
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
     * Only the short id goes into the body; the inbox type travels with the request, and no
     * per-request callback is passed.
     */
    void sendMarkStrangerRead(int inboxType, long conversationShortId) {
        MarkStrangerConversationReadRequestBody request = new MarkStrangerConversationReadRequestBody.Builder()
            .conversation_short_id(conversationShortId)
            .build();
        RequestBody requestBody = new RequestBody.Builder().mark_stranger_conversation_read_body(request).build();
        sendRequest(inboxType, requestBody, null);
    }
}
