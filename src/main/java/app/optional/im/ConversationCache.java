/*
 * Keeps process-wide, thread-safe bookkeeping for conversation loading: flag sets that mark
 * inboxes as pulling or syncing and conversations as being fetched or having members loaded, plus
 * queues of conversations whose loading is deferred. Deferred entries sit per inbox in
 * waitConversations or as bare ids in waitConversationIds, and flushWaitConversations drains both
 * into ConversationOperator. A separate per-inbox list tracks conversations still being fetched
 * during init; when a removal leaves it empty and the inbox is in initEndIds, MessageListenerHub
 * receives onInitEnd. All state is static, so every caller shares one copy.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.MessageBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConversationCache {
    /**
     * Inboxes for which startPulling sent a start notice; stopPulling sends the matching end
     * notice only while the inbox is still here.
     */
    private static final Set<Integer> sGlobalPullingFlagSet = new CopyOnWriteArraySet<>();
    private static final Set<String> gettingConversationIds = new CopyOnWriteArraySet<>();
    private static final Set<Integer> syncingInboxIds = new CopyOnWriteArraySet<>();
    private static final Set<Integer> pullingIds = new CopyOnWriteArraySet<>();
    private static final Set<String> membersLoadingIds = new CopyOnWriteArraySet<>();
    /**
     * Maps inbox type to a map from conversation id to the body needed to load it; the inner maps
     * are ConcurrentHashMaps created by addWaitConversation.
     */
    private static final Map<Integer, Map<String, MessageBody>> waitConversations = new ConcurrentHashMap<>();
    private static final Set<String> waitConversationIds = new CopyOnWriteArraySet<>();
    /**
     * The inner lists are ArrayLists and are only touched inside the synchronized init-fetching
     * methods below.
     */
    private static final Map<Integer, List<String>> initFetchingConversations = new ConcurrentHashMap<>();
    /**
     * Only inboxes in this set get onInitEnd when their init-fetching list becomes empty.
     */
    public static final Set<Integer> initEndIds = new CopyOnWriteArraySet<>();
    public static final Set<Integer> sInitEndInboxSet = new CopyOnWriteArraySet<>();

    /**
     * Acts only when logMode is 2: it marks the inbox and notifies with changed type 0. In other
     * modes nothing is marked, so a later stopPulling notifies nothing either.
     */
    public static void startPulling(int inboxType) {
        if (IMClient.getInstance().getOptions().logMode == 2) {
            sGlobalPullingFlagSet.add(inboxType);
            IMClient.getInstance().getBridge().onGlobalPulling(inboxType, 0);
        }
    }

    public static void stopPulling(int inboxType,int result) {
        // Sends result once per startPulling; a repeated stop, or a stop with no start, is silent.
        if (sGlobalPullingFlagSet.contains(inboxType)) {
            sGlobalPullingFlagSet.remove(inboxType);
            IMClient.getInstance().getBridge().onGlobalPulling(inboxType, result);
        }
    }

    /**
     * initFetchingConversations, initEndIds and sInitEndInboxSet are left as they are, so init
     * tracking survives a clear.
     */
    public static void clearAll() {
        sGlobalPullingFlagSet.clear();
        gettingConversationIds.clear();
        syncingInboxIds.clear();
        pullingIds.clear();
        waitConversations.clear();
        membersLoadingIds.clear();
        waitConversationIds.clear();
    }

    public static void checkWait() {
        // Loads the deferred batches with isSync false.
        flushWaitConversations(false);
    }

    /**
     * Deferred per-inbox batches are loaded first with the given isSync flag, then single ids one
     * at a time. Each entry is taken out as it is loaded, so one added meanwhile waits for the
     * next flush.
     */
    public static void flushWaitConversations(boolean isSync) {
        if (!waitConversations.isEmpty()) {
            Set<Integer> keys = waitConversations.keySet();
            // A ConcurrentHashMap key view tolerates removal while it is iterated, so taking each
            // batch out inside the loop does not throw.
            for (Integer inboxType : keys) {
                ConversationOperator.getInstance().loadConversations(inboxType, takeWaitConversations(inboxType), isSync);
            }
        }

        if (!waitConversationIds.isEmpty()) {
            // CopyOnWriteArraySet iterates a snapshot, so removing the current id inside the loop
            // is allowed.
            for (String conversationId : waitConversationIds) {
                waitConversationIds.remove(conversationId);
                ConversationOperator.getInstance().loadConversation(conversationId);
            }
        }
    }

    /**
     * Takes an inbox's deferred batch out under the same lock as addWaitConversation, so no body
     * is put into a batch that is already being loaded.
     */
    private static synchronized Map<String, MessageBody> takeWaitConversations(int inboxType) {
        return waitConversations.remove(inboxType);
    }

    public static boolean hasWaitConversations(int inboxType) {
        // An inbox whose map was emptied by removeWaitConversation counts as having none.
        return waitConversations.containsKey(inboxType) && !waitConversations.get(inboxType).isEmpty();
    }

    public static boolean hasWaitConversation(int inboxType, String conversationId) {
        return waitConversations.containsKey(inboxType) && waitConversations.get(inboxType) != null && waitConversations.get(inboxType).containsKey(conversationId);
    }

    /**
     * Returns the shared map itself, not a copy, so changes made through it act on the cache
     * directly.
     */
    public static Map<Integer, Map<String, MessageBody>> getWaitConversations() {
        return waitConversations;
    }

    public static Map<Integer, List<String>> getInitFetchingConversations() {
        return initFetchingConversations;
    }

    public static synchronized void addWaitConversation(int inboxType, MessageBody messageBody) {
        // Bodies missing an id, a short id or a type are dropped without notice.
        if (messageBody.conversation_id == null || messageBody.conversation_short_id == null || messageBody.conversation_type == null) {
            return;
        }

        // Creates the per-inbox map on first use; the lock keeps two first adds from each creating
        // one. A repeated conversation id replaces the earlier body, so the latest one wins.
        if (waitConversations.get(inboxType) == null) {
            Map<String, MessageBody> waitMap = new ConcurrentHashMap<>();
            waitMap.put(messageBody.conversation_id, messageBody);
            waitConversations.put(inboxType, waitMap);
        } else {
            waitConversations.get(inboxType).put(messageBody.conversation_id, messageBody);
        }
    }

    /**
     * A null message is ignored; the body copies only the id, short id, type and creation time.
     */
    public static void addWaitConversation(int inboxType, Message message) {
        if (message == null) {
            return;
        }

        MessageBody body = new MessageBody.Builder()
                .conversation_id(message.getConversationId())
                .conversation_short_id(message.getConversationShortId())
                .conversation_type(message.getConversationType())
                .create_time(message.getCreatedAt())
                .build();
        addWaitConversation(inboxType, body);
    }

    public static void addWaitConversation(int inboxType, String conversationId, long conversationShortId, int conversationType, long createTime) {
        MessageBody body = new MessageBody.Builder()
                .conversation_id(conversationId)
                .conversation_short_id(conversationShortId)
                .conversation_type(conversationType)
                .create_time(createTime)
                .build();
        addWaitConversation(inboxType, body);
    }

    /**
     * Removing the last id leaves an empty map under the inbox key; hasWaitConversations then
     * reports none, but a flush still passes that empty map to loadConversations.
     */
    public static void removeWaitConversation(int inboxType, String conversationId) {
        if (waitConversations.containsKey(inboxType)) {
            waitConversations.get(inboxType).remove(conversationId);
        }
    }

    public static void addWaitConversationId(String conversationId) {
        // Null or empty ids are ignored, and the set keeps one copy of a repeated id.
        if (!TextUtils.isEmpty(conversationId)) {
            waitConversationIds.add(conversationId);
        }
    }

    public static boolean hasGettingConversation(String conversationId) {
        // The getting, syncing, pulling and member-loading sets below only add, remove and test
        // membership; nothing here checks that a remove follows an add.
        return gettingConversationIds.contains(conversationId);
    }

    public static void addGettingConversation(String conversationId) {
        gettingConversationIds.add(conversationId);
    }

    public static void removeGettingConversation(String conversationId) {
        gettingConversationIds.remove(conversationId);
    }

    public static boolean hasSyncingInbox() {
        // True while at least one inbox is marked syncing.
        return !syncingInboxIds.isEmpty();
    }

    public static boolean isInboxSyncing(int inboxType) {
        return syncingInboxIds.contains(inboxType);
    }

    public static void addSyncingInbox(int inboxType) {
        syncingInboxIds.add(inboxType);
    }

    public static void removeSyncingInbox(int inboxType) {
        syncingInboxIds.remove(inboxType);
    }

    public static boolean isPulling(int inboxType) {
        return pullingIds.contains(inboxType);
    }

    public static void addPulling(int inboxType) {
        pullingIds.add(inboxType);
    }

    public static void removePulling(int inboxType) {
        pullingIds.remove(inboxType);
    }

    public static boolean isLoadingMembers(String conversationId) {
        return membersLoadingIds.contains(conversationId);
    }

    public static void addLoadingMembers(String conversationId) {
        membersLoadingIds.add(conversationId);
    }

    public static void removeLoadingMembers(String conversationId) {
        membersLoadingIds.remove(conversationId);
    }

    /**
     * The init-fetching lists are plain ArrayLists, so adding, removing and checking them run
     * under one lock.
     */
    public static synchronized void addInitFetchingConversations(int inboxType, Collection<String> conversationIds) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            return;
        }

        if (initFetchingConversations.get(inboxType) == null) {
            // The first add copies the collection into a new list, so later changes to the
            // caller's collection do not reach the cache.
            List<String> conversationIdList = new ArrayList<>(conversationIds);
            initFetchingConversations.put(inboxType, conversationIdList);
        } else {
            // Repeated ids are kept; removeAll in removeInitFetchingConversations drops every copy
            // of an id at once.
            initFetchingConversations.get(inboxType).addAll(conversationIds);
        }
    }

    public static synchronized void removeInitFetchingConversations(int inboxType, Collection<String> conversationIds) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            return;
        }

        List<String> conversationIdList = initFetchingConversations.get(inboxType);
        if (conversationIdList == null) {
            return;
        }

        conversationIdList.removeAll(conversationIds);
        // The emptied list stays in the map, so any later removal call for that inbox finds it
        // empty and sends onInitEnd again.
        if (conversationIdList.isEmpty()) {
            if(initEndIds.contains(inboxType)){
                MessageListenerHub.getInstance().onInitEnd(inboxType);
            }
        }
    }

    public static synchronized boolean hasInitFetchingConversations(int inboxType) {
        List<String> conversationIds = initFetchingConversations.get(inboxType);
        // False for an inbox never added and for one whose list has been emptied.
        return conversationIds != null && !conversationIds.isEmpty();
    }
}
