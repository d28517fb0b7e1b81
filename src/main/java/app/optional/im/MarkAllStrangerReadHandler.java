/*
 * Sends one request asking the server to mark every stranger conversation in an inbox read, and
 * reports true or an error through the callback given at construction.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkStrangerAllConversationReadRequestBody;
import com.bytedance.im.core.proto.RequestBody;

/**
 * 标记所有陌生人会话为已读
 */
final class MarkAllStrangerReadHandler extends RequestTask<Boolean> {

    MarkAllStrangerReadHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.MARK_ALL_STRANGER_CONVERSATIONS_READ.getValue(), callback);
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
     * The body carries no fields, so the inbox type alone scopes the request.
     */
    void sendMarkAllStrangerRead(int inboxType) {
        MarkStrangerAllConversationReadRequestBody request = new MarkStrangerAllConversationReadRequestBody.Builder().build();
        RequestBody requestBody = new RequestBody.Builder().mark_stranger_all_conversation_read_body(request).build();
        sendRequest(inboxType, requestBody, null);
    }
}
