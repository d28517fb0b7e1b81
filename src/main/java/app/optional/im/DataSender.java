/*
 * Matches requests to replies by a sequence id. transmit stores a Pending under a new id before
 * anything can fail, so every way out removes that id from mPending: a reply in receive or the
 * HTTP callback, a time-out from the im-timeout timer, a local failure, or clear. Whichever
 * removes it first delivers, and every later attempt finds nothing. Delivery cancels the time-out
 * and queues the task's dispatchResponse on the single im-response thread, which also runs the
 * push handlers. A frame with a sequence id of zero or none is treated as a push.
 */
package app.optional.im;

import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.im.core.proto.Request;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transport of RequestTask. Outgoing: wraps a RequestBody in a Request, keeps it by sequence
 * id until its reply, a time-out or a local failure, and sends the encoded bytes over the
 * WebSocket (ClientOptions.enableWebSocket and bridge.isLoggedIn()) or over HTTP
 * (bridge.sendHttpRequest, URL ClientOptions.httpHost + "/v1/im/request"). Incoming (receive, fed by
 * IMClient.receiveData with WebSocket frames, and the HTTP callbacks): decodes the Response, hands it
 * to the pending request with that sequence id, or else to the push handler of its cmd. Every
 * RequestTask.handleResponse and ImPushHandler.onPush runs on the one "im-response" thread, in the
 * order the replies completed.
 */
final class DataSender {
    private static final DataSender INSTANCE = new DataSender();

    /**
     * Incremented before use, so the first id is 1 and no request ever gets 0, the value receive
     * treats as a push.
     */
    private final AtomicLong mSequence = new AtomicLong();
    /**
     * Reached from the calling thread, the timer and the socket and HTTP threads at once; remove
     * is the single step that decides which completion wins.
     */
    private final Map<Long, Pending> mPending = new ConcurrentHashMap<>();
    private final Map<Integer, ImPushHandler> mPushHandlers = new ConcurrentHashMap<>();
    /**
     * One thread keeps replies and pushes in the order they were queued, so handlers never run
     * concurrently with each other.
     */
    private final ExecutorService mDispatcher =
            Executors.newSingleThreadExecutor(new ExecutorProvider.NamedFactory("im-response"));
    /**
     * The time-out timer is kept apart from the dispatcher so a slow handler cannot delay
     * time-outs.
     */
    private final ScheduledExecutorService mTimer =
            Executors.newSingleThreadScheduledExecutor(new ExecutorProvider.NamedFactory("im-timeout"));

    private DataSender() {
    }

    static DataSender getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the handler of server pushes with its cmd; a later one for the same cmd replaces
     * it.
     */
    void registerPushHandler(ImPushHandler handler) {
        mPushHandlers.put(handler.getCmd(), handler);
    }

