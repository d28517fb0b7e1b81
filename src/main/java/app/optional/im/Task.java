/*
 * Single-method unit of work that TaskExecutor wraps as an AsyncTask.
 */
package app.optional.im;

/**
 * Background work for TaskExecutor; call runs on a worker thread and its result goes to the
 * TaskCallback.
 */
public interface Task<T> {
    T call();
}
