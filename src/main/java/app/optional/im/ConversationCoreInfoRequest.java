/*
 * Sends a core-info update for one cached conversation and applies the server's answer to it.
 * update completes the caller's builder with the identity fields of the cached conversation. It
 * then hands the request, with the conversation id as its argument, to the
 * ConversationUpdateRequest base. When a response arrives, checkResponse decides success and apply
 * replaces the conversation's core data with the server's copy.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.ResponseBody;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoResponseBody;

/**
 * Changes the shared info of a conversation (name, description, icon, notice, ext, silent). Only
 * the fields set on the builder are sent; the server keeps the others. On success the returned
 * core info is stored and the updated conversation reported.
 */
final class ConversationCoreInfoRequest extends ConversationUpdateRequest {

    ConversationCoreInfoRequest(ResultCallback<Conversation> callback) {
        super(IMCMD.UPDATE_CONVERSATION_CORE_INFO.getValue(), callback);
    }

    @Override
    protected void apply(Conversation conversation, String conversationId, ResponseBody body) {
        // The whole core data object is replaced by the one built from the response; nothing is
        // merged with the fields that were sent.
        conversation.setCoreInfo(ParticipantMapper.toCoreData(conversationId, body.update_conversation_core_info_body.conversation_core_info));
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // A response without a body counts as a failure instead of throwing.
        UpdateConversationCoreInfoResponseBody body = response.getResponse().body == null ? null
                : response.getResponse().body.update_conversation_core_info_body;
        // Success needs both a core info and a status equal to OP_SUCCEED; a missing status, or
        // any other status value, is a failure.
        return body != null && body.conversation_core_info != null
                && body.status != null && body.status == ConversationOperationStatus.OP_SUCCEED.getValue();
    }

    /**
     * Sends the fields set on the builder for a cached conversation; an unknown conversation fails
     * with -1017 before anything is sent. Returns the request id, or -1.
     */
    long update(String conversationId, UpdateConversationCoreInfoRequestBody.Builder fields, RequestCallback callback) {
        // Null here means the conversation is not cached and the callback has already been told,
        // so nothing is built or sent.
        Conversation conversation = cachedOrFail(conversationId, callback);
        if (conversation == null) {
            return -1;
        }
        // The id, short id and type come from the cached conversation and replace anything the
        // caller put in those builder fields.
        UpdateConversationCoreInfoRequestBody body = fields
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .build();
        RequestBody requestBody = new RequestBody.Builder().update_conversation_core_info_body(body).build();
        // The inbox type is taken from the cached conversation, and the id travels with the
        // request as its argument.
        return sendRequest(conversation.getInboxType(), requestBody, callback, conversationId);
    }
}
