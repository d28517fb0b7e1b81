/*
 * Wraps GET_MESSAGES_BY_USER. pull builds the body from a cursor and a limit and sends it.
 * handleResponse passes the reply body on untouched when the call succeeded and the body is
 * present, and otherwise reports an error; done.run follows either outcome.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetMessagesByUserRequestBody;
import com.bytedance.im.core.proto.GetMessagesByUserResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

/**
 * Pulls one page of the current user's messages in one inbox, stored after a cursor. The reply body
 * (messages, next cursor, has more) goes to the callback as it is; ConversationOperator stores it.
 */
final class UserMessagesRequest extends RequestTask<GetMessagesByUserResponseBody> {

    UserMessagesRequest(ResultCallback<GetMessagesByUserResponseBody> callback) {
        super(IMCMD.GET_MESSAGES_BY_USER.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            callbackSuccess(response.getResponse().body.get_messages_by_user_body);
        } else {
            callbackError(response);
        }
        done.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.get_messages_by_user_body != null;
    }

    /**
     * cursor and limit go out unchecked; to page forward, pass the next cursor from the previous
     * reply body.
     */
    void pull(int inbox, long cursor, int limit) {
        GetMessagesByUserRequestBody body = new GetMessagesByUserRequestBody.Builder()
                .cursor(cursor)
                .limit(limit)
                .build();
        sendRequest(inbox, new RequestBody.Builder().get_messages_by_user_body(body).build(), null);
    }
}
