/*
 * Requests a ticket string for a one-to-one chat and passes it to the callback. requestTicket
 * builds the body with fixed conversation and ticket types. handleResponse delivers
 * get_ticket_body.ticket on success, or the response as an error, and monitors both outcomes.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ConversationType;
import com.bytedance.im.core.proto.GetTicketRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.TicketType;

public class TicketRequest extends RequestTask<String> {
    public TicketRequest() {
        super(IMCMD.GET_TICKET.getValue());
    }

    public TicketRequest(Callback<String> callback) {
        super(IMCMD.GET_TICKET.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            // Only the body is checked, so the ticket itself can reach the callback as null.
            callbackResult(response.getResponse().body.get_ticket_body.ticket);
            ImMonitor.create(response, true).monitor();
        } else {
            callbackError(response);
            ImMonitor.create(response, false).monitor();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return (null != response && null != response.getResponse() && null != response.getResponse().body && null != response.getResponse().body.get_ticket_body);
    }

    /**
     * targetId fills the conversation short id and toUserId the recipient id. The conversation
     * type is always ONE_TO_ONE_CHAT and the ticket type always TICKET_TYPE_APP.
     */
    void requestTicket(int inbox, long targetId, long toUserId) {
        GetTicketRequestBody body = new GetTicketRequestBody.Builder()
                .conversation_short_id(targetId)
                .conversation_type(ConversationType.ONE_TO_ONE_CHAT)
                .ticket_type(TicketType.TICKET_TYPE_APP)
                .to_id(toUserId)
                .build();
        RequestBody requestBody = new RequestBody.Builder().get_ticket_body(body).build();
        // No params follow the null here, since handleResponse never reads getParams.
        sendRequest(inbox, requestBody, null);
    }
}
