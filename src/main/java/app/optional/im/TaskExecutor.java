/*
 * Both the Task and the AsyncTask entry points funnel into one Runnable that runs the task and
 * then calls deliver within a single turn on a worker thread. submit chooses the executor, and
 * report does the logging and sends the monitor event for failures. Nothing is posted back to the
 * calling thread, so callbacks that touch the UI have to switch threads themselves.
 */
package app.optional.im;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a task off the calling thread (ExecutorProvider.getExecutor unless an executor is given)
 * and then hands its result to the callback on that same worker thread. A null callback is
 * allowed. A task that throws is logged and reported as a task_exception event, and its callback
 * is not called.
 */
public final class TaskExecutor {
    private TaskExecutor() {
    }

    public static <T> void execute(AsyncTask<T> task, TaskCallback<T> callback) {
        execute(task, callback, null);
    }

    public static <T> void execute(final AsyncTask<T> task, final TaskCallback<T> callback, Executor executor) {
        // A null task is ignored silently, and its callback never hears of it.
        if (task == null) {
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = task.run();
                } catch (Throwable t) {
                    report(task, t);
                    return;
                }
                deliver(callback, value);
            }
        }, executor);
    }

    public static <T> void execute(Task<T> task, TaskCallback<T> callback) {
        execute(task, callback, null);
    }

    /**
     * Runs the Task as an AsyncTask.
     */
    public static <T> void execute(final Task<T> task, TaskCallback<T> callback, Executor executor) {
        if (task == null) {
            return;
        }
        // Because of this wrapper, a failing Task is reported under the name of TaskExecutor's
        // anonymous class, not the Task's own class.
        execute(new AsyncTask<T>() {
            @Override
            public T run() {
                return task.call();
            }
        }, callback, executor);
    }

    /**
     * A callback that throws is reported the same way as a failing task, so its exception never
     * leaves the worker thread.
     */
    private static <T> void deliver(TaskCallback<T> callback, T value) {
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(value);
        } catch (Throwable t) {
            report(callback, t);
        }
    }

    /**
     * A given executor that was shut down in the meantime is replaced by the shared one; the
     * shared one is fetched again if it was shut down between the lookup and the submit.
     */
    private static void submit(Runnable runnable, Executor executor) {
        try {
            (executor != null ? executor : ExecutorProvider.getExecutor()).execute(runnable);
        } catch (RejectedExecutionException e) {
            ExecutorProvider.getExecutor().execute(runnable);
        }
    }

    /**
     * The stack trace string is the only tag, and the second map is sent empty.
     */
    private static void report(Object source, Throwable t) {
        ImLogger.error("TaskExecutor, " + source.getClass().getName() + " failed", t);
        Map<String, Object> tags = new HashMap<>();
        tags.put(MonitorConstants.ERROR_STACK, Log.getStackTraceString(t));
        ImMonitor.monitorEvent(MonitorConstants.CORE, MonitorConstants.TASK_EXCEPTION, tags, new HashMap<String, Object>());
    }
}
