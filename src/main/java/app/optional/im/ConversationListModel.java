/*
 * Lazily created singleton that supplies the conversation list by delegating to
 * ConversationManager, which filters and sorts its cache on every call.
 */
package app.optional.im;

import java.util.List;

/**
 * The ordered conversation list of the logged-in user, as the snapshot stores it.
 */
public class ConversationListModel {
    private static volatile ConversationListModel sInstance;

    public static ConversationListModel getInstance() {
        // Double-checked locking. The volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (sInstance == null) {
            synchronized (ConversationListModel.class) {
                if (sInstance == null) {
                    sInstance = new ConversationListModel();
                }
            }
        }
        return sInstance;
    }

    private ConversationListModel() {
    }

    /**
     * A new list in display order; never null.
     */
    public List<Conversation> getConversations() {
        return ConversationManager.getInstance().getConversations();
    }
}
