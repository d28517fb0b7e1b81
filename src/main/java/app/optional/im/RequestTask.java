/*
 * Holds a command number and an optional result callback, and gives subclasses a send path and a
 * set of callback helpers. sendRequest refuses to send only when requiresSession is true and the
 * client is logged out; otherwise it hands the task to DataSender.transmit. DataSender later calls
 * dispatchResponse, which wraps handleResponse with a done runnable and catches anything it
 * throws. The helpers keep two callbacks apart: the task's ResultCallback gets a typed result or
 * an ImError, while the per-request RequestCallback travels with the ImResponse and is only called
 * by the overloads that take a response.
 */
package app.optional.im;

import com.bytedance.im.core.proto.RequestBody;

/**
 * Base of every IM request. A subclass builds a RequestBody and calls sendRequest; the reply, or a
 * local failure, comes back to handleResponse as an ImResponse, matched by sequence id, so one
 * instance may have several requests in flight (pages, batches). handleResponse runs on the
 * "im-response" thread; the callbackX methods call the task's callback on the thread that calls
 * them.
 */
public abstract class RequestTask<T> {
    private final int mCmd;
    private final ResultCallback<T> mResultCallback;

    protected RequestTask(int cmd) {
        this(cmd, null);
    }

    /**
     * The callback may be null. A Callback is a ResultCallback, so both kinds come here.
     */
    protected RequestTask(int cmd, ResultCallback<T> callback) {
        this.mCmd = cmd;
        this.mResultCallback = callback;
    }

    int getCmd() {
        return mCmd;
    }

    /**
     * Sends on inbox 0 with no per-request callback and no args.
     */
    protected long sendRequest(RequestBody body) {
        return sendRequest(0, body, null);
    }

    /**
     * Wraps the body in a Request and sends it (WebSocket when enabled and connected, HTTP
     * otherwise). Returns the request's sequence id; every id returned reaches handleResponse
     * exactly once, also on a local failure. Returns -1 and sends nothing (no handleResponse)
     * when requiresSession and IMClient is logged out.
     */
    protected long sendRequest(int inboxType, RequestBody body, RequestCallback callback, Object... args) {
        // When the request is refused, neither callback is called; the caller learns of it only
        // from the -1.
        if (requiresSession() && !IMClient.getInstance().isLoggedIn()) {
            ImLogger.warn("RequestTask, cmd " + mCmd + " needs a session, not sent while logged out");
            return -1L;
        }
        // args go to DataSender with the request, and subclasses read them back from the response,
        // as ParticipantUpdateRequest does with getArgs.
        return DataSender.getInstance().transmit(this, inboxType, body, callback, args);
    }

    protected long send(int inboxType, RequestBody body, RequestCallback callback, Object... args) {
        return sendRequest(inboxType, body, callback, args);
    }

    /**
     * Called once per sent request with its reply or local failure. done marks the request
     * finished; running it is optional and it may run more than once.
     */
    protected void handleResponse(ImResponse response, Runnable done) {
    }

    /**
     * The request's own check of a reply's body; subclasses call it after response.isSuccess().
     */
    protected boolean checkResponse(ImResponse response) {
        // The base check accepts any reply; subclasses override it to require their own body part.
        return true;
    }

    /**
     * True for requests that are refused (not sent) while IMClient is logged out.
     */
    protected boolean requiresSession() {
        return false;
    }

    /**
     * Calls the task's callback onSuccess, if there is one; the per-request callback is not
     * called.
     */
    protected void callbackSuccess(T result) {
        if (mResultCallback != null) {
            mResultCallback.onSuccess(result);
        }
    }

    /**
     * Like callbackSuccess(result), and also calls response's per-request callback onSuccess.
     */
    protected void callbackSuccess(T result, ImResponse response) {
        // The task callback is called first, then the per-request one.
        callbackSuccess(result);
        if (response != null && response.getCallback() != null) {
            response.getCallback().onSuccess(response);
        }
    }

    /**
     * callbackResult and onSuccess below are plain aliases of callbackSuccess(result), so neither
     * of them reaches the per-request callback.
     */
    protected void callbackResult(T result) {
        callbackSuccess(result);
    }

    protected void onSuccess(T result) {
        callbackSuccess(result);
    }

    /**
     * Calls the task's callback onFailure with ImError.fromResponse(response), and the
     * per-request callback onFailure with the response.
     */
    protected void callbackError(ImResponse response) {
        // The task callback is called first, then the per-request callback, which is called only
        // when the response carries one.
        callbackError(ImError.fromResponse(response));
        if (response != null && response.getCallback() != null) {
            response.getCallback().onFailure(response);
        }
    }

    protected void callbackError(ImError error) {
        if (mResultCallback != null) {
            mResultCallback.onFailure(error);
        }
    }

    /**
     * This is an alias of callbackError(ImError), so it never reaches a per-request callback.
     */
    protected void onFailure(ImError error) {
        callbackError(error);
    }

    /**
     * A local failure before anything is sent: ImResponse.error(code) goes to the per-request
     * callback, if there is one, and then to the task's callback.
     */
    protected void fail(int code, RequestCallback callback) {
        ImResponse error = ImResponse.error(code);
        // The order here is the reverse of callbackError(response): the per-request callback comes
        // first, then the task callback. The callback is passed in directly because no sent
        // request exists yet.
        if (callback != null) {
            callback.onFailure(error);
        }
        callbackError(error);
    }

    /**
     * Entry from DataSender: hands the response to handleResponse, logging anything it throws.
     */
    final void dispatchResponse(final ImResponse response) {
        // done only logs, and only once: the flag turns later runs into no-ops, so a handler may
        // call it from several paths.
        Runnable done = new Runnable() {
            private boolean finished;

            @Override
            public void run() {
                if (!finished) {
                    finished = true;
                    ImLogger.d("RequestTask, cmd " + mCmd + " done, code " + response.getCode());
                }
            }
        };
        // A Throwable from handleResponse is only logged and goes no further. Callbacks the
        // handler had not yet called are not called, and done is not run here.
        try {
            handleResponse(response, done);
        } catch (Throwable t) {
            ImLogger.error("RequestTask, cmd " + mCmd + " handleResponse failed", t);
        }
    }
}
