/*
 * Lazily creates three executors and hands them to IM code, with every access under the class lock
 * so two threads never create two pools of one kind. shutdown stops and forgets all three
 * together, and the next getter call builds a fresh pool. Work already given to the old pools
 * still runs to completion on their threads. A reference kept across shutdown rejects new work, so
 * callers fetch the executor each time.
 */
package app.optional.im;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The IM worker threads. Each getter creates its executor on first use and again after shutdown,
 * so work submitted after a logout or login reset still runs. The threads are daemon threads.
 */
public final class ExecutorProvider {
    /**
     * Null until first use and again after shutdown.
     */
    private static ExecutorService sExecutor;
    private static ExecutorService sIoExecutor;
    private static ExecutorService sSendMsgExecutor;

    private ExecutorProvider() {
    }

    /**
     * The shared pool, ClientOptions.threadCount threads (at least one).
     */
    public static synchronized Executor getExecutor() {
        if (sExecutor == null || sExecutor.isShutdown()) {
            // Read only when the pool is created, so a changed thread count takes effect after the
            // next shutdown; zero or a negative count becomes one.
            int count = Math.max(1, IMClient.getInstance().getOptions().threadCount);
            sExecutor = Executors.newFixedThreadPool(count, new NamedFactory("im-worker"));
        }
        return sExecutor;
    }

    /**
     * One thread: work given here runs in the order it was given.
     */
    public static synchronized Executor getIoExecutor() {
        if (sIoExecutor == null || sIoExecutor.isShutdown()) {
            sIoExecutor = Executors.newSingleThreadExecutor(new NamedFactory("im-io"));
        }
        return sIoExecutor;
    }

    /**
     * One thread for message sends and read marks, in the order they were given.
     */
    public static synchronized Executor getSendMsgExecutor() {
        if (sSendMsgExecutor == null || sSendMsgExecutor.isShutdown()) {
            sSendMsgExecutor = Executors.newSingleThreadExecutor(new NamedFactory("im-send-msg"));
        }
        return sSendMsgExecutor;
    }

    /**
     * Lets work already given finish, but takes no more; the getters then create new executors.
     */
    public static synchronized void shutdown() {
        if (sExecutor != null) {
            // shutdown does not wait; queued and running work carries on in the old threads while
            // new work goes to the new pools.
            sExecutor.shutdown();
            sExecutor = null;
        }
        if (sIoExecutor != null) {
            sIoExecutor.shutdown();
            sIoExecutor = null;
        }
        if (sSendMsgExecutor != null) {
            sSendMsgExecutor.shutdown();
            sSendMsgExecutor = null;
        }
    }

    /**
     * Names threads name-1, name-2 and so on, counted per factory; the threads are daemons, so
     * they never keep the process alive.
     */
    static final class NamedFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
