/*
 * Keeps one process-wide operator that runs inbox message pulls and hands each conversation API
 * call to a fresh request or handler object. start bumps the generation, marks every sync inbox as
 * syncing and starts its initial pull. Each pull reads the stored cursor and requests pages
 * through UserMessagesRequest. It applies each page on the io executor in onPage and ends in
 * finishPull or onPullFailed. initPulling, pullAgain and ConversationCache's pulling and syncing
 * state keep at most one pull per inbox running, with one queued follow-up. Work given to
 * runAfterInit is held until no inbox is syncing, and stop must run before caches are cleared so
 * stale replies fail the generation check.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;
import com.bytedance.im.core.proto.GetMessagesByUserResponseBody;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.Participant;
import com.bytedance.im.core.proto.ParticipantUpdate;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoRequestBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the conversation side of a session: the inbox sync after login (each inbox's messages
 * are pulled with GET_MESSAGES_BY_USER from its stored cursor, saved, and the conversations they
 * belong to updated or fetched), the pulls that pushes and reconnects trigger, and the conversation
 * operations of the API, which it hands to their requests.
 */
public class ConversationOperator {
    /**
     * Messages asked for per pull page.
     */
    private static final int PULL_LIMIT = 100;
    /**
     * Reason of the first pull of an inbox after login, and of its retry.
     */
    static final int REASON_INIT = 0;
    /**
     * Source handed to MessageSaver for pulled messages.
     */
    private static final int SOURCE_PULL = 1;

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ConversationOperator sInstance;

    /**
     * Read without locking. While false, push-triggered pulls and retries are ignored, and
     * runAfterInit runs its work at once.
     */
    private volatile boolean started;
    /**
     * Bumped by start and stop, so replies of pulls from an earlier session are dropped.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Inboxes whose running pull is their initial sync.
     */
    private final Set<Integer> initPulling = new CopyOnWriteArraySet<>();
    /**
     * Inboxes to pull again once their running pull ends (a push arrived meanwhile), with the
     * reason of that later request.
     */
    private final Map<Integer, Integer> pullAgain = new ConcurrentHashMap<>();
    /**
     * Work waiting in runAfterInit for every syncing inbox to finish; runAfterInitIfDone drains it
     * and stop drops it.
     */
    private final List<Runnable> afterInit = new CopyOnWriteArrayList<>();

    public static ConversationOperator getInstance() {
        if (sInstance == null) {
            synchronized (ConversationOperator.class) {
                if (sInstance == null) {
                    sInstance = new ConversationOperator();
                }
            }
        }
        return sInstance;
    }

    private ConversationOperator() {
    }

    // ---------------------------------------------------------------------------------------
    // Session and sync
    // ---------------------------------------------------------------------------------------

    /**
     * Runs after login: fetches the server configs and starts the initial sync of every sync
     * inbox.
     */
    public void start() {
        // Incrementing first makes any reply still in flight from an earlier session fail the
        // session check in onPage, finishPull and onPullFailed.
        generation.incrementAndGet();
        // Init flags and queued follow-ups from an earlier session would otherwise carry over into
        // this one.
        initPulling.clear();
        pullAgain.clear();
        started = true;
        ImLogger.info("ConversationOperator start");
        new GetConfigsHandler().get();
        // With a null array the configs are still fetched but no pull starts.
        int[] inboxes = Strings.getSyncIndexes();
        if (inboxes == null) {
            return;
        }
        // All inboxes count as syncing before the first pull starts, so runAfterInit waits for
        // every one of them.
        for (int inbox : inboxes) {
            // An entry of -1 is skipped, here as in syncConversations and retryInitIM.
            if (inbox != -1) {
                ConversationCache.addSyncingInbox(inbox);
            }
        }
        for (int inbox : inboxes) {
            if (inbox != -1) {
                // init true records the inbox in initPulling even when a pull of it is already
                // running, so the end of that running pull counts as the end of the initial sync.
                pull(inbox, REASON_INIT, true);
            }
        }
    }

