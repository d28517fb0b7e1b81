/*
 * Keeps one shared list of listeners and calls each of them, in the order they were added,
 * whenever dispatch runs. addListener ignores null and duplicates, and reset empties the list.
 */
package app.optional.im;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes IMClient.notifyListeners(flag, payload) to the added listeners, on the caller's thread. The
 * login and logout reset removes them all.
 */
public final class NotifyManager {
    private static final NotifyManager INSTANCE = new NotifyManager();

    /**
     * The list is copy-on-write, so dispatch walks a snapshot: a listener added or cleared during
     * a dispatch, even by a listener itself, does not change the current round.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private NotifyManager() {
    }

    public static NotifyManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void dispatch(boolean flag, Object payload) {
        for (Listener listener : listeners) {
            listener.onNotify(flag, payload);
        }
    }

    public void reset() {
        listeners.clear();
    }

    public interface Listener {
        void onNotify(boolean flag, Object payload);
    }
}
