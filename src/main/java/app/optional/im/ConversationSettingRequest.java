package app.optional.im;

import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoResponseBody;

/**
 * Changes the current user's settings of a conversation (stick on top, mute, favorite, ext, show
 * nickname, status, read/see flags). Only the fields set on the builder are sent; the server keeps
 * the others. On success the returned settings are stored and the updated conversation reported.
 */
final class ConversationSettingRequest extends RequestTask<Conversation> {

    ConversationSettingRequest(ResultCallback<Conversation> callback) {
        super(IMCMD.UPDATE_CONVERSATION_SETTING_INFO.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            final String conversationId = (String) response.getArgs()[0];
            final UpdateConversationSettingInfoResponseBody body = response.getResponse().body.update_conversation_setting_info_body;
            TaskExecutor.execute(new AsyncTask<Conversation>() {
                @Override
                public Conversation run() {
                    Conversation conversation = ConversationDao.getConversation(conversationId);
                    if (conversation == null) {
                        return null;
                    }
                    conversation.setSettingInfo(ParticipantMapper.toSettingData(conversationId, body.conversation_setting_info));
                    return ConversationDao.updateConversation(conversation) ? conversation : null;
                }
            }, new TaskCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        ConversationManager.getInstance().notifyChanged(conversation, ConversationManager.REASON_SERVER_INFO);
                        callbackSuccess(conversation, response);
                    } else {
                        fail(-3001, response.getCallback());
                    }
                    done.run();
                }
            });
        } else {
            callbackError(response);
            done.run();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        UpdateConversationSettingInfoResponseBody body = response.getResponse().body == null ? null
                : response.getResponse().body.update_conversation_setting_info_body;
        return body != null && body.conversation_setting_info != null
                && body.status != null && body.status == ConversationOperationStatus.OP_SUCCEED.getValue();
    }

    /**
     * Sends the fields set on the builder for a cached conversation; an unknown conversation fails
     * with -1017 before anything is sent. Returns the request id, or -1.
     */
    long update(String conversationId, UpdateConversationSettingInfoRequestBody.Builder fields, ParticipantCallback callback) {
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            fail(-1017, callback);
            return -1;
        }
        UpdateConversationSettingInfoRequestBody body = fields
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .build();
        RequestBody requestBody = new RequestBody.Builder().update_conversation_setting_info_body(body).build();
        return sendRequest(conversation.getInboxType(), requestBody, callback, conversationId);
    }

    /**
     * Reports a local failure to the per-request callback and the task's callback.
     */
    private void fail(int code, ParticipantCallback callback) {
        ImResponse error = ImResponse.error(code);
        if (callback != null) {
            callback.onFailure(error);
        }
        callbackError(error);
    }
}
