/*
 * Pure delegation with no state of its own: it returns whatever ExecutorProvider gives.
 */
package app.optional.im;

import java.util.concurrent.Executor;

/**
 * The same executors as ExecutorProvider, under the name the conversation model uses.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    public static Executor getSendMsgExecutor() {
        return ExecutorProvider.getSendMsgExecutor();
    }
}