    /**
     * Received WebSocket data, with its payload encoding ("pb"). Replies go to their request,
     * frames with no pending request to the push handler of their cmd.
     */
    void receive(String payloadEncoding, byte[] data) {
        if (data == null) {
            return;
        }
        // LZ4 frames are dropped without decoding, so a request waiting for such a reply ends by
        // time-out.
        if (ImConstants.ProtocolType.LZ4.equals(payloadEncoding)) {
            ImLogger.error("DataSender, lz4 payloads are not supported, frame dropped");
            return;
        }
        Response response;
        try {
            response = Response.ADAPTER.decode(data);
        } catch (Exception e) {
            ImLogger.error("DataSender, undecodable frame dropped", e);
            return;
        }
        // A missing sequence id reads as 0, the push case. Example: a reply with id 7 whose
        // request already timed out is no longer in mPending, so it is logged and dropped below
        // rather than handed to a push handler.
        long seq = response.sequence_id != null ? response.sequence_id : 0L;
        Pending pending = seq > 0 ? mPending.remove(seq) : null;
        if (pending != null) {
            complete(pending, response, 0);
            return;
        }
        if (seq > 0) {
            ImLogger.warn("DataSender, reply " + seq + " has no pending request");
            return;
        }
        final int cmd = response.cmd != null ? response.cmd : -1;
        final ImPushHandler handler = mPushHandlers.get(cmd);
        // A push without a body is dropped even when a handler exists, so onPush always gets a
        // non-null body.
        if (handler == null || response.body == null) {
            ImLogger.warn("DataSender, push of cmd " + cmd + " ignored");
            return;
        }
        final Response push = response;
        mDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing inbox type is passed as 0; anything the handler throws is logged
                    // here so the shared thread keeps running later work.
                    handler.onPush(push.inbox_type != null ? push.inbox_type : 0, push.body);
                } catch (Throwable t) {
                    ImLogger.error("DataSender, push of cmd " + cmd + " failed", t);
                }
            }
        });
    }

    /**
     * Fails every pending request with -1001 (not online) and forgets it; used by the login and
     * logout reset.
     */
    void clear() {
        // Copies the keys first. fail removes each entry, and an id that a concurrent reply
        // removes in the meantime is skipped by fail.
        List<Long> ids = new ArrayList<>(mPending.keySet());
        for (Long id : ids) {
            fail(id, ImConstants.ResultCode.ERROR_NOT_ONLINE, "cleared by reset", 0);
        }
    }

    /**
     * Builds, keeps and sends one request of the task. Returns its sequence id; a local failure is
     * reported to the task's handleResponse, never thrown.
     */
    long transmit(RequestTask<?> task, int inboxType, RequestBody body, RequestCallback callback, Object[] args) {
        ImCallbacks bridge = IMClient.getInstance().getBridge();
        ClientOptions options = IMClient.getInstance().getOptions();
        long seq = mSequence.incrementAndGet();
        String token = bridge.getToken();
        // The transport is chosen once per request: the WebSocket only when it is enabled and the
        // bridge reports a login, otherwise HTTP.
        boolean overSocket = options.enableWebSocket && bridge.isLoggedIn();

        Request request = new Request.Builder()
                .cmd(task.getCmd())
                .sequence_id(seq)
                .inbox_type(inboxType)
                .token(token)
                .device_id(bridge.getDeviceId())
                .aid(bridge.getAppId())
                .session_id(bridge.getSessionId())
                .headers(headers(bridge.getExtraParams()))
                .body(body)
                .build();
        // Uptime is used because it does not jump with wall-clock changes; the transport label is
        // copied into every ImResponse of this request.
        Pending pending = new Pending(task, request, callback, args, SystemClock.uptimeMillis(),
                overSocket ? MonitorConstants.WS : MonitorConstants.HTTP);
        // The entry is stored before any check, so even the token and encode failures below reach
        // the task's handleResponse through fail instead of being thrown.
        mPending.put(seq, pending);

        if (TextUtils.isEmpty(token)) {
            fail(seq, ImConstants.ResultCode.ERROR_TOKEN_NULL, "im token is null", 0);
            return seq;
        }
        byte[] data;
        try {
            data = Request.ADAPTER.encode(request);
        } catch (Exception e) {
            fail(seq, ImConstants.ResultCode.ERROR_ENCODE_FAIL, "encode failed: " + e, 0);
            return seq;
        }
        // A timeout of zero or less in the options falls back to the build default.
        long timeout = options.timeout > 0 ? options.timeout : BuildConfig.TIMEOUT_MS;
        // Scheduled before sending, so a reply that comes back at once finds the future to cancel;
        // a send failure below cancels it through fail.
        pending.timeout = mTimer.schedule(new TimeoutRunnable(seq), timeout, TimeUnit.MILLISECONDS);

        if (overSocket) {
            try {
                bridge.sendWsMessage(bridge.getAppId(), seq, ImConstants.ProtocolType.PB, data);
            } catch (Exception e) {
                fail(seq, ImConstants.ResultCode.ERROR_WS_NOT_CONNECT, "ws send failed: " + e, 0);
            }
        } else {
            String host = options.httpHost;
            if (TextUtils.isEmpty(host)) {
                fail(seq, ImConstants.ResultCode.ERROR_INVALID_HTTP_HOST, "im invalid http host", 0);
                return seq;
            }
            // One trailing slash is stripped before the path is added. Example: hosts "h/" and "h"
            // both give "h" + SendRequest.PATH, while "h//" keeps one slash.
            String url = (host.endsWith("/") ? host.substring(0, host.length() - 1) : host) + SendRequest.PATH;
            try {
                bridge.sendHttpRequest(new SendRequest(url, SendRequest.MEDIA_TYPE, data), new HttpCallback(seq));
            } catch (Exception e) {
                fail(seq, ImConstants.ResultCode.ERROR_HTTP_FAIL, "http send failed: " + e, 0);
            }
        }
        return seq;
    }

    /**
     * Null keys and values are skipped, and a null map gives an empty one, so the request always
     * carries a headers map.
     */
    private static Map<String, String> headers(Map<String, String> extra) {
        Map<String, String> headers = new HashMap<>();
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return headers;
    }

    /**
     * A server reply. A token the server calls invalid or expired is reported to the bridge
     * (onTokenInvalid) before the task sees the reply.
     */
    private void complete(Pending pending, Response response, int httpStatus) {
        // A reply without status_code counts as OK.
        int status = response.status_code != null ? response.status_code : ImConstants.ResultCode.OK;
        // The bridge hears of the token problem on the receiving thread, before the reply is
        // queued for the task.
        if (status == ImConstants.ResultCode.INVALID_TOKEN || status == ImConstants.ResultCode.EXPIRED_TOKEN) {
            IMClient.getInstance().getBridge().onTokenInvalid(status);
        }
        String msg = response.error_desc != null ? response.error_desc : "";
        deliver(pending, new ImResponse(status, msg, httpStatus, pending.request, response,
                pending.args, pending.callback, pending.startTime, pending.transport));
    }

    /**
     * A local failure of a pending request; nothing happens when it has already completed.
     */
    private void fail(long seq, int code, String msg, int httpStatus) {
        // This remove is the guard: a time-out after the reply, or a second failure, finds nothing
        // and returns.
        Pending pending = mPending.remove(seq);
        if (pending == null) {
            return;
        }
        ImLogger.warn("DataSender, request " + seq + " (cmd " + pending.task.getCmd() + ") failed: " + code + " " + msg);
        // No Response is attached, so ImError.fromResponse later takes the HTTP status instead of
        // a server status.
        deliver(pending, new ImResponse(code, msg, httpStatus, pending.request, null,
                pending.args, pending.callback, pending.startTime, pending.transport));
    }

    private void deliver(final Pending pending, final ImResponse response) {
        // Cancelled without interrupting; if the time-out is already running, its fail finds the
        // entry gone and does nothing.
        if (pending.timeout != null) {
            pending.timeout.cancel(false);
        }
        // Every completion, whatever thread produced it, reaches the task on the im-response
        // thread in the order it was queued.
        mDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                pending.task.dispatchResponse(response);
            }
        });
    }

    /**
     * Everything needed to build the task's ImResponse later, kept from send until completion.
     */
    private static final class Pending {
        final RequestTask<?> task;
        final Request request;
        final RequestCallback callback;
        final Object[] args;
        final long startTime;
        final String transport;
        /**
         * Set after the entry is already visible to other threads, hence volatile; it stays null
         * for requests that fail before the time-out is scheduled.
         */
        volatile ScheduledFuture<?> timeout;

        Pending(RequestTask<?> task, Request request, RequestCallback callback, Object[] args,
                long startTime, String transport) {
            this.task = task;
            this.request = request;
            this.callback = callback;
            this.args = args;
            this.startTime = startTime;
            this.transport = transport;
        }
    }

    /**
     * Holds only the id, so a request that completed earlier turns the time-out into a no-op.
     */
    private final class TimeoutRunnable implements Runnable {
        private final long seq;

        TimeoutRunnable(long seq) {
            this.seq = seq;
        }

        @Override
        public void run() {
            fail(seq, ImConstants.ResultCode.ERROR_TIME_OUT, "im send request time out", 0);
        }
    }

    /**
     * Completes the HTTP request with this sequence id; runs on the HTTP client's thread.
     */
    private final class HttpCallback implements SendCallback {
        private final long seq;

        HttpCallback(long seq) {
            this.seq = seq;
        }

        @Override
        public void onSuccess(SendResponse sendResponse, String s1, String s2, int status) {
            byte[] data = sendResponse != null ? sendResponse.getData() : null;
            Response response = null;
            if (data != null) {
                try {
                    response = Response.ADAPTER.decode(data);
                } catch (Exception e) {
                    ImLogger.error("DataSender, undecodable http reply", e);
                }
            }
            // A missing or undecodable body fails with the HTTP status, even though the HTTP call
            // itself succeeded.
            if (response == null) {
                fail(seq, ImConstants.ResultCode.ERROR_DECODE_FAIL, "undecodable reply", status);
                return;
            }
            // A reply arriving after the time-out or a reset finds no entry and is dropped.
            Pending pending = mPending.remove(seq);
            if (pending != null) {
                complete(pending, response, status);
            }
        }

        @Override
        public void onFailure(Exception e, String s1, String s2, int status) {
            // The reason is the exception message, else its cause as text, and empty when there is
            // no exception.
            String reason = e == null ? "" : (e.getMessage() != null ? e.getMessage() : String.valueOf(e.getCause()));
            fail(seq, ImConstants.ResultCode.ERROR_HTTP_FAIL, "http " + status + " " + reason, status);
        }
    }
}
