/*
 * Builds a broadcast receive request for one conversation, sends it with the start cursor as its
 * only argument, and turns the reply into a MessagePage. handleResponse reads that cursor back
 * from the response args, so fetch and handleResponse must agree on the argument order.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BroadcastRecvMessageRequestBody;
import com.bytedance.im.core.proto.BroadcastRecvMessageResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;

/**
 * Pulls one page of a broadcast conversation's messages after a cursor. Nothing is stored; the
 * page goes to the callback with the cursors around it. Disabled messages are left out.
 */
final class BroadcastRecvRequest extends RequestTask<MessagePage> {

    BroadcastRecvRequest(ResultCallback<MessagePage> callback) {
        super(IMCMD.BROADCAST_RECV_MESSAGE.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            BroadcastRecvMessageResponseBody body = response.getResponse().body.broadcast_recv_message_body;
            MessagePage page = new MessagePage();
            page.messageList = new ArrayList<>();
            if (body.messages != null) {
                for (MessageBody messageBody : body.messages) {
                    // Null bodies and bodies with status 1 are skipped; a null status counts as
                    // enabled.
                    if (messageBody == null || (messageBody.status != null && messageBody.status == 1)) {
                        continue;
                    }
                    page.messageList.add(MessageConverter.fromBody(messageBody));
                }
            }
            // args[0] is the cursor that fetch passed to sendRequest.
            long cursor = (Long) response.getArgs()[0];
            // A missing server cursor falls back to the request cursor: when the page was asked
            // from 40 and the reply has no next_cursor, nextCursor is 40.
            page.nextCursor = body.next_cursor == null ? cursor : body.next_cursor;
            page.preCursor = body.pre_cursor == null ? cursor : body.pre_cursor;
            callbackSuccess(page);
        } else {
            callbackError(response);
        }
        // done runs on both branches, after the callback has been told.
        done.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // Without this check, a reply lacking the broadcast body would hit a null dereference in
        // handleResponse.
        return response.getResponse().body != null && response.getResponse().body.broadcast_recv_message_body != null;
    }

    void fetch(int inbox, long conversationShortId, long cursor, long limit) {
        BroadcastRecvMessageRequestBody body = new BroadcastRecvMessageRequestBody.Builder()
                .conversation_short_id(conversationShortId)
                .conversation_type(ImConstants.ConversationKind.BROADCAST_CHAT)
                .cursor(cursor)
                .limit(limit)
                .build();
        sendRequest(inbox, new RequestBody.Builder().broadcast_recv_message_body(body).build(), null, cursor);
    }
}
