/*
 * Keeps a filtered view of the SDK's conversation list and pushes change notifications to
 * registered simple observers. queryConversations pulls conversations from the ConversationManager
 * singleton and keeps those whose inbox type is in inboxTypes, or all of them when inboxTypes is
 * null. It caches both the converted models and their ids. A single SDK listener per instance is
 * attached when the first observer is added and detached once the observer set is empty. Its
 * callbacks re-run the query with the last used remote flag and notify observers only when the id
 * list actually changes, so query results, the id list and the observer set are shared between
 * callers and listener callbacks.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConversationDataSource {

    private final String dataSourceId;
    /**
     * Rebuilt in place by every queryConversations call, in the same order as the returned list.
     * getConversationIds hands out this same list object, so callers see it change on the next
     * query.
     */
    private List<String> conversationIds = new ArrayList<>();
    /**
     * Copy-on-write so readers can iterate while a listener callback clears and refills it.
     */
    private List<IMConversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * Remembers the flag of the most recent query. The lazy refresh in the getters and every
     * listener-driven re-query reuse it, so a caller that last asked for cached data keeps getting
     * cached data.
     */
    private boolean remoteQuery = true;

    /**
     * Null only for the catch-all source created by DataSourceManager; for every other source it
     * holds the inbox types to keep.
     */
    private final List<Long> inboxTypes;

    /**
     * Created lazily by addObserver as a copy-on-write set, so callbacks can loop over it while
     * observers are added or removed.
     */
    Set<IIMSimpleConversationObserver> observers;
    /**
     * Non-null while this instance is attached to ConversationManager; set by registerSdkListener
     * and cleared when the last observer goes.
     */
    private ConversationManager.Observer sdkListener;

    public ConversationDataSource(String dataSourceId, List<Long> inboxTypes) {
        this.dataSourceId = dataSourceId;
        this.inboxTypes = inboxTypes;
    }

    /**
     * Observers are cleared before removeConversationObserver runs, so it finds an empty set and
     * detaches the SDK listener. If no observer was ever added, the set is still null and nothing
     * is detached, as nothing was attached.
     */
    public void reset(){
        conversations.clear();
        conversationIds.clear();
        if(observers != null){
            observers.clear();
        }

        removeConversationObserver();
    }

    public List<IMConversation> queryConversations(boolean remoteData){
        // Stored before querying so later lazy and listener-triggered refreshes use the same
        // source of data.
        remoteQuery = remoteData;
        List<IMConversation> list = new CopyOnWriteArrayList<>();
        List<Conversation> conversationList;
        if(inboxTypes == null){
            // get all conversations
            if (remoteData) {
                conversationList = ConversationManager.getInstance().getConversations();
            } else {
                conversationList = ConversationManager.getInstance().getCachedConversations();
            }
        } else {
            // get conversations with filter
            List<Conversation> allCachedList;
            if (remoteData) {
                allCachedList = ConversationManager.getInstance().getConversations();
            } else {
                allCachedList = ConversationManager.getInstance().getCachedConversations();
            }
             conversationList = new ArrayList<>();
            for (Conversation conversation : allCachedList) {
                // The cast matters: inboxTypes holds Long values, and an int would box to Integer,
                // which never equals a Long. Example: inboxTypes [0, 2] keeps a conversation with
                // inbox type 2 and drops one with type 1.
                if (inboxTypes.contains((long)conversation.getInboxType())) {
                    conversationList.add(conversation);
                }
            }

        }

        // Ids are cleared and refilled alongside the converted list, so index i of both refers to
        // the same conversation.
        conversationIds.clear();
        for (Conversation conversation : conversationList) {
            list.add(IMModelConverter.convertConversation(conversation));
            conversationIds.add(conversation.getConversationId());
        }

        // The cache is replaced only after the full list is built. The returned list is a separate
        // object, so later queries do not change what the caller holds.
        conversations.clear();
        conversations.addAll(list);

        return list;
    }

    public int getConversationCount(){
        // An empty id list triggers a query, so a source that really has no conversations queries
        // again on every call.
        if(conversationIds == null || conversationIds.size() == 0){
            queryConversations(remoteQuery);
        }

        return conversationIds.size();
    }

    public List<String> getConversationIds(){
        if(conversationIds == null || conversationIds.size() == 0){
            queryConversations(remoteQuery);
        }

        // Returns the internal list itself, not a copy.
        return conversationIds;
    }

    public void addObserver(IIMSimpleConversationObserver observer){
        if(observers == null){
            observers = new CopyOnWriteArraySet<>();
        }

        observers.add(observer);

        // Attaches the SDK listener on the first observer; later calls find it already set and do
        // nothing.
        registerSdkListener();
    }

    public void unregisterObserver(IIMSimpleConversationObserver observer){
        if(observers != null){
            observers.remove(observer);
            // Detaches the SDK listener only once the last observer has been removed.
            removeConversationObserver();
        }
    }

    private void removeConversationObserver(){
        if(observers != null && observers.size() == 0){
            // The lock pairs with the one in registerSdkListener so attaching and detaching do not
            // interleave on this instance.
            synchronized (this) {
                ConversationManager.getInstance().removeObserver(sdkListener);
                sdkListener = null;
            }
        }
    }

    private void registerSdkListener() {

        // Double-checked: the unlocked test keeps the already-registered path cheap, and the
        // second test inside the lock stops two threads from each creating and adding a listener.
        if (sdkListener == null) {
            synchronized (this) {
                if (sdkListener == null) {
                    sdkListener = new ConversationManager.Observer() {
                        @Override
                        public void onQueryConversation(Map<String, Conversation> map) {
                            ImLogger.log("im-g, onQueryConversation:" + (map == null ? null : JsonUtils.GSON.toJson(map.keySet())) + " in " + dataSourceId);
                            // Not filtered by isRelevant: any query result from the SDK makes this
                            // source re-query and compare.
                            notifyConversationListChange();
                        }

                        private void notifyConversationListChange(){
                            if(observers != null){
                                // Snapshots the ids before the re-query, because
                                // queryConversations clears and refills the same list.
                                List<String> oldList = new ArrayList<>(conversationIds);
                                queryConversations(remoteQuery);
                                List<String> newList = new ArrayList<>(conversationIds);

                                // List.equals compares order too, so a reordering alone notifies.
                                // Old [a, b] and new [b, a] differ, while an identical list
                                // returns without calling any observer.
                                if(oldList.equals(newList)){
                                    return;
                                }

                                ImLogger.log("im-g, notifyConversationListChange in " + dataSourceId);
                                // Each observer gets both the plain change callback and the one
                                // carrying the old and new id lists.
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationListChange();
                                    observer.onConversationListChange(oldList, newList);
                                }
                            }
                        }

                        @Override
                        public void onDeleteConversation(Conversation conversation) {
                            // Events for conversations outside this source's inbox types are
                            // dropped before logging.
                            if(!isRelevant(conversation)){
                                return;
                            }

                            ImLogger.log("im-g, onDeleteConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceId);
                            notifyConversationListChange();
                        }

                        @Override
                        public void onUpdateConversation(Conversation conversation, int reason) {
                            if(!isRelevant(conversation)){
                                return;
                            }

                            ImLogger.log("im-g, onUpdateConversation:" + (conversation == null ? null : conversation.getConversationId())
                                    + ", reason=" + reason + " in " + dataSourceId);
                            // Every relevant update first reaches observers as a per-conversation
                            // update, whatever the reason; a list rebuild may follow below.
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(conversation == null ? null : conversation.getConversationId());
                                }
                            }

                            // only these update reasons rebuild the conversation list
                            if (reason == ConversationManager.REASON_MESSAGE_DELETED || reason == ConversationManager.REASON_SERVER_INFO || reason == 9) {
                                notifyConversationListChange();
                            }
                        }

                        @Override
                        public void onCreateConversation(Conversation conversation) {
                            if(!isRelevant(conversation)){
                                return;
                            }

                            ImLogger.log("im-g, onCreateConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceId);
                            notifyConversationListChange();
                        }

                        @Override
                        public void onDissolveConversation(Conversation conversation) {
                            if(!isRelevant(conversation)){
                                return;
                            }

                            ImLogger.log("im-g, onDissolveConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceId);
                            // Dissolving only reports a per-conversation update. Unlike delete or
                            // leave, the id list is not re-queried here.
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(conversation == null ? null : conversation.getConversationId());
                                }
                            }
                        }

                        @Override
                        public void onLeaveConversation(Conversation conversation) {
                            if(!isRelevant(conversation)){
                                return;
                            }

                            ImLogger.log("im-g, onLeaveConversation:" + (conversation == null ? null : conversation.getConversationId()) + " in " + dataSourceId);
                            notifyConversationListChange();
                        }

                        @Override
                        public void onLoadMember(String conversationId, List<ConversationMember> list) {

                            // Member events carry no inbox type, so they are not filtered by
                            // isRelevant and every source with observers forwards them.
                            ImLogger.log("im-g, onLoadMember:" + conversationId + ", list:" + (list == null ? null : list.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(conversationId);
                                }
                            }
                        }

                        @Override
                        public void onUpdateMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onUpdateMembers, list:" + (list == null ? null : list.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    // The conversation id is taken from the first member of the
                                    // list. It is null for a null or empty list or a null first
                                    // member.
                                    observer.onMemberUpdate(getMemberConversationId(list));
                                }
                            }
                        }

                        @Override
                        public void onAddMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onAddMembers, list:" + (list == null ? null : list.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getMemberConversationId(list));
                                }
                            }
                        }

                        @Override
                        public void onRemoveMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onRemoveMembers, list:" + (list == null ? null : list.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getMemberConversationId(list));
                                }
                            }
                        }

                        @Override
                        public void onConversationStatusChange(String conversationId, int status) {
                        }

                        @Override
                        public int getPriority() {
                            // Reports a fixed priority of 0 to ConversationManager.
                            return 0;
                        }

                        @Override
                        public void onInboxChanged(String conversationId, int inboxType, List<Long> list) {

                        }
                    };

                    ConversationManager.getInstance().addObserver(sdkListener);
                }
            }
        }
    }

    /**
     * The catch-all source accepts every conversation, null included, and returns before
     * inboxTypes, which is null for it, is read. Other sources reject null conversations and those
     * whose inbox type is not listed.
     */
    private boolean isRelevant(Conversation conversation){
        if(DataSourceManager.ALL_DATA_SOURCE_ID.equals(dataSourceId)){
            return true;
        }

        if(conversation != null && inboxTypes.contains((long) conversation.getInboxType())){
            return true;
        }

        return false;
    }

    /**
     * Only the first member is read; the conversation ids of the remaining members are not
     * compared.
     */
    private static String getMemberConversationId(List<ConversationMember> list) {
        if(list == null || list.isEmpty()){
            ImLogger.log("im-g, datasource, getMemberConversationId get empty list");
            return null;
        }

        ConversationMember first = list.get(0);
        if(first == null){
            ImLogger.log("im-g, datasource, getMemberConversationId get null first member");
            return null;
        }

        return first.getConversationId();
    }

    private static int[] toIntArray(List<Long> inboxTypes) {
        int [] result = new  int[inboxTypes.size()];
        for (int i = 0; i < inboxTypes.size(); i++) {
            result[i] = inboxTypes.get(i).intValue();
        }

        return result;
    }
}