    /**
     * Runs on logout before the caches are cleared: replies of running pulls are dropped from now
     * on and queued work is forgotten.
     */
    public void stop() {
        ImLogger.info("ConversationOperator stop");
        // Clearing afterInit drops the queued work without running it, and its callers get no
        // notice.
        started = false;
        generation.incrementAndGet();
        initPulling.clear();
        pullAgain.clear();
        afterInit.clear();
    }

    /**
     * Pulls the inbox's new messages (after a push, a reconnect or a sync request). While a pull of
     * that inbox runs, another one follows it.
     */
    public void updateConversation(int inbox, int reason) {
        // Before start or after stop a push is ignored, and nothing is queued for later.
        if (!started) {
            return;
        }
        // If the inbox is already pulling, the reason is stored in pullAgain and one more pull
        // follows. Several pushes arriving meanwhile collapse into one follow-up with the latest
        // reason.
        pull(inbox, reason, false);
    }

    /**
     * Answers which of the inboxes need a pull: those neither in their initial sync nor pulling.
     */
    public void syncConversations(int[] indexes, ResultCallback<int[]> callback) {
        List<Integer> needed = new ArrayList<>();
        if (indexes != null) {
            for (int inbox : indexes) {
                // For example, indexes {0, 1, -1} with inbox 1 pulling give {0}. A null array
                // gives an empty answer.
                if (inbox != -1 && !ConversationCache.isInboxSyncing(inbox) && !ConversationCache.isPulling(inbox)) {
                    needed.add(inbox);
                }
            }
        }
        int[] result = new int[needed.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = needed.get(i);
        }
        // The answer is delivered synchronously on the calling thread, and no request is made.
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Starts the initial sync of an inbox again, unless it already ended.
     */
    public void retryInitIM(int inbox) {
        // Only finishPull adds to initEndIds, so only an inbox whose init failed or never ran is
        // started again. onPullFailed never adds the inbox.
        if (!started || inbox == -1 || ConversationCache.initEndIds.contains(inbox)) {
            return;
        }
        // Marking it syncing again holds back runAfterInit work until this retry ends.
        ConversationCache.addSyncingInbox(inbox);
        pull(inbox, REASON_INIT, true);
    }

    /**
     * Runs the work once the initial sync of every inbox has ended (successfully or not): at once
     * on the calling thread when no sync is running, else on a worker thread later.
     */
    public void runAfterInit(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // With no session or no syncing inbox, the work runs on the caller's thread, not on a
        // worker.
        if (!started || !ConversationCache.hasSyncingInbox()) {
            runnable.run();
            return;
        }
        // Adding before the check in runAfterInitIfDone means a sync that ended between the check
        // above and this add still releases the work.
        afterInit.add(runnable);
        runAfterInitIfDone();
    }

    /**
     * Brings the inbox up to date with the server (a pull), e.g. after every conversation was
     * marked read.
     */
    public void updateCursor(int inbox, int reason) {
        // Only delegates, so it gets the same started check and the same pullAgain queuing.
        updateConversation(inbox, reason);
    }

    /**
     * Fetches the server info of conversations known only from their messages.
     */
    public void loadConversations(int inboxType, Map<String, MessageBody> messages, boolean isSync) {
        // finishPull passes true here for an initial sync, whose end then waits on this fetch (see
        // hasInitFetchingConversations). onPullFailed always passes false.
        ConversationInfoListRequest.fetch(inboxType, messages, isSync);
    }

    /**
     * Fetches one conversation known only by its id.
     */
    public void loadConversation(String conversationId) {
        new ConversationInfoRequest(null).fetch(conversationId);
    }

    /**
     * The pulling check and addPulling run under the operator's lock, so two callers cannot both
     * start a pull of one inbox. An init request on a pulling inbox only sets initPulling; any
     * other request is queued in pullAgain.
     */
    private void pull(int inbox, int reason, boolean init) {
        synchronized (this) {
            if (init) {
                initPulling.add(inbox);
            }
            if (ConversationCache.isPulling(inbox)) {
                if (!init) {
                    pullAgain.put(inbox, reason);
                }
                return;
            }
            ConversationCache.addPulling(inbox);
        }
        ImCallbacks bridge = IMClient.getInstance().getBridge();
        // startPulling and onPullMsg run outside the lock, once per started pull, never for a
        // queued one.
        ConversationCache.startPulling(inbox);
        bridge.onPullMsg(inbox, reason);
        long uid = bridge.getUserId();
        // The generation is read here, so a stop before the first reply makes the whole page chain
        // drop out. The first page starts at the cursor stored for this user and inbox.
        requestPage(generation.get(), uid, inbox, reason, SnapshotStorage.getInstance().getCursor(uid, inbox));
    }

    /**
     * session, uid and the page's starting cursor are captured per request, so each reply is
     * checked against the generation that made it and knows the cursor it came from.
     */
    private void requestPage(final int session, final long uid, final int inbox, final int reason, final long cursor) {
        new UserMessagesRequest(new ResultCallback<GetMessagesByUserResponseBody>() {
            @Override
            public void onSuccess(final GetMessagesByUserResponseBody body) {
                // Storing runs on the single io thread, so pages are applied in order.
                ExecutorProvider.getIoExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onPage(session, uid, inbox, reason, cursor, body);
                        } catch (Exception e) {
                            // The pull must end either way, or the inbox would stay marked pulling.
                            ImLogger.error("ConversationOperator onPage, inbox:" + inbox, e);
                            // Any exception while storing is reported as ERROR_DB_INSERT_FAIL with
                            // the exception's text.
                            onPullFailed(session, inbox, reason, new ImError(ImConstants.ResultCode.ERROR_DB_INSERT_FAIL, e.toString()));
                        }
                    }
                });
            }

