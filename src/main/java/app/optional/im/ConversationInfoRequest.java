/*
 * Fetches one conversation's info from the server and stores it. fetch rejects an empty id and a
 * second fetch for the same id, using the getting set of ConversationCache, then sends the request
 * with the id as its argument. handleResponse reads that id back, maps and stores the info in a
 * worker task, and reports the stored conversation. Every path through handleResponse removes the
 * id from the getting set and runs done, so a later fetch for that conversation can start again.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.GetConversationInfoV2RequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

import java.util.List;

/**
 * Refreshes one conversation from the server: its info is stored on top of the existing row (or
 * as a new row), its members are stored (or fetched page by page when there are more), and the
 * stored conversation is reported. Only one fetch per conversation runs at a time.
 */
final class ConversationInfoRequest extends RequestTask<Conversation> {

    ConversationInfoRequest(ResultCallback<Conversation> callback) {
        super(IMCMD.GET_CONVERSATION_INFO_V2.getValue(), callback);
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        // Position 0 holds the id that fetch passed as the request's argument.
        final String conversationId = (String) response.getArgs()[0];
        if (response.isSuccess() && checkResponse(response)) {
            final ConversationInfoV2 info = response.getResponse().body.get_conversation_info_v2_body.conversation_info;
            // The response's inbox type wins, and the request's inbox type is the fallback when
            // the server leaves it out.
            final Integer inbox = response.getResponse().inbox_type != null ? response.getResponse().inbox_type : response.getRequest().inbox_type;
            TaskExecutor.execute(new AsyncTask<Pair<Conversation, Boolean>>() {
                @Override
                public Pair<Conversation, Boolean> run() {
                    Conversation existing = ConversationDao.getConversation(conversationId);
                    Conversation conversation = ParticipantMapper.mapToConversation(inbox, existing, info,
                            existing == null ? 0 : existing.getUpdatedTime());
                    // A null has_more counts as no further pages.
                    boolean hasMore = info.first_page_participants != null && info.first_page_participants.has_more != null
                            && info.first_page_participants.has_more;
                    // Members are replaced only when the first page is the whole list; with more
                    // pages the stored members stay untouched here until loadParticipants runs.
                    // Clearing first drops anyone who is no longer in the list.
                    if (info.first_page_participants != null && !hasMore) {
                        List<ConversationMember> members = ParticipantMapper.toMembers(conversationId, info.first_page_participants.participants);
                        ConversationMemberDao.clearMembers(conversationId);
                        ConversationMemberDao.saveMembers(conversationId, conversation.getConversationType(), members);
                    }
                    // Stored, cached and reported (created or updated) before the callback runs.
                    ConversationManager.getInstance().syncUpdateConversation(conversation);
                    // The result is the instance held by ConversationManager after
                    // syncUpdateConversation, not the locally mapped object; if that lookup gives
                    // null, it becomes an ERROR_DB_INSERT_FAIL error.
                    return new Pair<>(ConversationManager.getInstance().getConversation(conversationId), hasMore);
                }
            }, new TaskCallback<Pair<Conversation, Boolean>>() {
                @Override
                public void onResult(Pair<Conversation, Boolean> result) {
                    // The getting mark is removed before any callback runs, so a callback can
                    // fetch the same conversation again.
                    ConversationCache.removeGettingConversation(conversationId);
                    if (result == null || result.first == null) {
                        callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL));
                    } else {
                        if (result.second) {
                            // The remaining pages are requested only after the conversation is
                            // stored, and success is reported without waiting for them.
                            new ConversationParticipantsHandler().loadParticipants(conversationId, null);
                        }
                        callbackSuccess(result.first);
                    }
                    done.run();
                }
            });
        } else {
            ConversationCache.removeGettingConversation(conversationId);
            callbackError(response);
            done.run();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // Only the presence of conversation_info is checked; a missing body or missing info fails
        // the request.
        return response.getResponse().body != null
                && response.getResponse().body.get_conversation_info_v2_body != null
                && response.getResponse().body.get_conversation_info_v2_body.conversation_info != null;
    }

    /**
     * A conversation that is not cached is asked for by id alone, on inbox 0. Fails with -1015 for
     * an empty id and -1018 while the same conversation is being fetched.
     */
    void fetch(String conversationId) {
        if (conversationId == null || conversationId.isEmpty()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        if (ConversationCache.hasGettingConversation(conversationId)) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ALREADY_GETTING_INFO));
            return;
        }
        // The mark is set before sending, so a second call made during this round trip is turned
        // away by the check above.
        ConversationCache.addGettingConversation(conversationId);
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        GetConversationInfoV2RequestBody.Builder builder = new GetConversationInfoV2RequestBody.Builder()
                .conversation_id(conversationId);
        if (conversation != null) {
            builder.conversation_short_id(conversation.getConversationShortId())
                    .conversation_type(conversation.getConversationType());
        }
        RequestBody requestBody = new RequestBody.Builder().get_conversation_info_v2_body(builder.build()).build();
        sendRequest(conversation == null ? 0 : conversation.getInboxType(), requestBody, null, conversationId);
    }
}
