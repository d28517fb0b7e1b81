/*
 * Fetches server-side info for conversations known only from their messages, in batches of at most
 * 50, and applies it through ConversationManager. fetch splits the id-to-message map and skips
 * null messages, and each batch gets its own request object. sendBatch builds local conversations
 * and the request body on an executor and passes the batch map along as the request param.
 * handleResponse parses the reply in a background task into conversations with first-page
 * participants. It then stores the members or starts a full participant load, and dispatches one
 * update. When fromInit is set, the batch ids are registered as init-fetching before sending and
 * removed again when the reply is handled.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.GetConversationInfoListV2RequestBody;
import com.bytedance.im.core.proto.GetConversationInfoV2RequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConversationInfoListRequest extends RequestTask {
    /**
     * Set for each request by fetch. It decides whether batch ids are registered as init-fetching
     * and then removed.
     */
    private boolean mFromInit;

    /**
     * Filled in sendBatch from the batch messages. It is read only on the failure path, where it
     * is dispatched in place of server data.
     */
    private List<Conversation> conversations;

    private ConversationInfoListRequest() {
        this(false);
    }

    private ConversationInfoListRequest(boolean fromInit) {
        // No callback is given, and handleResponse never calls callbackResult. Results reach the
        // app only through ConversationManager.
        super(IMCMD.GET_CONVERSATION_INFO_LIST_V2.getValue());
        this.mFromInit = fromInit;
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(final ImResponse response, final Runnable done) {
        // The inbox is read back from the request that was sent, so it matches the one passed to
        // sendBatch.
        final int inbox = response.getRequest().inbox_type;
        // This is the same map that sendBatch passed as params to sendRequest, so it holds exactly
        // the ids of this batch.
        @SuppressWarnings("unchecked") final Map<String, MessageBody> msgMap = (Map<String, MessageBody>) response.getParams()[0];
        if (response.isSuccess() && checkResponse(response)) {
            // conversations whose participant list has more pages
            final Set<String> conversationIdsWithMore = new HashSet<>();
            // Parsing runs as an AsyncTask through TaskExecutor, and onResult applies what run
            // returns.
            TaskExecutor.execute(new AsyncTask<List<Pair<Pair<Conversation, Boolean>, List<ConversationMember>>>>() {
                @Override
                public List<Pair<Pair<Conversation, Boolean>, List<ConversationMember>>> run() {
                    final List<ConversationInfoV2> conversationInfoV2List = response.getResponse().body.get_conversation_info_list_v2_body.conversation_info_list;
                    if (conversationInfoV2List == null || conversationInfoV2List.isEmpty()) {
                        return null;
                    }
                    final List<Pair<Pair<Conversation, Boolean>, List<ConversationMember>>> pairs = new ArrayList<>();
                    for (ConversationInfoV2 conversationInfoV2 : conversationInfoV2List) {
                        // Server entries whose id is not in this batch are skipped, because the
                        // batch message supplies the create_time used below.
                        final MessageBody respPullMessage = msgMap.get(conversationInfoV2.conversation_id);
                        if (respPullMessage == null) {
                            continue;
                        }
                        // The factory combines the message's create_time with the server info. A
                        // null pair or a null conversation drops the entry.
                        final Pair<Conversation, Boolean> pair = ConversationFactory.createFromInfo(inbox, respPullMessage.create_time, conversationInfoV2);
                        if (pair != null && pair.first != null) {
                            List<ConversationMember> firstPageMembers = null;
                            if (conversationInfoV2.first_page_participants != null) {
                                firstPageMembers = ParticipantMapper.toMembers(pair.first.getConversationId(), conversationInfoV2.first_page_participants.participants);
                            }
                            pairs.add(new Pair<>(pair, firstPageMembers));
                            // has_more is checked for null first, so a missing flag counts as no
                            // more pages.
                            if (conversationInfoV2.first_page_participants != null && conversationInfoV2.first_page_participants.has_more != null && conversationInfoV2.first_page_participants.has_more) {
                                conversationIdsWithMore.add(conversationInfoV2.conversation_id);
                            }
                        }
                    }
                    return pairs;
                }
            }, new TaskCallback<List<Pair<Pair<Conversation, Boolean>, List<ConversationMember>>>>() {
                @Override
                public void onResult(List<Pair<Pair<Conversation, Boolean>, List<ConversationMember>>> result) {
                    // A null or empty result skips member updates and the dispatch. It still
                    // monitors, stops pulling and clears the init ids below.
                    if (result != null && !result.isEmpty()) {
                        final List<Conversation> cons = new ArrayList<>();
                        for (Pair<Pair<Conversation, Boolean>, List<ConversationMember>> item : result) {
                            cons.add(item.first.first);
                            // The set is filled in run and read here. A conversation with more
                            // pages loads its full participant list instead of storing just the
                            // first page.
                            if (conversationIdsWithMore.contains(item.first.first.getConversationId())) {
                                // The conversation is cached if absent before its full participant
                                // load starts, and its first-page members are not stored.
                                ConversationManager.getInstance().cacheIfAbsent(item.first.first);
                                new ConversationParticipantsHandler().loadParticipants(item.first.first.getConversationId(), null);
                            } else {
                                // item.second is null when the reply had no
                                // first_page_participants, and it is passed to updateMembers
                                // unchanged.
                                ConversationManager.getInstance().updateMembers(item.first.first.getConversationId(), item.second);
                            }
                        }
                        // All conversations from the batch go out in a single dispatch tagged
                        // REASON_SERVER_INFO.
                        ConversationManager.getInstance().dispatchUpdate(true, ConversationManager.REASON_SERVER_INFO, cons.toArray(new Conversation[cons.size()]));
                    }
                    ImMonitor.create(response, true).monitor();
                    // The success path passes 1 here, and the failure path passes 2.
                    ConversationCache.stopPulling(inbox, 1);
                    // Every id in the batch is released, even ids the server left out, to balance
                    // addInitFetchingConversations in sendBatch.
                    if (mFromInit && msgMap != null) {
                        ConversationCache.removeInitFetchingConversations(inbox, msgMap.keySet());
                    }
                }
            });
        } else {
            ConversationCache.stopPulling(inbox, 2);
            ImMonitor.create(response, false).monitor();
            // On this code, the conversations built locally from the messages in sendBatch are
            // dispatched in place of server data.
            if (response.getCode() == ImConstants.ResultCode.ERROR_HTTP_FAIL && conversations != null && !conversations.isEmpty()) {
                ConversationManager.getInstance().dispatchEvent(6, conversations.toArray(new Conversation[0]));
            }
            if (mFromInit) {
                if (msgMap != null) {
                    ConversationCache.removeInitFetchingConversations(inbox, msgMap.keySet());
                }
            }
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // An empty but non-null list still passes. run then returns null and the callback only
        // stops pulling and clears init ids.
        return response.getResponse().body != null && (response.getResponse().body.get_conversation_info_list_v2_body != null && response.getResponse().body.get_conversation_info_list_v2_body.conversation_info_list != null);
    }

    public static void fetch(int inbox, Map<String, MessageBody> msgMap) {
        fetch(inbox, msgMap, false);
    }

    public static void fetch(int inbox, Map<String, MessageBody> msgMap, boolean fromInit) {
        // A null or empty map sends nothing and registers no init ids.
        if (msgMap == null || msgMap.isEmpty()) {
            return;
        }
        // requests are sent in batches of 50 conversations
        Map<String, MessageBody> batch = null;
        // Example: 120 non-null entries send two batches of 50 inside the loop, then the last 20
        // after it.
        for (String key : msgMap.keySet()) {
            final MessageBody msg = msgMap.get(key);
            if (msg == null) {
                continue;
            }
            if (batch == null) {
                // A new map is made for each batch because every sent map stays referenced as its
                // request's param until the reply arrives.
                batch = new HashMap<>();
            }
            batch.put(key, msg);
            if (batch.size() == 50) {
                // Each batch needs its own request object, because conversations and mFromInit are
                // instance state that its reply reads.
                new ConversationInfoListRequest(fromInit).sendBatch(inbox, batch);
                batch = null;
            }
        }
        // This sends the remainder. When the count is an exact multiple of 50, batch is null
        // here and sendBatch returns without sending.
        new ConversationInfoListRequest(fromInit).sendBatch(inbox, batch);
    }

    private void sendBatch(final int inbox, final Map<String, MessageBody> msgMap) {
        if (msgMap == null || msgMap.isEmpty()) {
            return;
        }
        if (mFromInit) {
            // The ids are registered on the calling thread before the executor task runs, so they
            // are marked as fetching by the time fetch returns.
            ConversationCache.addInitFetchingConversations(inbox, msgMap.keySet());
        }
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // conversations is filled before sendRequest runs, ahead of any reply to this
                // request.
                conversations = new ArrayList<>();
                for (MessageBody msg : msgMap.values()) {
                    // Messages the factory cannot turn into a conversation are left out of the
                    // fallback list but are still requested below.
                    final Conversation conversation = ConversationFactory.createFromMessage(inbox, msg);
                    if (conversation != null) {
                        conversations.add(conversation);
                    }
                }

                List<GetConversationInfoV2RequestBody> infos = new ArrayList<>();
                // Each batch message adds one request entry built from its conversation id, short
                // id and type.
                for (MessageBody msg : msgMap.values()) {
                    GetConversationInfoV2RequestBody info = new GetConversationInfoV2RequestBody.Builder()
                            .conversation_id(msg.conversation_id)
                            .conversation_short_id(msg.conversation_short_id)
                            .conversation_type(msg.conversation_type)
                            .build();
                    infos.add(info);
                }
                RequestBody body = new RequestBody.Builder()
                        .get_conversation_info_list_v2_body(new GetConversationInfoListV2RequestBody(infos))
                        .build();
                sendRequest(inbox, body, null, msgMap);
            }
        });
    }
}
