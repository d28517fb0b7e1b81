/*
 * Background job: TaskExecutor calls run and hands its value to a TaskCallback.
 */
package app.optional.im;

/**
 * Background work for TaskExecutor (not android.os.AsyncTask). run is called on a worker thread,
 * and what it returns is handed to the TaskCallback.
 */
public abstract class AsyncTask<T> {
    public abstract T run();
}
