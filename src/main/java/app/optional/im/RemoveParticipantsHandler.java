/*
 * removeParticipants sends the removal request and passes conversationId and uids as request
 * arguments, which handleResponse reads back as args[0] and args[1]. A response counts as
 * successful only when its body status equals OP_SUCCEED. On success a background task drops the
 * ids the server reported as failed, then loads the remaining members, deletes them and lowers the
 * stored member count. Its callback notifies the conversation change and member removal, records a
 * success metric and reports the removed members. On failure the error is reported and a failure
 * metric is recorded.
 */
package app.optional.im;

import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.ConversationRemoveParticipantsRequestBody;
import com.bytedance.im.core.proto.ConversationRemoveParticipantsResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Removes participants from a conversation and updates the local member data.
 */
final class RemoveParticipantsHandler extends RequestTask<List<ConversationMember>> {
    RemoveParticipantsHandler() {
        super(IMCMD.REMOVE_CONVERSATION_PARTICIPANTS.getValue());
    }

    RemoveParticipantsHandler(ResultCallback<List<ConversationMember>> resultCallback) {
        super(IMCMD.REMOVE_CONVERSATION_PARTICIPANTS.getValue(), resultCallback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        if (response.isSuccess() && checkResponse(response)) {
            String conversationId = (String) response.getArgs()[0];
            // Unchecked cast of the uid list; the removeAll below changes this list in place.
            List<Long> needRemoveIds = (List<Long>) response.getArgs()[1];
            final ConversationRemoveParticipantsResponseBody body = response.getResponse().body.conversation_remove_participants_body;
            TaskExecutor.execute(new AsyncTask<Pair<Conversation, List<ConversationMember>>>() {
                @Override
                public Pair<Conversation, List<ConversationMember>> run() {
                    Pair<Conversation, List<ConversationMember>> pair = null;
                    // Example: requested [1, 2, 3] with failed_participants [2] leaves [1, 3] to
                    // remove locally.
                    if (body.failed_participants != null) {
                        needRemoveIds.removeAll(body.failed_participants);
                    }
                    // If every requested id failed, pair stays null, so no change is notified, no
                    // metric is recorded and callbackSuccess receives null.
                    if (needRemoveIds.size() > 0) {
                        // Member rows are fetched before the removal call so the callback can
                        // return full member data for the removed ids.
                        List<ConversationMember> members = ConversationMemberDao.getRemovedMembers(conversationId, needRemoveIds);
                        int removedCount = ConversationMemberDao.removeMember(conversationId, needRemoveIds);
                        Conversation conversation = ConversationDao.getConversation(conversationId);
                        if (conversation != null && removedCount > 0) {
                            // Example: count 5 with 2 removed gives 3; Math.max keeps the count at
                            // 0 or above, so 1 with 2 removed gives 0. The count is saved only
                            // when at least one row was removed.
                            conversation.setMemberCount(Math.max(0, conversation.getMemberCount() - removedCount));
                            ConversationDao.updateConversation(conversation);
                        }
                        if (members == null || members.isEmpty()) {
                            // When no stored rows were found, bare members carrying only uid and
                            // conversation id stand in for the result.
                            members = buildParticipants(conversationId, needRemoveIds);
                        }
                        // The conversation may be null here; the callback then skips the change
                        // notification but still reports the members.
                        pair = new Pair<>(conversation, members);
                    }
                    return pair;
                }
            }, new TaskCallback<Pair<Conversation, List<ConversationMember>>>() {
                @Override
                public void onResult(Pair<Conversation, List<ConversationMember>> result) {
                    if (result != null) {
                        if (result.first != null) {
                            ConversationManager.getInstance().notifyChanged(result.first, 8);
                        }
                        ConversationManager.getInstance().onRemoveMembers(result.second);
                        ImMonitor.create(response, true).monitor();
                    }
                    // doneCall runs only after the success callback, so the task finishes after
                    // the result is delivered.
                    callbackSuccess(result != null ? result.second : null, response);
                    doneCall.run();
                }
            });
        } else {
            callbackError(response);
            doneCall.run();
            // On failure the metric is recorded after doneCall, whereas on success it is recorded
            // before.
            ImMonitor.create(response, false).monitor();
        }
    }

    /**
     * Returns null for an empty conversation id or an empty or null uid list, and skips null ids;
     * for example uids [7, null, 9] give two members.
     */
    private List<ConversationMember> buildParticipants(String conversationId, List<Long> uids) {
        if (TextUtils.isEmpty(conversationId) || uids == null || uids.isEmpty()) {
            return null;
        }
        List<ConversationMember> participants = new ArrayList<>();
        ConversationMember participant;
        for (Long id : uids) {
            if (id == null) {
                continue;
            }
            participant = new ConversationMember();
            participant.setUid(id);
            participant.setConversationId(conversationId);
            participants.add(participant);
        }
        return participants;
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // Each link from the body down to the status is null-checked before the status is compared
        // with OP_SUCCEED's value.
        return (response.getResponse().body != null
                && response.getResponse().body.conversation_remove_participants_body != null
                && response.getResponse().body.conversation_remove_participants_body.status != null
                && response.getResponse().body.conversation_remove_participants_body.status == ConversationOperationStatus.OP_SUCCEED.getValue());
    }

    public long removeParticipants(String conversationId, List<Long> uids, Map<String, String> ext, RequestCallback callback) {
        if (uids == null || uids.isEmpty()) {
            // An empty or null uid list returns -1 without sending anything or calling the
            // callback.
            return -1;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        ConversationRemoveParticipantsRequestBody.Builder builder = new ConversationRemoveParticipantsRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .participants(uids);
        if (ext != null) {
            builder.biz_ext(ext);
        }
        ConversationRemoveParticipantsRequestBody body = builder.build();
        RequestBody req = new RequestBody.Builder().conversation_remove_participants_body(body)
                .build();
        // The argument order (conversationId, then uids) must match how handleResponse reads
        // args[0] and args[1].
        return send(conversation.getInboxType(), req, callback, conversationId, uids);
    }
}