            @Override
            public void onFailure(ImError error) {
                // Request failures go straight to onPullFailed without passing through the io
                // executor.
                onPullFailed(session, inbox, reason, error);
            }
        }).pull(inbox, cursor, PULL_LIMIT);
    }

    /**
     * Saves the page's messages, moves the known conversations forward (unread counts grow for
     * new messages of others after the read index), parks the messages of unknown (or only local)
     * conversations for an info fetch, stores the cursor, and asks for the next page.
     */
    private void onPage(int session, long uid, int inbox, int reason, long cursor, GetMessagesByUserResponseBody body) {
        // A page from before the last start or stop is ignored entirely. Nothing is saved, and the
        // chain ends here without finishPull.
        if (session != generation.get()) {
            return;
        }
        // The LinkedHashSet keeps each conversation once, in order of first appearance, so a page
        // with many messages for one conversation notifies once.
        Set<String> touched = new LinkedHashSet<>();
        if (body.messages != null) {
            for (MessageBody message : body.messages) {
                if (message == null || message.conversation_id == null) {
                    continue;
                }
                // A message with status 1 is not saved, so it never counts as unread. It still
                // moves a known conversation's index and order below.
                boolean disabled = message.status != null && message.status == 1;
                MessageSaveResult result = disabled ? null : MessageSaver.save(message, true, SOURCE_PULL);
                Conversation conversation = ConversationManager.getInstance().getConversation(message.conversation_id);
                // Messages of unknown or local-only conversations are parked per inbox for the
                // info fetch at the end of the pull. A local conversation is still updated below.
                if (conversation == null || conversation.isLocal()) {
                    ConversationCache.addWaitConversation(inbox, message);
                }
                if (conversation == null) {
                    continue;
                }
                long index = value(message.index_in_conversation);
                long order = value(message.order_in_conversation);
                // Counted only when the message is newly saved, sent by someone else and past the
                // read index. With read index 10, a first save of index 12 from another user adds
                // 1. The same message pulled again adds 0, because isNew is false.
                boolean unread = result != null && result.isNew && value(message.sender) != uid
                        && index > conversation.getReadIndex();
                // A missing or zero order falls back to the index, so index 12 with no order is
                // stored as order 12. A missing create_time becomes 0.
                ConversationDao.applyNewMessage(message.conversation_id, index, order > 0 ? order : index,
                        value(message.create_time), unread ? 1 : 0);
                touched.add(message.conversation_id);
            }
        }
        // Conversations are reread from the DAO after the whole page is applied, so listeners see
        // each one's final state once.
        for (String conversationId : touched) {
            Conversation fresh = ConversationDao.getConversation(conversationId);
            if (fresh != null) {
                ConversationManager.getInstance().notifyChanged(fresh, ConversationManager.REASON_SERVER_INFO);
            }
        }
        // A missing next_cursor keeps the current cursor, and the cursor is written only when it
        // moved.
        long next = body.next_cursor != null ? body.next_cursor : cursor;
        if (next != cursor) {
            SnapshotStorage.getInstance().setCursor(uid, inbox, next);
        }
        // The inbox is still in initPulling here, because only finishPull and onPullFailed remove
        // it.
        if (initPulling.contains(inbox)) {
            IMClient.getInstance().getBridge().onIMInitPageResult(inbox, cursor, next);
        }
        // has_more alone does not continue the pull. If the cursor did not move, the next request
        // would fetch the same page again, so the pull ends instead.
        if (body.has_more != null && body.has_more && next != cursor) {
            requestPage(session, uid, inbox, reason, next);
        } else {
            finishPull(session, inbox, reason);
        }
    }

    private void finishPull(int session, int inbox, int reason) {
        if (session != generation.get()) {
            return;
        }
        // remove returns whether the inbox was present, so the init flag is read and cleared in
        // one step.
        boolean init = initPulling.remove(inbox);
        // The parked messages are taken out of the cache here. stopPulling gets 1 on this path and
        // 2 in onPullFailed.
        Map<String, MessageBody> waiting = ConversationCache.getWaitConversations().remove(inbox);
        if (waiting != null && !waiting.isEmpty()) {
            // The fetch stops the pulling state when its reply arrives.
            loadConversations(inbox, waiting, init);
        } else {
            ConversationCache.stopPulling(inbox, 1);
        }
        // By now the wait list is already handed off, so a pull started after this line parks into
        // a fresh list.
        ConversationCache.removePulling(inbox);
        if (init) {
            // Only a successful init reaches setImInit and initEndIds. A failed one stays open to
            // retryInitIM.
            SnapshotStorage.getInstance().setImInit(inbox, true);
            // Marked after the fetch above registered its ids, so the fetch's reply ends the init
            // when conversations are still being fetched; otherwise it ends here.
            ConversationCache.initEndIds.add(inbox);
            ConversationCache.removeSyncingInbox(inbox);
            if (!ConversationCache.hasInitFetchingConversations(inbox)) {
                MessageListenerHub.getInstance().onInitEnd(inbox);
            }
            // Once the last syncing inbox ends, the queued runAfterInit work is released.
            runAfterInitIfDone();
        }
        // A push that arrived during this pull starts one more pull with its reason, after all
        // state of this pull is cleared.
        Integer again = pullAgain.remove(inbox);
        if (again != null) {
            pull(inbox, again, false);
        }
    }

    private void onPullFailed(int session, int inbox, int reason, ImError error) {
        if (session != generation.get()) {
            return;
        }
        // A null error is logged with code null and reported to the bridge as ERROR_DECODE_FAIL.
        ImLogger.warn("ConversationOperator pull failed, inbox:" + inbox + ", code:" + (error == null ? null : error.getCode()));
        boolean init = initPulling.remove(inbox);
        Map<String, MessageBody> waiting = ConversationCache.getWaitConversations().remove(inbox);
        if (waiting != null && !waiting.isEmpty()) {
            // Parked messages are still fetched even though the pull failed, but never marked as
            // part of an initial sync.
            loadConversations(inbox, waiting, false);
        }
        // Unlike finishPull, the pulling state ends here at once, even when a fetch was started.
        ConversationCache.stopPulling(inbox, 2);
        ConversationCache.removePulling(inbox);
        // A failed init drops the syncing mark but sets neither initEndIds nor setImInit, so
        // runAfterInit work is released and retryInitIM can start the inbox again.
        if (init) {
            ConversationCache.removeSyncingInbox(inbox);
            IMClient.getInstance().getBridge().onIMInitResult(inbox, error == null ? ImConstants.ResultCode.ERROR_DECODE_FAIL : error.getCode());
            runAfterInitIfDone();
        }
        Integer again = pullAgain.remove(inbox);
        if (again != null) {
            pull(inbox, again, false);
        }
    }

    /**
     * Returns while any inbox syncs or nothing is queued. The copy and removeAll run under a lock
     * on afterInit, so two finishing pulls cannot both take the same work. Each runnable goes to
     * the general executor, not the io one.
     */
    private void runAfterInitIfDone() {
        if (ConversationCache.hasSyncingInbox() || afterInit.isEmpty()) {
            return;
        }
        List<Runnable> work = new ArrayList<>();
        synchronized (afterInit) {
            work.addAll(afterInit);
            afterInit.removeAll(work);
        }
        for (Runnable runnable : work) {
            ExecutorProvider.getExecutor().execute(runnable);
        }
    }

    /**
     * Treats a missing proto field as 0.
     */
    private static long value(Long value) {
        return value == null ? 0 : value;
    }

    // ---------------------------------------------------------------------------------------
    // Conversation operations
    // ---------------------------------------------------------------------------------------

    /**
     * Refreshes one conversation from the server and reports the stored result.
     */
    public void updateConversation(String conversationId, ConversationOpCallback callback) {
        // This is the same request as loadConversation, except that the caller's callback receives
        // the outcome.
        new ConversationInfoRequest(callback).fetch(conversationId);
    }

    /**
     * Each of these setters builds a core-info body with one field set and passes no
     * RequestCallback.
     */
    public void updateName(String conversationId, String name, ResultCallback<Conversation> callback) {
        updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().name(name), callback, null);
    }

    public void updateDesc(String conversationId, String desc, ResultCallback<Conversation> callback) {
        updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().desc(desc), callback, null);
    }

    public void updateIcon(String conversationId, String icon, ResultCallback<Conversation> callback) {
        updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().icon(icon), callback, null);
    }

    public void updateNotice(String conversationId, String notice, ResultCallback<Conversation> callback) {
        updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().notice(notice), callback, null);
    }

    /**
     * Sends the core-info fields set on the builder; returns the request id or -1.
     */
    long updateCoreInfo(String conversationId, UpdateConversationCoreInfoRequestBody.Builder fields,
                        ResultCallback<Conversation> callback, RequestCallback requestCallback) {
        // A new request object is made per call, so calls share no state here.
        return new ConversationCoreInfoRequest(callback).update(conversationId, fields, requestCallback);
    }

    public void setMute(String conversationId, boolean mute, ResultCallback<Conversation> callback) {
        // Only mute is set in the body; the other settings are left out.
        updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().mute(mute), callback, null);
    }

    /**
     * Sends the setting fields set on the builder; returns the request id or -1.
     */
    long updateSetting(String conversationId, UpdateConversationSettingInfoRequestBody.Builder fields,
                       ResultCallback<Conversation> callback, RequestCallback requestCallback) {
        return new ConversationSettingRequest(callback).update(conversationId, fields, requestCallback);
    }

    public void createConversation(ConversationRequest request, ConversationOpCallback callback) {
        new CreateConversationHandler(callback).handleCreateRequest(request);
    }

    public void deleteConversation(String conversationId, boolean localOnly, ResultCallback<String> callback) {
        new DeleteConversationHandler(callback).deleteConversation(conversationId, localOnly);
    }

    /**
     * -1015 for an empty list and -1017 for a conversation that is not cached, else the members
     * added.
     */
    public void addMembers(String conversationId, List<Long> memberIds, Map<String, String> ext,
                           ResultCallback<List<ConversationMember>> callback) {
        // Checks run before any request. A null or empty list fails first, then a conversation
        // missing from ConversationManager. Failures reach the callback synchronously.
        int code = checkMembers(conversationId, memberIds);
        if (code != 0) {
            fail(callback, code);
            return;
        }
        new AddParticipantsTask(callback).addParticipants(conversationId, memberIds, ext, null);
    }

    /**
     * -1015 for an empty list and -1017 for a conversation that is not cached, else the members
     * removed.
     */
    public void removeMember(String conversationId, List<Long> memberIds, Map<String, String> ext,
                             ResultCallback<List<ConversationMember>> callback) {
        int code = checkMembers(conversationId, memberIds);
        if (code != 0) {
            fail(callback, code);
            return;
        }
        new RemoveParticipantsHandler(callback).removeParticipants(conversationId, memberIds, ext, null);
    }

    public void leaveConversation(String conversationId, ResultCallback<String> callback) {
        new LeaveConversationRequest(callback).leave(conversationId, null);
    }

    /**
     * With deleteLocal the row is deleted, otherwise it is kept and marked dissolved.
     */
    public void dissolveConversation(String conversationId, boolean deleteLocal, ResultCallback<String> callback) {
        new DissolveConversationHandler(callback).dissolveConversation(conversationId, deleteLocal);
    }

    public void updateMemberRole(String conversationId, long memberId, int role, Map<String, String> ext,
                                 ResultCallback<ConversationMember> callback) {
        // Role and alias changes both send a one-element batch for memberId through updateMember.
        updateMember(conversationId, new ParticipantUpdate.Builder().user_id(memberId).role(role).build(), ext, callback);
    }

    /**
     * The name is the member's alias in the conversation.
     */
    public void updateMemberName(String conversationId, long memberId, String name, Map<String, String> ext,
                                 ResultCallback<ConversationMember> callback) {
        updateMember(conversationId, new ParticipantUpdate.Builder().user_id(memberId).alias(name).build(), ext, callback);
    }

    private void updateMember(String conversationId, final ParticipantUpdate update, Map<String, String> ext,
                              final ResultCallback<ConversationMember> callback) {
        updateMembers(conversationId, Collections.singletonList(update), ext,
                new ResultCallback<BatchUpdateConversationParticipantResponseBody>() {
                    @Override
                    public void onSuccess(BatchUpdateConversationParticipantResponseBody body) {
                        // Without a callback the reply is dropped.
                        if (callback == null) {
                            return;
                        }
                        // The batch reply may list several participants, and only the one matching
                        // the updated user_id is reported. A reply without that user becomes
                        // ERROR_OTHER, even though the request itself succeeded.
                        ConversationMember member = findMember(conversationId, body, update.user_id);
                        if (member != null) {
                            callback.onSuccess(member);
                        } else {
                            callback.onFailure(new ImError(ImConstants.ResultCode.ERROR_OTHER, "member " + update.user_id + " not updated"));
                        }
                    }

                    @Override
                    public void onFailure(ImError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }, null);
    }

    /**
     * Sends member changes; returns the request id or -1.
     */
    long updateMembers(String conversationId, List<ParticipantUpdate> updates, Map<String, String> ext,
                       ResultCallback<BatchUpdateConversationParticipantResponseBody> callback,
                       RequestCallback requestCallback) {
        return new ParticipantUpdateRequest(callback).update(conversationId, updates, ext, requestCallback);
    }

    /**
     * The member of the reply with that uid, or null.
     */
    static ConversationMember findMember(String conversationId, BatchUpdateConversationParticipantResponseBody body, Long uid) {
        // A null body, participant list or uid gives null.
        if (body == null || body.participants == null || uid == null) {
            return null;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        for (Participant participant : body.participants) {
            if (participant != null && uid.equals(participant.user_id)) {
                // The conversation type comes from the cached conversation, and is -1 when it is
                // not cached.
                return ParticipantMapper.toMember(conversationId,
                        conversation == null ? -1 : conversation.getConversationType(), participant);
            }
        }
        return null;
    }

    public void markConversationRead(String conversationId) {
        new MarkConversationReadHandler().markConversationRead(conversationId);
    }

    /**
     * Clears the conversation's messages for the current user (ConversationManager.clearMessages).
     */
    void clearMessages(String conversationId, ResultCallback<Boolean> callback) {
        new ClearConversationRequest(callback).clear(conversationId);
    }

    /**
     * 0 when members can be added to or removed from the conversation, else the failure code.
     */
    static int checkMembers(String conversationId, List<Long> uids) {
        // For example, an empty list returns ERROR_ILLEGAL_PARAMS before the conversation is
        // looked up at all.
        if (uids == null || uids.isEmpty()) {
            return ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS;
        }
        if (ConversationManager.getInstance().getConversation(conversationId) == null) {
            return ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST;
        }
        return 0;
    }

    static void fail(ResultCallback<?> callback, int code) {
        if (callback != null) {
            // The code is wrapped through ImResponse.error and ImError.fromResponse, so the
            // error's message is whatever that mapping gives for the code.
            callback.onFailure(ImError.fromResponse(ImResponse.error(code)));
        }
    }
}
