/*
 * Holds the current user's conversations in a concurrent map keyed by id, and fans every change
 * out to registered observers and then to EventBus. Writers persist first and then call add,
 * removeConversation, notifyChanged and the like. Those replace or drop the cached instance before
 * dispatching, so an observer reading the cache sees the new state. dispatchUpdate and
 * dispatchEvent move the database write onto the IO executor and reread the stored row, and what
 * they report depends on whether the update or the insert succeeded. Member events rebuild the
 * cached conversation's member ids and own member through applyMembers before notifying. init must
 * run before reads, and reset clears only the cache.
 */
package app.optional.im;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversations of the logged-in user in memory, loaded from ConversationDao at init, and the
 * hub that tells observers about every change. Handlers write the database themselves and then
 * report here; the manager replaces its cached copy and notifies. Observers are called on the
 * reporting thread (one event at a time), in order of priority (highest first); ConversationModel
 * listeners hear the same events through EventBus.
 */
public class ConversationManager {

    /**
     * What ConversationManager reports. ConversationObservers and ConversationDataSource implement
     * it; ConversationModel hears the same events through EventBus as a ConversationListener.
     */
    public interface Observer {
        /**
         * Every observer gets the same map instance that getAllConversation loaded, not a copy.
         */
        void onQueryConversation(Map<String, Conversation> conversations);

        void onDeleteConversation(Conversation conversation);

        /**
         * reason: 1 members added, 2 last or mention message deleted / messages cleared, 3 read,
         * 5 server data (info, core or setting change, pulled messages), 6 built locally, 7 member
         * list loaded, 8 members removed, 9 draft, 10 local ext.
         */
        void onUpdateConversation(Conversation conversation, int reason);

        void onCreateConversation(Conversation conversation);

        void onDissolveConversation(Conversation conversation);

        void onLeaveConversation(Conversation conversation);

        void onLoadMember(String conversationId, List<ConversationMember> members);

        void onUpdateMembers(List<ConversationMember> members);

        void onAddMembers(List<ConversationMember> members);

        void onRemoveMembers(List<ConversationMember> members);

        void onConversationStatusChange(String conversationId, int status);

        /**
         * Read only by addObserver when an observer is registered. Higher values are inserted
         * earlier and called first, and a value that changes later does not reorder the list.
         */
        int getPriority();

        void onInboxChanged(String conversationId, int inboxType, List<Long> inboxes);
    }

    /**
     * Reason codes match the table on onUpdateConversation; syncUpdateConversation reports server
     * writes with 5.
     */
    static final int REASON_MESSAGE_DELETED = 2;
    static final int REASON_SERVER_INFO = 5;

    private static volatile ConversationManager sInstance;

    /**
     * Holds the shared instances that getConversation returns, so mutating a returned object
     * changes the cache. ConcurrentHashMap lets readers on other threads iterate while workers
     * write, and it rejects null keys, which is why every writer checks the id first.
     */
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so dispatch can iterate a stable snapshot while observers are added or
     * removed on other threads.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * Serialises dispatch, so the event loops of different threads never interleave.
     */
    private final Object dispatchLock = new Object();

    public static ConversationManager getInstance() {
        if (sInstance == null) {
            synchronized (ConversationManager.class) {
                if (sInstance == null) {
                    sInstance = new ConversationManager();
                }
            }
        }
        return sInstance;
    }

    private ConversationManager() {
    }

    /**
     * Loads every stored conversation of the logged-in user into memory. Runs on login, after
     * reset and before ConversationOperator.start.
     */
    public void init() {
        // Clearing before putAll ensures conversations of a previous login, or rows deleted since,
        // do not survive into the new session.
        conversations.clear();
        conversations.putAll(loadAll());
        ImLogger.info("ConversationManager init, count:" + conversations.size());
        // resetState turned the message hub off; the logged-in session may hear message events.
        MessageListenerHub.enabled = true;
    }

    /**
     * Forgets the conversations. Observers stay registered across logins.
     */
    public void reset() {
        conversations.clear();
    }

    /**
     * The cached, shared instance, or null. Memory only.
     */
    public Conversation getConversation(String conversationId) {
        // Besides returning null for a blank id, this keeps a null key away from
        // ConcurrentHashMap.get, which would throw.
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        return conversations.get(conversationId);
    }

