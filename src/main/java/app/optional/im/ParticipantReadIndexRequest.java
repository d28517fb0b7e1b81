/*
 * Asks the server for the read indexes of a conversation's participants and passes the returned
 * list to the callback. requestReadIndex looks up the conversation in ConversationManager, rejects
 * a missing or local one, and sends its short id, type and id on the conversation's inbox, with
 * the conversation as the request param. handleResponse reads that conversation back to tag the
 * monitoring event and delivers either the index list or the error.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetConversationParticipantsReadIndexV3RequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ParticipantReadIndex;
import com.bytedance.im.core.proto.RequestBody;

import java.util.List;

public class ParticipantReadIndexRequest extends RequestTask<List<ParticipantReadIndex>> {

    public ParticipantReadIndexRequest() {
        super(IMCMD.GET_CONVERSATION_PARTICIPANTS_READ_INDEX_V3.getValue());
    }

    public ParticipantReadIndexRequest(Callback<List<ParticipantReadIndex>> callback) {
        super(IMCMD.GET_CONVERSATION_PARTICIPANTS_READ_INDEX_V3.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, final Runnable done) {
        // Success needs the transport result and a non-null participants_read_index_body. The
        // indexes list inside the body is not checked and may reach the callback as null.
        final boolean isSuccess = response.isSuccess() && checkResponse(response);
        // This is the conversation that requestReadIndex handed to sendRequest as its only param.
        final Conversation conversation = (Conversation) response.getParams()[0];
        final String conversationId = conversation.getConversationId();
        if (isSuccess) {
            callbackResult(response.getResponse().body.participants_read_index_body.indexes);
        } else {
            callbackError(response);
        }
        ImMonitor.create(response, isSuccess)
                .addTag("conversation_id", conversationId)
                .addTag("conversation_type", conversation.getConversationType())
                .monitor();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return (null != response && null != response.getResponse() && null != response.getResponse().body && null != response.getResponse().body.participants_read_index_body);
    }

    public void requestReadIndex(String conversationId) {
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        // Both a missing conversation and a local one are reported as
        // ERROR_CONVERSATION_NOT_EXIST, and no request is sent.
        if (null == conversation || conversation.isLocal()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }
        GetConversationParticipantsReadIndexV3RequestBody body = new GetConversationParticipantsReadIndexV3RequestBody.Builder()
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .conversation_id(conversation.getConversationId())
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .participants_read_index_body(body)
                .build();
        // The conversation's inbox type picks the inbox, and the conversation itself rides along
        // for handleResponse.
        sendRequest(conversation.getInboxType(), requestBody, null, conversation);
    }
}
