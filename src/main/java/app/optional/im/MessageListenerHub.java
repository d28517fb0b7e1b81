/*
 * Keeps two copy-on-write lists, open MessageModels and registered MessageObservers, and passes
 * each message event to the models first and the observers second. That order means a model's list
 * is already updated when a global observer hears of the change. The copy-on-write lists let
 * listeners be added or removed during a dispatch; a dispatch walks the list as it was when it
 * began. Observers get a fresh copy of list arguments, while models get the caller's list.
 */
package app.optional.im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide dispatcher of message events. Each event goes first to the open MessageModels
 * (which keep their loaded lists right and tell their own observer), then to the observers
 * registered through IMClient.addMessageObserver. Events are delivered on the calling thread. While
 * enabled is false (IMClient.resetState clears it on login and logout, ConversationManager.init
 * sets it again) nothing is delivered.
 */
public class MessageListenerHub {
    /**
     * Volatile, so a change made on one thread is seen by dispatches on others; onInitEnd does not
     * read it.
     */
    public static volatile boolean enabled = true;

    private static final MessageListenerHub INSTANCE = new MessageListenerHub();

    private final List<MessageModel> models = new CopyOnWriteArrayList<>();
    private final List<MessageObserver> observers = new CopyOnWriteArrayList<>();

    private MessageListenerHub() {
    }

    public static MessageListenerHub getInstance() {
        return INSTANCE;
    }

    public void register(MessageObserver observer) {
        // contains uses equals, so an observer already registered is not added a second time.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Conversation events are raised through EventBus, so the listener is registered there.
     */
    public void register(ConversationListener listener) {
        EventBus.getInstance().register(listener);
    }

    void addModel(MessageModel model) {
        // MessageModel.init calls this every time it runs; the check keeps a restarted model from
        // hearing each event twice.
        if (model != null && !models.contains(model)) {
            models.add(model);
        }
    }

    void removeModel(MessageModel model) {
        // Called by MessageModel.destroy; removing a model that is not registered does nothing.
        models.remove(model);
    }

    /**
     * An inbox finished its initial sync: the host hears it as a sync result of 0.
     */
    public void onInitEnd(int inboxType) {
        ImLogger.info("MessageListenerHub onInitEnd, inbox:" + inboxType);
        // Goes to the bridge, not to models or observers, and is reported even while enabled is
        // false.
        IMClient.getInstance().getBridge().onIMInitResult(inboxType, 0);
    }

    /**
     * A message was sent or is being sent (stored with its current status).
     */
    void onSendMessage(int code, Message message) {
        if (!enabled || message == null) {
            return;
        }
        for (MessageModel model : models) {
            // Each model runs on the caller's thread, holding its own lock while it updates its
            // list and calls its observer, so a slow model observer delays the global observers.
            model.handleSend(code, message);
        }
        for (MessageObserver observer : observers) {
            observer.onSendMessage(code, message);
        }
    }

    /**
     * A message was stored locally by MessageModel.addMessage.
     */
    void onAddMessage(int code, Message message) {
        if (!enabled || message == null) {
            return;
        }
        for (MessageModel model : models) {
            model.handleAdd(code, message);
        }
        for (MessageObserver observer : observers) {
            observer.onAddMessage(code, message);
        }
    }

    /**
     * Messages received from the server and stored for the first time.
     */
    void onGetMessage(List<Message> messages, int source) {
        if (!enabled || messages == null || messages.isEmpty()) {
            return;
        }
        for (MessageModel model : models) {
            model.handleGet(messages, source);
        }
        for (MessageObserver observer : observers) {
            // Each observer gets its own list, so one changing it does not affect the next; the
            // Message objects inside are shared.
            observer.onGetMessage(new ArrayList<>(messages), source);
        }
    }

    /**
     * Stored messages that changed (send result, upload, server update).
     */
    void onUpdateMessage(List<Message> messages) {
        if (!enabled || messages == null || messages.isEmpty()) {
            return;
        }
        for (MessageModel model : models) {
            model.handleUpdate(messages);
        }
        for (MessageObserver observer : observers) {
            observer.onUpdateMessage(new ArrayList<>(messages));
        }
    }

    void onUpdateMessage(Message message) {
        if (message != null) {
            // Wrapping the single message in a list sends it through the same enabled check and
            // dispatch as a list update.
            onUpdateMessage(Collections.singletonList(message));
        }
    }

    public void onRecallMessage(Message message) {
        if (!enabled || message == null) {
            return;
        }
        for (MessageModel model : models) {
            // A model acts only when the message is in its loaded list.
            model.handleRecall(message);
        }
        for (MessageObserver observer : observers) {
            observer.onRecallMessage(message);
        }
    }

    public void notifyDeleted(Message message) {
        if (!enabled || message == null) {
            return;
        }
        for (MessageModel model : models) {
            // Models drop the message from their list; the stored row is not touched here.
            model.handleDelete(message);
        }
        for (MessageObserver observer : observers) {
            observer.onDelMessage(message);
        }
    }

    /**
     * The conversation's messages were cleared (MessageDao.deleteByConversation), or
     * only its unread state when isClearUnreadOnly.
     */
    public void onClearMessage(String conversationId, boolean isClearUnreadOnly) {
        if (!enabled || conversationId == null) {
            return;
        }
        for (MessageModel model : models) {
            // Models empty their list only when the whole conversation was cleared; otherwise they
            // only pass the event on.
            model.handleClear(conversationId, isClearUnreadOnly);
        }
        for (MessageObserver observer : observers) {
            observer.onClearMessage(conversationId, isClearUnreadOnly);
        }
    }
}
