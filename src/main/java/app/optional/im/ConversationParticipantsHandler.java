/*
 * Fetches a conversation's member list from the server page by page, then stores and reports it.
 * loadParticipants starts at cursor 0. requestParticipants marks the conversation as loading and
 * sends one page request, with the conversation id and cursor as request args. handleResponse adds
 * each page to mAllMembers and, while the server reports more, clears the loading marker and asks
 * for the next cursor. After the last page a background task replaces the stored members with the
 * collected list and rereads the conversation, and its callback notifies listeners, clears the
 * marker and delivers the list.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.ConversationParticipantsListRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ParticipantsPage;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class ConversationParticipantsHandler extends RequestTask<List<ConversationMember>> {

    /**
     * When false, the final step skips notifying listeners and setting the manager's member list;
     * the background task still replaces the stored member rows.
     */
    private boolean persistToDb;

    /**
     * Grows with every page of one load and is not cleared anywhere in this class, so a second
     * load on the same instance would append to the first load's members.
     */
    private List<ConversationMember> mAllMembers = new ArrayList<ConversationMember>();

    public ConversationParticipantsHandler() {
        // No result callback, with persistence on.
        this(null, true);
    }

    public ConversationParticipantsHandler(ResultCallback<List<ConversationMember>> callback) {
        this(callback, true);
    }

    public ConversationParticipantsHandler(ResultCallback<List<ConversationMember>> callback,
                                           boolean persistToDb) {
        super(IMCMD.CONVERSATION_PARTICIPANTS_LIST.getValue(), callback);
        this.persistToDb = persistToDb;
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable doneCall) {
        if (response.isSuccess()) {
            if (checkResponse(response)) {
                ParticipantsPage participantsPage = response.getBody().body.conversation_participants_body.participants_page;
                // The conversation id is the first request arg that requestParticipants passed to
                // sendRequest.
                final String conversationId = (String)response.getRequestArgs()[0];
                List<ConversationMember> members = ParticipantMapper.toMembers(conversationId,
                        participantsPage.participants);
                mAllMembers.addAll(members);
                if (participantsPage.has_more) {
                    // The marker must be cleared first because requestParticipants returns -1
                    // without sending while it is set; that call sets it again for the next page.
                    ConversationCache.removeLoadingMembers(conversationId);
                    // The next page reuses the callback attached to this response and continues
                    // from the server's cursor.
                    requestParticipants(conversationId, participantsPage.cursor, response.getCallback());
                } else {
                    AsyncTask<Pair<Conversation, List<ConversationMember>>> task = new AsyncTask<Pair<Conversation, List<ConversationMember>>>() {
                        @Override
                        public Pair<Conversation, List<ConversationMember>> run() {
                            Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                            // Members are cleared and then saved from the full member list. Type
                            // -1 is passed when the manager does not know the conversation.
                            ConversationMemberDao.clearMembers(conversationId);
                            ConversationMemberDao.saveMembers(conversationId, conversation == null ? -1 : conversation.getConversationType(), getMembers());

                            //read from persistent again.
                            conversation = ConversationDao.getConversation(conversationId);

                            // getMembers returns the mAllMembers field itself, so the result is
                            // the list built up across all pages.
                            return new Pair<>(conversation, getMembers());
                        }
                    };

                    TaskCallback<Pair<Conversation, List<ConversationMember>>> callback = new TaskCallback<Pair<Conversation, List<ConversationMember>>>() {
                        @Override
                        public void onResult(Pair<Conversation, List<ConversationMember>> result) {
                            if (persistToDb) {
                                if (result.first != null) {//not update if null
                                    ConversationManager.getInstance().notifyChanged(result.first, 7);
                                }
                                // The manager's member list is replaced only by a non-empty
                                // result; an empty one leaves it as it was.
                                if (result.second != null && !result.second.isEmpty()) {
                                    ConversationManager.getInstance().setMembers(conversationId, result.second);
                                }
                            }
                            ConversationCache.removeLoadingMembers(conversationId);
                            // Success is delivered whether or not persistToDb is set, after the
                            // loading marker has been cleared.
                            callbackSuccess(result.second, response);
                            doneCall.run();

                            ImMonitor.create(response, true).monitor();
                        }
                    };
                    // The pair returned by run is what onResult receives.
                    TaskExecutor.execute(task, callback);
                }
            } else {
                // A response missing any required level is handled like a failed one: marker
                // cleared, error reported.
                ConversationCache.removeLoadingMembers((String) response.getRequestArgs()[0]);
                callbackError(response);
                doneCall.run();

                ImMonitor.create(response, false).monitor();
            }
        } else {
            // A failed page releases the in-progress marker too, so a later load is not refused.
            ConversationCache.removeLoadingMembers((String) response.getRequestArgs()[0]);
            callbackError(response);
            doneCall.run();

            ImMonitor.create(response, false).monitor();
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // Every level down to the participants page must be present. handleResponse dereferences the
        // page only after this check.
        return response.getBody().body != null && response.getBody().body.conversation_participants_body != null
                && response.getBody().body.conversation_participants_body.participants_page != null;
    }

    /**
     * Starts a load at the first page and returns sendRequest's value, or -1 when nothing was
     * sent.
     */
    public long loadParticipants(String conversationId, RequestCallback callback) {
        return requestParticipants(conversationId, 0, callback);
    }

    private long requestParticipants(String conversationId, long cursor, RequestCallback callback) {
        // Only one fetch per conversation may be marked in progress. A second call returns -1 and
        // sends nothing. A conversation the manager does not hold fails with -1017 and is not
        // marked.
        if (ConversationCache.isLoadingMembers(conversationId)) {
            return -1L;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            fail(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST, callback);
            return -1L;
        }
        ConversationCache.addLoadingMembers(conversationId);
        ConversationParticipantsListRequestBody body = new ConversationParticipantsListRequestBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .cursor(cursor)
                .build();
        RequestBody requestBody = new RequestBody.Builder().conversation_participants_body(body).build();
        // The conversation id and cursor become the request args that handleResponse reads back
        // through getRequestArgs.
        return sendRequest(conversation.getInboxType(), requestBody, callback, conversationId, cursor);
    }

    private List<ConversationMember> getMembers() {
        return mAllMembers;
    }
}
