/*
 * Sends an add-participants request for a conversation and, on success, writes the added members
 * into local storage off the calling thread before reporting them. The addParticipants overloads
 * find the conversation's short id, type and inbox type, and doAddParticipants builds the protobuf
 * request and hands the conversation id and id list to sendRequest. handleResponse reads those two
 * values back from the response params, drops ids the server reports as failed, and stores the
 * members and the new member count. It then calls back, notifies ConversationManager and records a
 * monitor event; on failure it reports the error and monitors without touching storage.
 */
package app.optional.im;

import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.im.core.proto.ConversationAddParticipantsRequestBody;
import com.bytedance.im.core.proto.ConversationAddParticipantsResponseBody;
import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.SecUidPair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AddParticipantsTask extends RequestTask<List<ConversationMember>> {

    AddParticipantsTask() {
        super(IMCMD.ADD_CONVERSATION_PARTICIPANTS.getValue());
    }

    /**
     * -1 means no short id is known. Only the two overloads that take a short id set it, and only
     * when it is above zero does handleResponse create a local conversation row for an uncached
     * conversation.
     */
    private long shortId = -1;

    AddParticipantsTask(ResultCallback<List<ConversationMember>> callback) {
        super(IMCMD.ADD_CONVERSATION_PARTICIPANTS.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable doneRunnable) {
        // A transport-level success whose body fails checkResponse still takes the error path.
        boolean isError = !(response.isSuccess() && checkResponse(response));
        // Counted before failed ids are removed, so total_count in both monitor events is the
        // number requested: 3 requested with 1 failed gives total_count 3, while count is taken
        // from the rows read back.
        final int size = ((List<Long>) response.getParams()[1]).size();
        if (!isError) {
            final String conversationId = (String) response.getParams()[0];
            final List<Long> needAddIds = ((List<Long>) response.getParams()[1]);
            final ConversationAddParticipantsResponseBody conversationAddParticipantsBody = response.getResponse().body.conversation_add_participants_body;

            TaskExecutor.execute(new AsyncTask<Pair<Conversation, List<ConversationMember>>>() {
                @Override
                public Pair<Conversation, List<ConversationMember>> run() {
                    if (conversationAddParticipantsBody.failed_participants != null) {
                        // removeAll changes the params list itself, so every later step, including
                        // mapping, the member count increase and the final lookup, sees only the
                        // ids that succeeded.
                        needAddIds.removeAll(conversationAddParticipantsBody.failed_participants);
                    }

                    // The current highest sort order is read before any new member row is written
                    // and handed to ParticipantMapper.
                    long maxSortOrder = ConversationMemberDao.getMaxSortOrder(conversationId);
                    Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                    // A row is created only when a positive short id was stored and
                    // ConversationManager has no such conversation.
                    if (shortId > 0 && conversation == null) {
                        insertConversation(conversationId);
                    }

                    List<ConversationMember> members = ParticipantMapper
                            .toMembers(conversationId, needAddIds, buildSecUidMap(conversationAddParticipantsBody), maxSortOrder);

                    // With no cached conversation the type passed is -1, even when
                    // insertConversation has just written a group row, because conversation is not
                    // re-read at this point.
                    ConversationMemberDao.insertOrUpdateMembers(
                            conversationId,
                            conversation != null ? conversation.getConversationType() : -1,
                            members);

                    // Read from the DAO rather than the manager, so a row written by
                    // insertConversation just above is found too.
                    Conversation newConversation = ConversationDao.getConversation(conversationId);

                    if (newConversation != null) {
                        if (response.getResponse() != null) {
                            newConversation.setInboxType(response.getResponse().inbox_type);
                        }
                        // The stored count is raised by the number of successful ids rather than
                        // recounted, e.g. 10 stored plus 2 added gives 12.
                        newConversation.setMemberCount(newConversation.getMemberCount() + needAddIds.size());
                        ConversationDao.updateConversation(newConversation);
                    }
                    // Holds only the rows the DAO returns for the successful ids, which is what
                    // the caller and onAddMembers receive.
                    List<ConversationMember> results = ConversationMemberDao.getMembers(conversationId, needAddIds);

                    return new Pair<>(newConversation, results);
                }
            }, new TaskCallback<Pair<Conversation, List<ConversationMember>>>() {
                @Override
                public void onResult(Pair<Conversation, List<ConversationMember>> result) {
                    // first is null when no conversation row exists; the member callbacks and
                    // monitor still run.
                    if (result.first != null) {
                        ConversationManager.getInstance().onUpdateConversation(result.first, 1);
                    }
                    callbackSuccess(result.second, response);
                    ConversationManager.getInstance().onAddMembers(result.second);

                    ImMonitor.create(response, true)
                            .appendParam("conversation_id", conversationId)
                            .appendParam("total_count", size)
                            .appendParam("count", result.second.size())
                            .monitor();

                    // On success doneRunnable runs last, after callbacks and monitoring; on the
                    // error path it runs before the monitor event.
                    doneRunnable.run();
                }
            });
        } else {
            callbackError(response);
            doneRunnable.run();

            String conversationId = (String) response.getParams()[0];
            ImMonitor.create(response, false)
                    .appendParam("conversation_id", conversationId)
                    .appendParam("total_count", size)
                    .monitor();
        }
    }

    /**
     * Writes a minimal group-chat row with the id, the stored short id and the member flag set.
     */
    private void insertConversation(String conversationId) {
        Conversation conversation = new Conversation();
        conversation.setConversationId(conversationId);
        conversation.setConversationShortId(shortId);
        conversation.setConversationType(ImConstants.ConversationKind.GROUP_CHAT);
        conversation.setIsMember(true);
        ConversationDao.insertConversation(conversation);
    }


    /**
     * Returns null when the body is null or its success pair list is null or empty. Null pairs and
     * pairs with a null uid are skipped, and a repeated uid keeps the sec_uid of its later pair.
     */
    private Map<Long, String> buildSecUidMap(ConversationAddParticipantsResponseBody conversationAddParticipantsBody) {
        if (conversationAddParticipantsBody == null) {
            return null;
        }
        List<SecUidPair> uids = conversationAddParticipantsBody.sec_success_participants;
        if (uids == null || uids.isEmpty()) {
            return null;
        }
        Map<Long, String> uid2sec = new HashMap<>();
        for (SecUidPair secUidPair : uids) {
            if (secUidPair == null || secUidPair.uid == null) {
                continue;
            }
            uid2sec.put(secUidPair.uid, secUidPair.sec_uid);
        }
        return uid2sec;
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // True only when the body, the add-participants body and its status are all present and
        // the status equals OP_SUCCEED; getResponse() itself is read without a null check.
        return response.getResponse().body != null &&
                response.getResponse().body.conversation_add_participants_body != null &&
                (response.getResponse().body.conversation_add_participants_body.status != null &&
                        response.getResponse().body.conversation_add_participants_body.status == ConversationOperationStatus.OP_SUCCEED.getValue());
    }

    /**
     * Returns -1 without sending when the list is null or empty or ConversationManager has no such
     * conversation. Otherwise the short id, type and inbox type come from the cached conversation,
     * and the shortId field is not set.
     */
    public long addParticipants(String conversationId, List<Long> participants, Map<String, String> ext, RequestCallback callback) {
        if (participants == null || participants.isEmpty()) {
            return -1;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            return -1;
        }
        return doAddParticipants(conversationId, conversation.getConversationShortId(), participants, conversation.getConversationType(), conversation.getInboxType(),
                ext, callback);
    }

    /**
     * For a conversation the caller describes: group chat type, inbox 0 and no callback, with the
     * short id stored so a success can create the local row.
     */
    public long addParticipants(String conversationId, long shortId, List<Long> participants, Map<String, String> ext) {
        this.shortId = shortId;
        return addParticipants(conversationId, shortId, participants, ImConstants.ConversationKind.GROUP_CHAT, 0, ext);
    }

    public long addParticipants(String conversationId, long shortId, List<Long> participants, int conversationType, int inboxType, Map<String, String> ext) {
        this.shortId = shortId;
        return doAddParticipants(conversationId, shortId, participants, conversationType, inboxType, ext, null);
    }

    /**
     * Returns -1 without sending for a null or empty list or an empty conversation id.
     */
    private long doAddParticipants(final String conversationId, final long shortId, List<Long> participants, int conversationType, int inboxType, Map<String, String> ext, RequestCallback callback) {
        if (participants == null || participants.isEmpty() || TextUtils.isEmpty(conversationId)) {
            return -1;
        }

        ConversationAddParticipantsRequestBody.Builder builder = new ConversationAddParticipantsRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(shortId)
                .conversation_type(conversationType)
                .participants(participants);
        // biz_ext is only set when ext is non-null.
        if (ext != null) {
            builder.biz_ext(ext);
        }

        ConversationAddParticipantsRequestBody body = builder.build();

        // conversationId and participants follow the callback in the order handleResponse reads
        // them back, as params 0 and 1.
        return sendRequest(inboxType, new RequestBody.Builder()
                .conversation_add_participants_body(body)
                .build(), callback, conversationId, participants);
    }
}
