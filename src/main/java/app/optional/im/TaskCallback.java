/*
 * A callback that throws is caught and reported by TaskExecutor, never rethrown.
 */
package app.optional.im;

/**
 * Receives what an AsyncTask or Task returned. TaskExecutor calls onResult on the same worker
 * thread, right after the task; it is not called when the task threw.
 */
public interface TaskCallback<T> {
    void onResult(T result);
}
