/*
 * Bridges a Looper to a Callback without pinning it: handleMessage resolves the weak reference on
 * every message and forwards the message on the looper's thread.
 */
package app.optional.im;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the given looper that passes each message to its callback, held weakly so the
 * handler does not keep the callback alive.
 */
public class SnapshotHandler extends Handler {
    private final WeakReference<Callback> callbackRef;

    public SnapshotHandler(Looper looper, Callback callback) {
        super(looper);
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the callback has been collected, messages are dropped silently, so the owner must
        // keep its own strong reference for as long as it wants messages.
        Callback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }

    public interface Callback {
        void handleMessage(Message msg);
    }
}
