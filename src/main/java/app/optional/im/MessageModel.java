/*
 * Keeps an in-memory, sorted window of one conversation's messages, plus static operations that
 * store, send, recall and delete messages and raise the events the window hears. A caller sets the
 * observer, calls init, then loadInitialMessages, and pages with loadOlder and loadNewer. Loads
 * run on TaskExecutor and merge their pages back under the model's lock. Hub events arrive through
 * the handle methods, which change the list first and then pass the observer call to deliver,
 * where pause and resume decide when it runs. Every method that touches the list or flags
 * synchronizes on the model.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.MessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The loaded messages of one conversation (oldest first), paged from the local store and, when it
 * runs out of older messages, from the server. It hears every message event through
 * MessageListenerHub while initialised, keeps its list right, and then tells its observer. While
 * paused, observer calls are queued and delivered on resume.
 *
 * The static operations store, send, recall and delete single messages.
 */
public class MessageModel {
    /**
     * Direction values of onQueryMessage: the first page and newer pages report 2.
     */
    static final int DIRECTION_NEWER = 2;

    /**
     * Matches the ordering of MessageDao's paging queries, order index then row id, so the list
     * and the database pages agree. Example: (5, 12) sorts before (5, 30), and both sort before
     * (6, 1).
     */
    private static final Comparator<Message> ORDER = new Comparator<Message>() {
        @Override
        public int compare(Message a, Message b) {
            if (a.getOrderIndex() != b.getOrderIndex()) {
                return a.getOrderIndex() < b.getOrderIndex() ? -1 : 1;
            }
            return Long.compare(a.getRowId(), b.getRowId());
        }
    };

    private final String conversationId;
    /**
     * Guarded by the model's lock; put keeps it sorted by ORDER and free of duplicate uuids.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Observer calls made while paused, run in order by resume.
     */
    private final List<Runnable> pendingEvents = new ArrayList<>();
    private MessageObserver observer;
    /**
     * initialCount sizes the first page and batchSize each loadOlder or loadNewer page; both
     * change only to positive values.
     */
    private int initialCount = 20;
    private int batchSize = 20;
    private boolean paused;
    /**
     * loadingOlder and loadingNewer keep one load per direction at a time; a second call while one
     * runs returns at once, with no callback.
     */
    private boolean loadingOlder;
    private boolean loadingNewer;
    /**
     * Bumped by init and destroy, so the results of loads started before are dropped.
     */
    private int generation;

    public MessageModel(String conversationId) {
        this.conversationId = conversationId;
    }

    public synchronized void setObserver(MessageObserver observer) {
        this.observer = observer;
    }

    /**
     * The cached conversation, or null when it is not known.
     */
    public Conversation getConversation() {
        // Reads the ConversationManager cache on every call rather than keeping a copy.
        return ConversationManager.getInstance().getConversation(conversationId);
    }

    /**
     * A new list each call (oldest first), which the caller may change.
     */
    public synchronized List<Message> getLoadedMessages() {
        // The Message objects in the copy are the same ones the model holds.
        return new ArrayList<>(messages);
    }

    public synchronized void setBatchSize(int batchSize) {
        if (batchSize > 0) {
            this.batchSize = batchSize;
        }
    }

    /**
     * Starts over with an empty list and a first page of initialCount messages, and starts
     * hearing message events.
     */
    public synchronized void init(int initialCount) {
        // A count of 0 or less keeps the previous count, which starts at 20.
        if (initialCount > 0) {
            this.initialCount = initialCount;
        }
        // A new generation makes loads still running from before drop their results in
        // deliverOlder and deliverPage.
        generation++;
        messages.clear();
        // Clearing the flags lets new loads start at once, even though the old ones may still
        // finish; their results will be dropped.
        loadingOlder = false;
        loadingNewer = false;
        // addModel ignores a model already registered, so init can be called again to restart.
        MessageListenerHub.getInstance().addModel(this);
    }

