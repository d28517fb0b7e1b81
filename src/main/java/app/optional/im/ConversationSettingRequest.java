/*
 * Sends the setting-update command for a cached conversation. When the reply reports success and
 * carries settings, those settings are mapped onto the stored conversation. update takes the
 * caller's builder, adds the conversation's identity from the cache and hands the body to the base
 * sendRequest. The base class's handleResponse then calls checkResponse and, on the worker thread,
 * apply.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.ResponseBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoResponseBody;

/**
 * Changes the current user's settings of a conversation (stick on top, mute, favorite, ext, show
 * nickname, status, read/see flags). Only the fields set on the builder are sent; the server keeps
 * the others. On success the returned settings are stored and the updated conversation reported.
 */
final class ConversationSettingRequest extends ConversationUpdateRequest {

    /**
     * Binds this task to the setting-update command; the callback receives the updated
     * Conversation only after it has been saved.
     */
    ConversationSettingRequest(ResultCallback<Conversation> callback) {
        super(IMCMD.UPDATE_CONVERSATION_SETTING_INFO.getValue(), callback);
    }

    @Override
    protected void apply(Conversation conversation, String conversationId, ResponseBody body) {
        // Runs only after checkResponse has passed, so the setting body and its
        // conversation_setting_info are non-null here; the mapper also gets the id, because the
        // reply body is not read for it.
        conversation.setSettingInfo(ParticipantMapper.toSettingData(conversationId, body.update_conversation_setting_info_body.conversation_setting_info));
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // A missing body, setting body, settings record or status counts as a failure, as does any
        // status other than OP_SUCCEED, so apply never sees a null.
        UpdateConversationSettingInfoResponseBody body = response.getResponse().body == null ? null
                : response.getResponse().body.update_conversation_setting_info_body;
        return body != null && body.conversation_setting_info != null
                && body.status != null && body.status == ConversationOperationStatus.OP_SUCCEED.getValue();
    }

    /**
     * Sends the fields set on the builder for a cached conversation; an unknown conversation fails
     * with -1017 before anything is sent. Returns the request id, or -1.
     */
    long update(String conversationId, UpdateConversationSettingInfoRequestBody.Builder fields, RequestCallback callback) {
        Conversation conversation = cachedOrFail(conversationId, callback);
        if (conversation == null) {
            return -1;
        }
        // The builder arrives holding only the changed fields. The id, short id and type are then
        // set from the cached conversation so the server can find it, and any values the caller
        // put in them are overwritten.
        UpdateConversationSettingInfoRequestBody body = fields
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .build();
        RequestBody requestBody = new RequestBody.Builder().update_conversation_setting_info_body(body).build();
        // The conversation id travels as the request's only argument; the base class reads it back
        // as args[0] to reload the conversation when the reply arrives.
        return sendRequest(conversation.getInboxType(), requestBody, callback, conversationId);
    }
}
