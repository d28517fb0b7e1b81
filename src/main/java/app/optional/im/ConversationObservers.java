/*
 * Deprecated global registry that relays every ConversationManager event to all registered
 * IIMConversationObserver instances, converting SDK objects to IM models along the way.
 * registerObserver creates one shared SDK observer on first use, then adds the caller to a static
 * copy-on-write set. Each callback converts its payload and calls the matching method on each
 * observer in that set. Unlike ConversationDataSource, it does no filtering by inbox type and no
 * check that the list changed. The SDK observer, once added, is not removed by this class;
 * unregistering only removes from the set.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
public class ConversationObservers {

    /**
     * Static and shared by all callers; created lazily inside the synchronized registerObserver
     * and not reset to null afterwards.
     */
    private static Set<IIMConversationObserver> sObservers;
    /**
     * The single observer attached to ConversationManager for the whole process; assigned once and
     * not cleared.
     */
    private static ConversationManager.Observer sSdkObserver;

    /**
     * Double-checked under the class lock, the same monitor registerObserver already holds, so
     * re-entry is allowed and at most one observer is created and added.
     */
    private  static void registerSdkObserver() {
        if (sSdkObserver == null) {
            synchronized (ConversationObservers.class){
                if(sSdkObserver == null){

                    sSdkObserver = new ConversationManager.Observer() {
                        @Override
                        public void onQueryConversation(Map<String, Conversation> map) {

                            ImLogger.log("im-g, onQueryConversation:" + (map == null ? null : JsonUtils.GSON.toJson(map.keySet())));
                            // The null check covers events arriving after the SDK observer is
                            // attached but before registerObserver has created the set.
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    // The map is converted again for each observer, so every
                                    // observer receives its own converted map.
                                    observer.onQueryIMConversation(IMModelConverter.convertConversationMap(map));
                                }
                            }
                        }

                        @Override
                        public void onDeleteConversation(Conversation conversation) {
                            ImLogger.log("im-g, onDeleteConversation:" + (conversation == null ? null : conversation.getConversationId()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onDeleteIMConversation(IMModelConverter.convertConversation(conversation));
                                }
                            }
                        }

                        @Override
                        public void onUpdateConversation(Conversation conversation, int reason) {

                            ImLogger.log("im-g, onUpdateConversation:" + (conversation == null ? null : conversation.getConversationId()) + ", reason=" + reason);
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onUpdateIMConversation(IMModelConverter.convertConversation(conversation));
                                }
                            }
                        }

                        @Override
                        public void onCreateConversation(Conversation conversation) {
                            ImLogger.log("im-g, onCreateConversation:" + (conversation == null ? null : conversation.getConversationId()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onCreateIMConversation(IMModelConverter.convertConversation(conversation));
                                }
                            }
                        }

                        @Override
                        public void onDissolveConversation(Conversation conversation) {
                            ImLogger.log("im-g, onDissolveConversation:" + (conversation == null ? null : conversation.getConversationId()));
                            if(getObservers() != null){
                                for (IIMConversationObserver observer : getObservers()) {
                                    // Dissolve is forwarded as its own callback here, not folded
                                    // into an update.
                                    observer.onDissolveIMConversation(IMModelConverter.convertConversation(conversation));
                                }
                            }
                        }

                        @Override
                        public void onLeaveConversation(Conversation conversation) {
                            ImLogger.log("im-g, onLeaveConversation:" + (conversation == null ? null : conversation.getConversationId()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onLeaveIMConversation(IMModelConverter.convertConversation(conversation));
                                }
                            }
                        }

                        @Override
                        public void onLoadMember(String conversationId, List<ConversationMember> list) {

                            ImLogger.log("im-g, onLoadMember:" + conversationId + ", list:" + (list == null ? null : list.size()));
                            // A null member list is dropped before any observer is called. The
                            // other member callbacks pass null on to convertMemberList instead.
                            if (list == null) {
                                return;
                            }
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onLoadMember(conversationId, IMModelConverter.convertMemberList(list));
                                }
                            }
                        }

                        @Override
                        public void onUpdateMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onUpdateMembers, list:" + (list == null ? null : list.size()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onUpdateMembers(IMModelConverter.convertMemberList(list));
                                }
                            }
                        }

                        @Override
                        public void onAddMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onAddMembers, list:" + (list == null ? null : list.size()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onAddMembers(IMModelConverter.convertMemberList(list));
                                }
                            }
                        }

                        @Override
                        public void onRemoveMembers(List<ConversationMember> list) {
                            ImLogger.log("im-g, onRemoveMembers, list:" + (list == null ? null : list.size()));
                            if (ConversationObservers.getObservers() != null) {
                                for (IIMConversationObserver observer : getObservers()) {
                                    observer.onRemoveMembers(IMModelConverter.convertMemberList(list));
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

                    ConversationManager.getInstance().addObserver(sSdkObserver);
                }
            }
        }
    }

    public static synchronized void registerObserver(IIMConversationObserver observer){
        // The SDK observer is attached before the set exists, which is why its callbacks check for
        // null; both steps run under the class lock.
        registerSdkObserver();

        if(sObservers == null){
            sObservers = new CopyOnWriteArraySet<>();
        }

        sObservers.add(observer);
    }

    /**
     * Not synchronized; it only removes from the copy-on-write set, which callbacks can keep
     * iterating while it changes. After the last removal, events reach no one.
     */
    public static void unregisterObserver(IIMConversationObserver observer){
        if(sObservers != null){
            sObservers.remove(observer);
        }
    }



    /**
     * Null until the first registration.
     */
    static Set<IIMConversationObserver> getObservers(){
        return sObservers;
    }
}