    /**
     * Loads the newest page from the local store; the observer gets it through onQueryMessage.
     */
    public void loadInitialMessages() {
        // Generation and count are read under the lock; the query then runs without it on
        // TaskExecutor.
        final int gen;
        final int count;
        synchronized (this) {
            gen = generation;
            count = initialCount;
        }
        TaskExecutor.execute(new AsyncTask<List<Message>>() {
            @Override
            public List<Message> run() {
                // Long.MAX_VALUE for both anchors takes the newest count rows, oldest first.
                return MessageDao.getOlderMessages(conversationId, Long.MAX_VALUE, Long.MAX_VALUE, count);
            }
        }, new TaskCallback<List<Message>>() {
            @Override
            public void onResult(List<Message> page) {
                // This load sets no loading flag, so it can overlap loadNewer or another initial
                // load; merge removes duplicates by uuid.
                deliverPage(gen, page, DIRECTION_NEWER);
            }
        });
    }

    /**
     * Loads the page before the oldest loaded message: from the local store, and when it holds
     * fewer than a batch, from the server first. The observer gets it through onLoadMore.
     */
    public void loadOlder() {
        final int gen;
        final int limit;
        synchronized (this) {
            if (loadingOlder) {
                return;
            }
            loadingOlder = true;
            gen = generation;
            limit = batchSize;
        }
        TaskExecutor.execute(new AsyncTask<List<Message>>() {
            @Override
            public List<Message> run() {
                return queryOlder(limit);
            }
        }, new TaskCallback<List<Message>>() {
            @Override
            public void onResult(List<Message> page) {
                // A full local page is delivered as it is. A short page first goes to the server,
                // and fetchOlderFromServer delivers later on its own; only when it returns false,
                // with the conversation not cached, is the short page delivered here. Example:
                // with a batch of 20, 7 local rows trigger the server, while 20 rows do not.
                if (page.size() >= limit || !fetchOlderFromServer(gen, page, limit)) {
                    deliverOlder(gen, page);
                }
            }
        });
    }

