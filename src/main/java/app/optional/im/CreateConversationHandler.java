/*
 * Creates a one-to-one or group conversation on the server and then saves the result locally. The
 * public create methods build a member list and pass it to createConversationInternal, which
 * validates the list, builds the request body and sends it. handleCreateRequest takes the same
 * path from a ConversationRequest after checking the inbox type. When the server answers,
 * handleResponse checks the status, writes the members and the conversation to the database on
 * TaskExecutor, and then registers the conversation with ConversationManager, reports the result
 * and records a monitor event. doneCall runs once per response on either branch.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.CreateConversationV2RequestBody;
import com.bytedance.im.core.proto.CreateConversationV2ResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CreateConversationHandler extends RequestTask<Conversation> {

    CreateConversationHandler(ResultCallback<Conversation> callback) {
        super(IMCMD.CREATE_CONVERSATION_V2.getValue(), callback);
    }

    CreateConversationHandler() {
        super(IMCMD.CREATE_CONVERSATION_V2.getValue());
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable doneCall) {
        // Both the transport result and the body must pass. checkResponse requires a create body,
        // a status equal to OP_SUCCEED and a non-null conversation, so a response that succeeds
        // with any other status takes the error branch.
        boolean success = response.isSuccess() && checkResponse(response);
        if (success) {
            final CreateConversationV2ResponseBody createBody = response.getResponse().body.create_conversation_v2_body;
            // 保存到数据库
            TaskExecutor.execute(new AsyncTask<Conversation>() {
                                     @Override
                                     public Conversation run() {
                                         // The stored row decides between update and insert below.
                                         // It is also handed to mapToConversation, which receives
                                         // null when no row exists yet.
                                         Conversation conversation = ConversationDao.queryConversation(
                                                 createBody.conversation.conversation_id);
                                         boolean update = conversation != null;

                                         // First-page members are saved before the conversation
                                         // row. A missing conversation_type is passed as -1, and a
                                         // missing first page is passed as a null participant
                                         // list.
                                         ConversationMemberDao.saveFirstPageMembers(
                                                 createBody.conversation.conversation_id,
                                                 createBody.conversation.conversation_type == null ? -1 :
                                                         createBody.conversation.conversation_type,
                                                 ParticipantMapper.mapParticipants(
                                                         createBody.conversation.conversation_id,
                                                         createBody.conversation.first_page_participants == null ? null :
                                                                 createBody.conversation.first_page_participants.participants));

                                         conversation = ParticipantMapper.mapToConversation(
                                                 response.getResponse().inbox_type,
                                                 conversation,
                                                 createBody.conversation,
                                                 System.currentTimeMillis());
                                         conversation.setUpdatedTime(System.currentTimeMillis());

                                         boolean res = false;
                                         if (update) {
                                             res = ConversationDao.updateConversation(conversation);
                                         } else {
                                             res = ConversationDao.insertConversation(conversation);
                                         }
                                         // A failed insert or update returns null, which onResult
                                         // turns into ERROR_DB_INSERT_FAIL instead of a success.
                                         return res ? conversation : null;
                                     }
                                 },
                    new TaskCallback<Conversation>() {
                        @Override
                        public void onResult(Conversation conversation) {
                            if (conversation != null) {
                                ConversationManager.getInstance().add(conversation);
                                // When the server reports more participants than the first page
                                // held, a separate ConversationParticipantsHandler fetches the
                                // rest starting from a null cursor. callbackSuccess does not wait
                                // for that fetch.
                                if (createBody.conversation.first_page_participants != null
                                        && Boolean.TRUE.equals(createBody.conversation.first_page_participants.has_more)) {
                                    new ConversationParticipantsHandler().loadParticipants(conversation.getConversationId(), null);
                                }

                                callbackSuccess(conversation, response);
                            } else {
                                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                            }

                            // doneCall runs only after the callback has fired, whatever the
                            // database outcome was.
                            doneCall.run();

                            // The monitor event is recorded as a success in both database
                            // outcomes, because it is created with true from the server response
                            // alone.
                            ImMonitor.create(response, true)
                                    .addParam("conversation_id", createBody.conversation.conversation_id)
                                    .addParam("conversation_type", createBody.conversation.conversation_type)
                                    .addParam("total_count", createBody.conversation.participants_count)
                                    .monitor();
                        }
                    });
        } else {
            callbackError(response);

            doneCall.run();

            ImMonitor.create(response, false).monitor();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null &&
                response.getResponse().body.create_conversation_v2_body != null &&
                response.getResponse().body.create_conversation_v2_body.status != null &&
                response.getResponse().body.create_conversation_v2_body.status.intValue() == ConversationOperationStatus.OP_SUCCEED.getValue() &&
                response.getResponse().body.create_conversation_v2_body.conversation != null;
    }

    private long createConversationInternal(
            int inboxType,
            int conversationType, List<Long> members, String idempotentId,
            Map<String, String> ext, RequestCallback callback) {

        // A member id of -1 anywhere in the list stops the request. Both the per-call callback and
        // this task's own callback receive ERROR_ILLEGAL_PARAMS, and -1 is returned instead of the
        // value from sendRequest.
        if (members.contains(-1L)) {
            if (callback != null) {
                callback.onFailure(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            }
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return -1;
        }

        CreateConversationV2RequestBody.Builder builder = new CreateConversationV2RequestBody.Builder()
                .conversation_type(conversationType)
                .participants(members);
        // biz_ext is set only for a non-null map and stays unset otherwise.
        if (ext != null) {
            builder.biz_ext(ext);
        }

        CreateConversationV2RequestBody body;
        // One-to-one bodies carry no persistent flag and no idempotent id. For any other kind, a
        // non-empty idempotentId is sent with persistent true. A null or empty one gives
        // persistent false and a new random UUID, so two calls with "g-1" share one id while two
        // calls with null get different ids.
        if (conversationType == ImConstants.ConversationKind.ONE_TO_ONE_CHAT) {
            body = builder.build();
        } else {
            boolean persistent = !TextUtils.isEmpty(idempotentId);
            body = builder.persistent(persistent)
                    .idempotent_id(persistent ? idempotentId : UUID.randomUUID().toString())
                    .build();
        }

        RequestBody requestBody = new RequestBody.Builder()
                .create_conversation_v2_body(body)
                .build();
        return sendRequest(inboxType, requestBody, callback);
    }

    public long createConversation(int inboxType, long otherUserId, RequestCallback callback) {
        return createConversation(inboxType, otherUserId, null, callback);
    }

    /**
     * The list holds the current user's id first and the other user's id second. No idempotent id
     * is passed, because one-to-one bodies leave it out anyway.
     */
    public long createConversation(int inboxType, long otherUserId, Map<String, String> ext, RequestCallback callback) {
        List<Long> ids = new ArrayList<>();
        ids.add(IMClient.getInstance().getBridge().getUserId());
        ids.add(otherUserId);
        return createConversationInternal(inboxType, ImConstants.ConversationKind.ONE_TO_ONE_CHAT, ids, null, ext, callback);

    }

    public long createGroupConversation(int inboxType, List<Long> members, RequestCallback callback) {
        return createGroupConversationWithOptions(inboxType, members, null, null, callback);
    }

    public long createGroupConversationWithOptions(int inboxType, List<Long> members, String idempotentId, Map<String, String> ext, RequestCallback callback) {
        // A null or empty list fails with ERROR_ILLEGAL_PARAMS before anything is sent. The callback may
        // be null.
        if (members == null || members.isEmpty()) {
            if (callback != null) {
                callback.onFailure(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            }
            return -1;
        }
        // When the current user is absent, that user's id is inserted at the front of the caller's
        // own list, so the list must support add(int, E). For example, [7, 9] with user 5 becomes
        // [5, 7, 9]. A list that already contains the user keeps its order.
        if (!members.contains(IMClient.getInstance().getBridge().getUserId())) {
            members.add(0, IMClient.getInstance().getBridge().getUserId());
        }
        return createConversationInternal(inboxType, ImConstants.ConversationKind.GROUP_CHAT, members, idempotentId, ext, callback);
    }

    /**
     * A null request, a conversation type of zero or less, or a null or empty member list fails
     * with ERROR_ILLEGAL_PARAMS. Unlike the public methods, these failures reach only this task's
     * callback.
     */
    void handleCreateRequest(ConversationRequest request) {
        if (request != null &&
                request.conversationType > 0 &&
                (request.memberIds != null && !request.memberIds.isEmpty())) {

            boolean valid = false;
            // The inbox type must appear in the client's syncIndexes.
            for (int type : IMClient.getInstance().getOptions().syncIndexes) {
                if (type == request.inboxType) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
                return;
            }

            // With a null callback, the result
            // reaches only this task's own callback.
            createConversationInternal(request.inboxType, request.conversationType, request.memberIds, request.idempotentId, request.ext, null);
        } else {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
        }
    }

}