    /**
     * The conversations in list order: stuck on top first, then the most recent activity (last
     * message, draft or update) first, unless IMClient has a comparator. Conversations the bridge
     * reports invalid are left out. Never null.
     */
    public List<Conversation> getConversations() {
        // getCachedConversations builds a fresh ArrayList, so sorting it never touches the map.
        List<Conversation> list = getCachedConversations();
        // A comparator set on IMClient replaces the default order entirely; it is not combined
        // with it.
        Comparator<Conversation> comparator = IMClient.getInstance().getConversationComparator();
        Collections.sort(list, comparator != null ? comparator : DEFAULT_ORDER);
        return list;
    }

    /**
     * The cached conversations in no particular order, without sorting. Never null.
     */
    public List<Conversation> getCachedConversations() {
        List<Conversation> list = new ArrayList<>();
        ImCallbacks bridge = IMClient.getInstance().getBridge();
        for (Conversation conversation : conversations.values()) {
            // Validity is asked of the bridge on every call, so a conversation can drop out of or
            // return to the list without any cache change.
            if (bridge.isConversationValid(conversation)) {
                list.add(conversation);
            }
        }
        return list;
    }

    /**
     * Reloads every conversation from the database off the calling thread and reports them all
     * through onQueryConversation.
     */
    public void getAllConversation() {
        // Runs on the general executor, unlike the write paths in this class, which use the IO
        // executor.
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, Conversation> loaded = loadAll();
                // Two steps instead of clear and putAll: cached ids without a row are dropped,
                // then the rest are replaced with fresh instances. A concurrent reader therefore
                // never sees a briefly empty map.
                conversations.keySet().retainAll(loaded.keySet());
                conversations.putAll(loaded);
                dispatch(new Event() {
                    @Override
                    public void fire(Observer observer) {
                        observer.onQueryConversation(loaded);
                    }
                });
            }
        });
    }

    /**
     * Every stored conversation by id.
     */
    private static Map<String, Conversation> loadAll() {
        // Rows with a null conversation or blank id are skipped. If two rows share an id, the
        // later one wins.
        Map<String, Conversation> loaded = new HashMap<>();
        for (Conversation conversation : ConversationDao.getAllConversations()) {
            if (conversation != null && !TextUtils.isEmpty(conversation.getConversationId())) {
                loaded.put(conversation.getConversationId(), conversation);
            }
        }
        return loaded;
    }

    /**
     * Caches a conversation whose row was just written and reports it as created.
     */
    public void add(final Conversation conversation) {
        // cache returns false for a null conversation or a blank id; then nothing is cached or
        // reported.
        if (!cache(conversation)) {
            return;
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onCreateConversation(conversation);
            }
        });
        // Observers are all called before EventBus hears the event.
        EventBus.getInstance().onCreateConversation(conversation);
    }

    /**
     * Drops a conversation whose row was deleted and reports it.
     */
    public void removeConversation(final Conversation conversation) {
        // Removal is by id and does not check that the conversation was cached, so an uncached
        // conversation is still reported as deleted.
        if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return;
        }
        conversations.remove(conversation.getConversationId());
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onDeleteConversation(conversation);
            }
        });
        EventBus.getInstance().onConversationRemoved(conversation);
    }

    /**
     * Reports a dissolved conversation.
     */
    public void notifyDissolved(final Conversation conversation) {
        // The cached entry is left in place; only observers and EventBus are told.
        if (conversation == null) {
            return;
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onDissolveConversation(conversation);
            }
        });
        EventBus.getInstance().onConversationDissolved(conversation);
    }

    /**
     * Reports a left conversation, after its row was deleted.
     */
    void notifyLeft(final Conversation conversation) {
        if (conversation == null) {
            return;
        }
        // Drops the cached entry before reporting, so observers looking it up get null.
        conversations.remove(conversation.getConversationId());
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onLeaveConversation(conversation);
            }
        });
        // EventBus gets the same onConversationRemoved call as for a deletion; only the Observer
        // callback tells leave and delete apart.
        EventBus.getInstance().onConversationRemoved(conversation);
    }

    /**
     * Replaces the cached copy with the given instance (usually a fresh database read) and reports
     * the update. A null conversation is ignored.
     */
    public void notifyChanged(final Conversation conversation, final int reason) {
        // put replaces whatever instance was cached, so code still holding the old object keeps a
        // stale copy.
        if (!cache(conversation)) {
            return;
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onUpdateConversation(conversation, reason);
            }
        });
        EventBus.getInstance().onConversationChanged(conversation, reason);
    }

    /**
     * Each element is cached and dispatched on its own, so observers get one event per
     * conversation. Null elements are skipped by cache.
     */
    public void notifyChanged(int reason, Conversation... conversations) {
        if (conversations == null) {
            return;
        }
        for (Conversation conversation : conversations) {
            notifyChanged(conversation, reason);
        }
    }

    /**
     * Same as notifyChanged. It gives the manager the Observer-shaped entry point for update
     * reports.
     */
    public void onUpdateConversation(Conversation conversation, int reason) {
        notifyChanged(conversation, reason);
    }

    /**
     * Conversations built from server info: with persist, each is written off the calling thread
     * first, then cached and reported (created when its row is new, else updated with the reason).
     */
    public void dispatchUpdate(boolean persist, final int reason, final Conversation... updated) {
        if (updated == null || updated.length == 0) {
            return;
        }
        // Without persist, the objects are cached as given and always reported as updated, never
        // as created, even when the id was unknown.
        if (!persist) {
            notifyChanged(reason, updated);
            return;
        }
        // The method returns before anything is written. Observers then hear the events on the IO
        // thread, one conversation after another in array order.
        ExecutorProvider.getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // When both update and insert fail for a conversation, store reports nothing and
                // leaves the cache as it was.
                for (Conversation conversation : updated) {
                    store(conversation, reason);
                }
            }
        });
    }

    /**
     * Conversations built locally from messages when the server info could not be had. Those not
     * known yet are stored and reported as created; known ones are only reported as updated,
     * keeping their cached data.
     */
    public void dispatchEvent(final int reason, final Conversation... built) {
        if (built == null || built.length == 0) {
            return;
        }
        ExecutorProvider.getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (Conversation conversation : built) {
                    if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
                        continue;
                    }
                    // When the id is cached, the built object is discarded and the cached instance
                    // is reported again with the reason. Local data never overwrites what the
                    // cache already holds.
                    Conversation cached = getConversation(conversation.getConversationId());
                    if (cached != null) {
                        notifyChanged(cached, reason);
                    } else if (ConversationDao.insertConversation(conversation)) {
                        add(reread(conversation));
                    }
                }
            }
        });
    }

    /**
     * Writes the conversation and caches it before returning, then reports it. Called on a worker
     * thread.
     */
    public void syncUpdateConversation(Conversation conversation) {
        // Same checks as store, but it runs on the calling thread, so the write and the cache
        // update are done when this returns.
        if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return;
        }
        store(conversation, REASON_SERVER_INFO);
    }

    /**
     * Updates the conversation's row and reports it as updated, or inserts a new row and reports
     * it as created.
     */
    private void store(Conversation conversation, int reason) {
        if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return;
        }
        // A successful update goes to the updated path. Otherwise insert is tried. Example: a
        // conversation with no row yet gives update false and insert true, and add then reports it
        // as created.
        if (ConversationDao.updateConversation(conversation)) {
            notifyChanged(reread(conversation), reason);
        } else if (ConversationDao.insertConversation(conversation)) {
            add(reread(conversation));
        }
    }

    /**
     * The stored row of a conversation that was just written, with its last message, members and
     * mentions read from their stores; the given object if the row cannot be read.
     */
    private static Conversation reread(Conversation conversation) {
        // The cache then holds the stored form rather than the caller's object. If the read fails,
        // the written object itself is cached.
        Conversation stored = ConversationDao.getConversation(conversation.getConversationId());
        return stored != null ? stored : conversation;
    }

    /**
     * Caches a conversation only when none is cached under its id yet, without reporting it. Used
     * when a participant fetch must find a conversation that is about to be stored.
     */
    void cacheIfAbsent(Conversation conversation) {
        if (conversation != null && !TextUtils.isEmpty(conversation.getConversationId())) {
            // putIfAbsent keeps any instance already cached, and no observer or EventBus event is
            // fired.
            conversations.putIfAbsent(conversation.getConversationId(), conversation);
        }
    }

    public void markRead(String conversationId) {
        // Only delegates; the cache and observers are updated by whatever ConversationOperator
        // reports back.
        ConversationOperator.getInstance().markConversationRead(conversationId);
    }

    /**
     * Clears the conversation's messages for the current user on the server, then locally: the
     * messages and mention records are deleted and the row is reset to read, with no last
     * message. -1017 when the conversation is not cached.
     */
    public void clearMessages(String conversationId, ResultCallback<Boolean> callback) {
        ConversationOperator.getInstance().clearMessages(conversationId, callback);
    }

    /**
     * The full member list of a conversation, already stored by the caller.
     */
    public void setMembers(final String conversationId, final List<ConversationMember> members) {
        // The cache is updated only when the conversation is already cached. Observers and
        // EventBus are told in every case, even for an unknown id.
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            applyMembers(conversation, members);
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onLoadMember(conversationId, members);
            }
        });
        EventBus.getInstance().onMembersChanged(conversationId, members);
    }

    /**
     * The complete member list that came with the server info of a conversation: it replaces the
     * stored members (off the calling thread) and the cached ones. A null list is ignored.
     */
    public void updateMembers(final String conversationId, final List<ConversationMember> members) {
        if (TextUtils.isEmpty(conversationId) || members == null) {
            return;
        }
        ExecutorProvider.getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = getConversation(conversationId);
                // -1 when the conversation is not cached, which makes insertOrUpdateMembers keep
                // each member's own type.
                int type = conversation == null ? -1 : conversation.getConversationType();
                // Clearing before saving makes this a replacement, not a merge: uids missing from
                // the new list lose their rows.
                ConversationMemberDao.clearMembers(conversationId);
                ConversationMemberDao.saveMembers(conversationId, type, members);
                // setMembers then updates the cache and notifies from the IO thread.
                setMembers(conversationId, members);
            }
        });
    }

    /**
     * Members that were added (already stored by the caller).
     */
    public void onAddMembers(final List<ConversationMember> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // The conversation is found through the first member's id, so all members in the list are
        // taken to belong to that one conversation.
        Conversation conversation = getConversation(members.get(0).getConversationId());
        if (conversation != null) {
            // New members go first, then the existing ids wrapped by memberOf. applyMembers keeps
            // the first object per uid, so a re-added uid keeps the new data. Example: existing
            // [1, 2], added [2, 3] gives [2, 3, 1, 2] and ids [2, 3, 1].
            List<ConversationMember> all = new ArrayList<>(members);
            if (conversation.getMemberIds() != null) {
                for (Long uid : conversation.getMemberIds()) {
                    all.add(memberOf(conversation, uid));
                }
            }
            applyMembers(conversation, all);
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onAddMembers(members);
            }
        });
        EventBus.getInstance().onAddMembers(members);
    }

    /**
     * Members that were removed (already deleted by the caller).
     */
    public void onRemoveMembers(final List<ConversationMember> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        Conversation conversation = getConversation(members.get(0).getConversationId());
        // When the cached conversation has no member id list, nothing is rebuilt; only the events
        // are fired.
        if (conversation != null && conversation.getMemberIds() != null) {
            // Uids are boxed to Long, so contains compares by value. Every remaining id is checked
            // against the whole removed list.
            List<Long> removed = new ArrayList<>();
            for (ConversationMember member : members) {
                removed.add(member.getUid());
            }
            List<ConversationMember> rest = new ArrayList<>();
            // Survivors keep the order of the existing ids. Only the current user's member object
            // survives with its data; the others become uid-only members.
            for (Long uid : conversation.getMemberIds()) {
                if (!removed.contains(uid)) {
                    rest.add(memberOf(conversation, uid));
                }
            }
            applyMembers(conversation, rest);
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onRemoveMembers(members);
            }
        });
        EventBus.getInstance().onMembersRemoved(members);
    }

    /**
     * Members whose role, alias or silent time changed (already stored by the caller).
     */
    void onUpdateMembers(final List<ConversationMember> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        Conversation conversation = getConversation(members.get(0).getConversationId());
        // Only the current user's own member object is swapped in the cache. Member ids are left
        // alone because an update does not change who belongs.
        long self = IMClient.getInstance().getBridge().getUserId();
        if (conversation != null) {
            for (ConversationMember member : members) {
                if (member.getUid() == self) {
                    conversation.setMember(member);
                }
            }
        }
        dispatch(new Event() {
            @Override
            public void fire(Observer observer) {
                observer.onUpdateMembers(members);
            }
        });
        // EventBus hears updates through onMembersLoaded, not through a separate update call.
        EventBus.getInstance().onMembersLoaded(members);
    }

    public void addObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        // The contains check, the index search and the insert must happen as one step against
        // other addObserver calls. removeObserver does not take this lock, since a single
        // copy-on-write remove is atomic on its own.
        synchronized (observers) {
            if (observers.contains(observer)) {
                return;
            }
            int index = 0;
            // Using >= puts a newcomer after existing observers of equal priority, so ties keep
            // registration order. Example: priorities [10, 5, 5]; adding 5 gives index 3, adding 7
            // gives index 1.
            while (index < observers.size() && observers.get(index).getPriority() >= observer.getPriority()) {
                index++;
            }
            observers.add(index, observer);
        }
    }

    public void removeObserver(Observer observer) {
        if (observer != null) {
            // Removal matches by equals; removing an observer that is not registered does nothing.
            observers.remove(observer);
        }
    }

    /**
     * Sets the member ids and the current user's own member of a conversation from a member list.
     */
    static void applyMembers(Conversation conversation, List<ConversationMember> members) {
        // Ids keep first-seen order; null members and repeated uids are skipped. The own member is
        // the first entry with the current user's uid.
        List<Long> ids = new ArrayList<>();
        ConversationMember self = null;
        long uid = IMClient.getInstance().getBridge().getUserId();
        if (members != null) {
            for (ConversationMember member : members) {
                if (member == null || ids.contains(member.getUid())) {
                    continue;
                }
                ids.add(member.getUid());
                if (member.getUid() == uid) {
                    self = member;
                }
            }
        }
        // Null or empty members leave the conversation with an empty id list and no own member.
        conversation.setMemberIds(ids);
        conversation.setMember(self);
    }

    /**
     * The conversation's own member for the current user, or a member holding only the uid.
     */
    private static ConversationMember memberOf(Conversation conversation, long uid) {
        // Only the current user's full member is reused. Every other uid becomes a bare member
        // holding id, type and uid, with role 0 and no alias.
        ConversationMember own = conversation.getMember();
        if (own != null && own.getUid() == uid) {
            return own;
        }
        ConversationMember member = new ConversationMember();
        member.setConversationId(conversation.getConversationId());
        member.setConversationType(conversation.getConversationType());
        member.setUid(uid);
        return member;
    }

    /**
     * Returning false tells every caller to skip the dispatch. A valid conversation always
     * replaces the cached entry.
     */
    private boolean cache(Conversation conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return false;
        }
        conversations.put(conversation.getConversationId(), conversation);
        return true;
    }

    /**
     * Lets dispatch wrap any observer callback with the same locking and error handling.
     */
    private interface Event {
        void fire(Observer observer);
    }

    /**
     * Calls every observer on the calling thread; events from different threads are delivered one
     * at a time.
     */
    private void dispatch(Event event) {
        // Observers run while the lock is held, so one that blocks delays every other dispatch.
        // Because Java monitors are reentrant, an observer that triggers another dispatch on the
        // same thread gets the nested event delivered before the outer loop ends.
        synchronized (dispatchLock) {
            for (Observer observer : observers) {
                try {
                    event.fire(observer);
                } catch (Exception e) {
                    ImLogger.error("ConversationManager observer failed", e);
                }
            }
        }
    }

    private static long activityTime(Conversation conversation) {
        // The latest of update time, draft time and last message time. Example: updated 100, draft
        // 0, last message 250 gives 250.
        long time = Math.max(conversation.getUpdatedTime(), conversation.getDraftTime());
        if (conversation.getLastMessage() != null) {
            time = Math.max(time, conversation.getLastMessage().getCreatedAt());
        }
        return time;
    }

    private static final Comparator<Conversation> DEFAULT_ORDER = new Comparator<Conversation>() {
        @Override
        public int compare(Conversation a, Conversation b) {
            // A conversation without setting info counts as not stuck on top.
            boolean topA = a.getSettingInfo() != null && a.getSettingInfo().isStickTop();
            boolean topB = b.getSettingInfo() != null && b.getSettingInfo().isStickTop();
            if (topA != topB) {
                return topA ? -1 : 1;
            }
            // Arguments are swapped for a descending order. Example: a at 100 and b at 200 gives
            // compare(200, 100) = 1, so b comes first.
            int byTime = Long.compare(activityTime(b), activityTime(a));
            if (byTime != 0) {
                return byTime;
            }
            // The id tie-break makes the order total, so equal times sort the same on every call.
            // Cached conversations always have non-empty ids.
            return a.getConversationId().compareTo(b.getConversationId());
        }
    };
}