    /**
     * Loads the page after the newest loaded message from the local store; the observer gets it
     * through onQueryMessage.
     */
    public void loadNewer() {
        final int gen;
        final int limit;
        final Message newest;
        synchronized (this) {
            if (loadingNewer) {
                return;
            }
            loadingNewer = true;
            gen = generation;
            limit = batchSize;
            // The anchor is fixed when the load starts; messages that join the list meanwhile do
            // not move it.
            newest = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
        TaskExecutor.execute(new AsyncTask<List<Message>>() {
            @Override
            public List<Message> run() {
                if (newest == null) {
                    // With an empty list, loadNewer takes the newest page instead, like
                    // loadInitialMessages.
                    return MessageDao.getOlderMessages(conversationId, Long.MAX_VALUE, Long.MAX_VALUE, limit);
                }
                return MessageDao.getNewerMessages(conversationId, newest.getOrderIndex(), newest.getRowId(), limit);
            }
        }, new TaskCallback<List<Message>>() {
            @Override
            public void onResult(List<Message> page) {
                // The flag is cleared before deliverPage checks the generation, so a result that
                // is then dropped clears it too.
                synchronized (MessageModel.this) {
                    loadingNewer = false;
                }
                // Reported through onQueryMessage with DIRECTION_NEWER, the same call as the first
                // page.
                deliverPage(gen, page, DIRECTION_NEWER);
            }
        });
    }

    /**
     * Observer calls are queued from now on, until resume.
     */
    public synchronized void pause() {
        // Only observer calls wait. The list keeps changing while paused, so getLoadedMessages
        // stays current.
        paused = true;
    }

    /**
     * Delivers the observer calls queued while paused, in order.
     */
    public synchronized void resume() {
        paused = false;
        // Copying and clearing first means an observer that calls pause during the loop queues its
        // later events for the next resume instead of changing this loop.
        List<Runnable> events = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        // Runs under the model's lock, like observer calls that were not queued.
        for (Runnable event : events) {
            event.run();
        }
    }

    /**
     * Stops hearing events and drops the observer and the list.
     */
    public synchronized void destroy() {
        // Removed first, so no further hub event reaches the model; loads in flight then meet a
        // new generation and drop their results.
        MessageListenerHub.getInstance().removeModel(this);
        generation++;
        observer = null;
        messages.clear();
        pendingEvents.clear();
        loadingOlder = false;
        loadingNewer = false;
    }

    /**
     * The local page before the oldest loaded message.
     */
    private List<Message> queryOlder(int limit) {
        // The oldest message is read under the lock, but the query runs without it because this
        // runs on a worker thread.
        Message oldest;
        synchronized (this) {
            oldest = messages.isEmpty() ? null : messages.get(0);
        }
        if (oldest == null) {
            return MessageDao.getOlderMessages(conversationId, Long.MAX_VALUE, Long.MAX_VALUE, limit);
        }
        return MessageDao.getOlderMessages(conversationId, oldest.getOrderIndex(), oldest.getRowId(), limit);
    }

    /**
     * Asks the server for the page before the oldest known index; once it is stored, the local
     * page is read again and delivered. False when the conversation is not known.
     */
    private boolean fetchOlderFromServer(final int gen, List<Message> localPage, final int limit) {
        // Without a cached conversation the server cannot be asked; false makes loadOlder deliver
        // the short local page itself.
        Conversation conversation = getConversation();
        if (conversation == null) {
            return false;
        }
        // The server page is anchored at the smallest non-zero index among the local page and the
        // loaded list. Example: indexes 0, 41, 38 and 50 give 38. When no message has an index,
        // the anchor stays 0.
        long anchorIndex = 0;
        List<Message> known = new ArrayList<>(localPage);
        synchronized (this) {
            known.addAll(messages);
        }
        for (Message message : known) {
            if (message.getIndex() > 0 && (anchorIndex == 0 || message.getIndex() < anchorIndex)) {
                anchorIndex = message.getIndex();
            }
        }
        // Success and failure both end here: the local store is read again and the result goes
        // through deliverOlder, which clears loadingOlder.
        final Runnable reload = new Runnable() {
            @Override
            public void run() {
                TaskExecutor.execute(new AsyncTask<List<Message>>() {
                    @Override
                    public List<Message> run() {
                        return queryOlder(limit);
                    }
                }, new TaskCallback<List<Message>>() {
                    @Override
                    public void onResult(List<Message> page) {
                        deliverOlder(gen, page);
                    }
                });
            }
        };
        new ConversationMessagesTask(new Callback<MessageBody>() {
            @Override
            public void onSuccess(MessageBody last) {
                // The task hands over the page's last message before storing the page; the local
                // page is read again once that message is stored.
                if (last == null || last.server_message_id == null || (last.status != null && last.status == 1)) {
                    // With no last message, no server id, or a status of 1, nothing is waited for
                    // and the local page is read at once.
                    reload.run();
                } else {
                    MessageSaver.runAfterSaved(last.server_message_id, reload);
                }
            }

            @Override
            public void onFailure(ImError error) {
                ImLogger.error("MessageModel loadOlder from server failed, " + error);
                // A failed fetch still delivers whatever the local store holds, so the observer
                // still gets onLoadMore.
                reload.run();
            }
        }).loadOlderMessages(conversation, anchorIndex);
        // True means the reload, not loadOlder, delivers the page.
        return true;
    }

    private synchronized void deliverOlder(int gen, final List<Message> page) {
        // A result from before init or destroy is dropped; loadingOlder is left alone because init
        // or destroy already reset it.
        if (gen != generation) {
            return;
        }
        loadingOlder = false;
        merge(page);
        // The observer gets its own list; the Message objects are shared with the model.
        final List<Message> copy = new ArrayList<>(page);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onLoadMore(copy);
                }
            }
        });
    }

    private synchronized void deliverPage(int gen, List<Message> page, final int direction) {
        if (gen != generation) {
            return;
        }
        // Merging by uuid adds only the page's new messages to an overlapping list, but the
        // observer still receives the whole page.
        merge(page);
        final List<Message> copy = new ArrayList<>(page);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onQueryMessage(copy, direction);
                }
            }
        });
    }

    // Hub events, each for every open model; a model acts only on its own conversation.

    synchronized void handleSend(final int code, final Message message) {
        // Every open model gets every event, so each one filters by conversation id.
        if (!isMine(message)) {
            return;
        }
        // A message sent again under the same uuid replaces its entry instead of adding a second
        // one.
        put(message);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onSendMessage(code, message);
                }
            }
        });
    }

    synchronized void handleAdd(final int code, final Message message) {
        if (!isMine(message)) {
            return;
        }
        put(message);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onAddMessage(code, message);
                }
            }
        });
    }

    /**
     * New messages join the list when they sort after its oldest message (older ones come with
     * loadOlder), or when the list is empty and no older page is being loaded.
     */
    synchronized void handleGet(List<Message> received, final int source) {
        // Collected first so the observer gets one call for the batch, holding only this
        // conversation's messages that joined.
        final List<Message> taken = new ArrayList<>();
        for (Message message : received) {
            if (!isMine(message)) {
                continue;
            }
            // Example: with the list starting at order index 100, a message at 120 joins, but one
            // at 90 does not, because loadOlder will bring it. A uuid already loaded always joins
            // as a replacement. With an empty list, a message joins unless an older page is
            // loading, since that load will bring it.
            boolean joins = indexOf(message.getUuid()) >= 0
                    || (messages.isEmpty() ? !loadingOlder : ORDER.compare(message, messages.get(0)) > 0);
            if (joins) {
                put(message);
                taken.add(message);
            }
        }
        // The observer hears nothing when no received message joined.
        if (taken.isEmpty()) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onGetMessage(taken, source);
                }
            }
        });
    }

    synchronized void handleUpdate(List<Message> updated) {
        final List<Message> taken = new ArrayList<>();
        for (Message message : updated) {
            // Only messages already in the list are replaced; an update for an unloaded message is
            // ignored by this model.
            if (isMine(message) && indexOf(message.getUuid()) >= 0) {
                put(message);
                taken.add(message);
            }
        }
        if (taken.isEmpty()) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onUpdateMessage(taken);
                }
            }
        });
    }

    /**
     * Only a loaded message is replaced by its recalled version.
     */
    synchronized void handleRecall(final Message message) {
        if (!isMine(message) || indexOf(message.getUuid()) < 0) {
            return;
        }
        put(message);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onRecallMessage(message);
                }
            }
        });
    }

    synchronized void handleDelete(final Message message) {
        if (!isMine(message)) {
            return;
        }
        int position = indexOf(message.getUuid());
        if (position < 0) {
            return;
        }
        // The entry is found by uuid, so the given instance need not be the one held in the list.
        messages.remove(position);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onDelMessage(message);
                }
            }
        });
    }

    synchronized void handleClear(final String clearedId, final boolean isClearUnreadOnly) {
        // Compared by id directly, since a clear carries no Message.
        if (!TextUtils.equals(conversationId, clearedId)) {
            return;
        }
        // A clear of unread only leaves the list as it is; the observer is told either way.
        if (!isClearUnreadOnly) {
            messages.clear();
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onClearMessage(clearedId, isClearUnreadOnly);
                }
            }
        });
    }

    private boolean isMine(Message message) {
        // A null message or one of another conversation is ignored.
        return message != null && TextUtils.equals(conversationId, message.getConversationId());
    }

    /**
     * A linear scan by uuid over the loaded list.
     */
    private int indexOf(String uuid) {
        for (int i = 0; i < messages.size(); i++) {
            if (TextUtils.equals(messages.get(i).getUuid(), uuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the entry with the same uuid, or adds the message, keeping the list in order.
     */
    private void put(Message message) {
        int position = indexOf(message.getUuid());
        if (position >= 0) {
            messages.set(position, message);
        } else {
            messages.add(message);
        }
        // Sorting after every change keeps the whole list in ORDER; a replaced message whose order
        // index changed moves to its new place.
        Collections.sort(messages, ORDER);
    }

    private void merge(List<Message> page) {
        for (Message message : page) {
            put(message);
        }
    }

    /**
     * Runs the observer call now, or queues it while paused. Called with the model locked.
     */
    private void deliver(Runnable event) {
        // Called while the model's lock is held, so an observer that calls back into the model's
        // synchronized methods re-enters the same lock.
        if (paused) {
            pendingEvents.add(event);
        } else {
            event.run();
        }
    }

    // Operations on single messages.

    /**
     * Stores the message locally without sending it. A message with no status yet is stored as
     * sending (1) when it still has attachments to upload (the send follows the upload), as sent
     * (2) otherwise. The open model and observers hear onAddMessage(0, message); the callback gets
     * the message, or -3001 when it could not be stored.
     */
    public static void addMessage(final Message message, final ResultCallback<Message> callback) {
        if (message == null || TextUtils.isEmpty(message.getUuid()) || TextUtils.isEmpty(message.getConversationId())) {
            // The callback hears this failure at once, on the calling thread.
            fail(callback, ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS);
            return;
        }
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                // prepareLocal may query the database for the next order index, so it runs on the
                // send executor, not on the caller's thread.
                prepareLocal(message);
                // A status the caller already set is kept.
                if (message.getMsgStatus() == ImConstants.SendStatus.NONE) {
                    message.setMsgStatus(hasPendingUpload(message) ? ImConstants.SendStatus.SENDING : ImConstants.SendStatus.SEND_SUCCESS);
                }
                return MessageDao.inst().insert(message);
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean stored) {
                // On failure the hub hears nothing, and the message keeps the status set above.
                if (!stored) {
                    fail(callback, ImConstants.ResultCode.ERROR_DB_INSERT_FAIL);
                    return;
                }
                // The hub is told before the callback, so models and observers already have the
                // message when the caller hears success.
                MessageListenerHub.getInstance().onAddMessage(0, message);
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }
        }, ExecutorProvider.getSendMsgExecutor());
    }

    /**
     * Sends the message: it is stored with status 1 (sending) and the open model and observers
     * hear onSendMessage(0, message); then the server's answer sets status 2 (with server id and
     * index) or 3, which is stored and heard through onUpdateMessage before the callback gets the
     * message or the error. A null message fails with -1015, an unknown conversation with -1017.
     */
    public static void sendMessage(final Message message, final ResultCallback<Message> callback) {
        if (message == null) {
            fail(callback, ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS);
            return;
        }
        // The conversation must be in ConversationManager's cache before anything is stored.
        final Conversation conversation = ConversationManager.getInstance().getConversation(message.getConversationId());
        if (conversation == null) {
            fail(callback, ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST);
            return;
        }
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                prepareLocal(message);
                // Stored as sending whatever status it had, so a failed message sent again is
                // stored as sending again.
                message.setMsgStatus(ImConstants.SendStatus.SENDING);
                return MessageDao.inst().insert(message);
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean stored) {
                if (!stored) {
                    // Only the in-memory status changes, since no row was written.
                    message.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                    fail(callback, ImConstants.ResultCode.ERROR_DB_INSERT_FAIL);
                    return;
                }
                // The hub hears of the message before the request starts, so open lists show it as
                // sending at once.
                MessageListenerHub.getInstance().onSendMessage(0, message);
                new SendMessageRequest(new ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message sent) {
                        // insert updates the row when the uuid is already stored; its result is
                        // not checked.
                        MessageDao.inst().insert(sent);
                        // The conversation moves forward to the sent message, as for a pulled one.
                        ConversationDao.applyNewMessage(sent.getConversationId(), sent.getIndex(), sent.getOrderIndex(), sent.getCreatedAt(), 0);
                        // The conversation is read back from the database so the notification
                        // carries the values applyNewMessage just wrote.
                        ConversationManager.getInstance().notifyChanged(ConversationDao.getConversation(sent.getConversationId()),
                                ConversationManager.REASON_SERVER_INFO);
                        MessageListenerHub.getInstance().onUpdateMessage(sent);
                        if (callback != null) {
                            callback.onSuccess(sent);
                        }
                    }

                    @Override
                    public void onFailure(ImError error) {
                        // The failed status is stored on the original message and heard as an
                        // update, so open lists show it as failed.
                        message.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                        MessageDao.inst().insert(message);
                        MessageListenerHub.getInstance().onUpdateMessage(message);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }).sendMessage(conversation, message);
            }
        }, ExecutorProvider.getSendMsgExecutor());
    }

    /**
     * Recalls the message through RecallMessageHandler (on the server when it was sent, else
     * locally); the current user is recorded as the recaller.
     */
    public static void recallMessage(final Message message, final ResultCallback<Message> callback) {
        if (message == null) {
            fail(callback, ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS);
            return;
        }
        // The recaller's uid goes into ext before the handler runs and is removed when the recall
        // fails, so a failed recall leaves ext as it was.
        final String recallUidKey = "s:recall_uid";
        // getExt is changed in place, so the caller's own message carries the key while the recall
        // runs.
        message.getExt().put(recallUidKey, String.valueOf(IMClient.getInstance().getBridge().getUserId()));
        new RecallMessageHandler(new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(ImError error) {
                message.getExt().remove(recallUidKey);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        }).recallMessage(message);
    }

    /**
     * Deletes the message through DeleteMessageHandler (also on the server unless isLocal).
     */
    public static void deleteMessage(Message message, boolean isLocal, ResultCallback<Message> callback) {
        if (message == null) {
            fail(callback, ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS);
            return;
        }
        // callback may be null here; it is passed to the handler as it is.
        new DeleteMessageHandler(callback).deleteMessage(message, isLocal);
    }

    /**
     * Stores the message with its uploaded attachments and status; the open model and observers
     * hear onUpdateMessage.
     */
    public static void updateAfterUpload(final Message message) {
        // A null message is ignored without any event.
        if (message == null) {
            return;
        }
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                // The result of insert is not checked: the hub hears the update even when nothing
                // was stored.
                return MessageDao.inst().insert(message);
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean stored) {
                MessageListenerHub.getInstance().onUpdateMessage(message);
            }
        }, ExecutorProvider.getSendMsgExecutor());
    }

    /**
     * Fills what a locally made message lacks before it is stored: sender, time, and an order
     * index after the conversation's newest message.
     */
    private static void prepareLocal(Message message) {
        // 0 counts as unset for sender, time and order index; values the caller set are kept.
        if (message.getSender() == 0) {
            message.setSender(IMClient.getInstance().getBridge().getUserId());
        }
        if (message.getCreatedAt() == 0) {
            message.setCreatedAt(System.currentTimeMillis());
        }
        // A server index wins. Otherwise the order index is one past the largest stored for the
        // conversation, deleted rows included. Example: a maximum of 57 gives 58, and an empty
        // conversation gives 1.
        if (message.getOrderIndex() == 0) {
            message.setOrderIndex(message.getIndex() > 0 ? message.getIndex()
                    : MessageDao.getMaxOrderIndex(message.getConversationId()) + 1);
        }
    }

    /**
     * True when an attachment has no URL yet.
     */
    private static boolean hasPendingUpload(Message message) {
        List<AttachmentData> attachments = message.getAttachments();
        if (attachments == null) {
            return false;
        }
        for (AttachmentData attachment : attachments) {
            // A null attachment does not count as pending; any other status than 3 does.
            if (attachment != null && attachment.getStatus() != 3) {
                return true;
            }
        }
        return false;
    }

    private static void fail(ResultCallback<Message> callback, int code) {
        if (callback != null) {
            // The code is wrapped in an ImResponse and turned into an ImError before the callback
            // gets it.
            callback.onFailure(ImError.fromResponse(ImResponse.error(code)));
        }
    }
}
