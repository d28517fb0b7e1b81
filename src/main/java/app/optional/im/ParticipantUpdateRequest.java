/*
 * Updates members of one conversation and keeps the local member store in step with the reply.
 * update validates the input, fills in the short id and type from the cached conversation, and
 * sends the conversation id as the request argument. handleResponse reads that argument back. On
 * success it maps the returned participants, writes them through ConversationMemberDao in a
 * background task, and only then notifies ConversationManager and the callbacks. done runs after
 * the callbacks on both paths.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;
import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ParticipantUpdate;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.UpdateConversationParticipantRequestBody;

import java.util.List;
import java.util.Map;

/**
 * Changes members of a conversation: role, alias or silent time, for one or many members. On
 * success the members the server returns are stored and reported as updated; the result is the
 * server's reply body (updated members and the uids that failed).
 */
final class ParticipantUpdateRequest extends RequestTask<BatchUpdateConversationParticipantResponseBody> {

    ParticipantUpdateRequest(ResultCallback<BatchUpdateConversationParticipantResponseBody> callback) {
        super(IMCMD.UPDATE_CONVERSATION_PARTICIPANT.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            // Argument 0 is the conversation id that update passes to sendRequest; the cast
            // depends on that order.
            final String conversationId = (String) response.getArgs()[0];
            final BatchUpdateConversationParticipantResponseBody body = response.getResponse().body.update_conversation_participant_body;
            // Storing runs as a TaskExecutor task instead of on the response thread. The success
            // callbacks are called from onResult with the task's result, not directly here.
            TaskExecutor.execute(new AsyncTask<List<ConversationMember>>() {
                @Override
                public List<ConversationMember> run() {
                    Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                    // The type is read from the cache again at store time, and is -1 when the
                    // conversation is not cached.
                    int type = conversation == null ? -1 : conversation.getConversationType();
                    List<ConversationMember> members = ParticipantMapper.toMembers(conversationId, body.participants);
                    ConversationMemberDao.insertOrUpdateMembers(conversationId, type, members);
                    return members;
                }
            }, new TaskCallback<List<ConversationMember>>() {
                @Override
                public void onResult(List<ConversationMember> members) {
                    ConversationManager.getInstance().onUpdateMembers(members);
                    // Both the task callback and the per-request callback get success with the
                    // reply body, which also lists the uids that failed. A partial failure
                    // therefore still counts as success here.
                    callbackSuccess(body, response);
                    done.run();
                }
            });
        } else {
            callbackError(response);
            // The failure path has no background work, so done runs right after the callbacks.
            done.run();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        BatchUpdateConversationParticipantResponseBody body = response.getResponse().body == null ? null
                : response.getResponse().body.update_conversation_participant_body;
        // Success requires the body's status to equal OP_SUCCEED; a missing body or status counts
        // as failure even when response.isSuccess() is true.
        return body != null && body.status != null && body.status == ConversationOperationStatus.OP_SUCCEED.getValue();
    }

    /**
     * Sends the member changes. A conversation that is not cached is sent by id alone on inbox 0.
     * An empty change list fails with -1015 before anything is sent. Returns the request id, or -1.
     */
    long update(String conversationId, List<ParticipantUpdate> updates, Map<String, String> ext, RequestCallback callback) {
        // This check runs before any cache lookup. fail reports the error to both the per-request
        // callback and the task callback.
        if (conversationId == null || updates == null || updates.isEmpty()) {
            fail(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS, callback);
            return -1;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        UpdateConversationParticipantRequestBody.Builder builder = new UpdateConversationParticipantRequestBody.Builder()
                .conversation_id(conversationId)
                .updates(updates);
        if (conversation != null) {
            // The short id and type are sent only when the conversation is cached; otherwise the
            // request carries the id alone.
            builder.conversation_short_id(conversation.getConversationShortId())
                    .conversation_type(conversation.getConversationType());
        }
        if (ext != null) {
            builder.biz_ext(ext);
        }
        RequestBody requestBody = new RequestBody.Builder().update_conversation_participant_body(builder.build()).build();
        // The conversation id rides along as args so that handleResponse can find which
        // conversation the reply belongs to.
        return sendRequest(conversation == null ? 0 : conversation.getInboxType(), requestBody, callback, conversationId);
    }
}
