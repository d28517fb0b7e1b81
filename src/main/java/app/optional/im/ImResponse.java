/*
 * Carries the outcome of one request to RequestTask and to ImMonitor.create: the status code,
 * message, HTTP status, the sent Request and the server Response, the args and callback, the start
 * time and the transport. All fields are final and set once by the constructor. Several getters
 * are aliases over the same field.
 */
package app.optional.im;

import android.os.SystemClock;

import com.bytedance.im.core.proto.Request;
import com.bytedance.im.core.proto.Response;

/**
 * What a RequestTask gets back for one request: the server's Response, or a local failure (no
 * transport, time-out, HTTP error, undecodable reply), always with the Request that was sent, the
 * args it was sent with and its per-request callback. ImResponse.error(code) is a local failure
 * made before anything was sent: no Request, no args, no callback.
 */
public class ImResponse {
    private final int code;
    private final String errorMsg;
    private final int httpStatus;
    private final Request request;
    private final Response response;
    private final Object[] params;
    private final RequestCallback callback;
    private final long startTime;
    private final String transport;

    ImResponse(int code, String errorMsg, int httpStatus, Request request, Response response,
               Object[] params, RequestCallback callback, long startTime, String transport) {
        this.code = code;
        this.errorMsg = errorMsg;
        this.httpStatus = httpStatus;
        this.request = request;
        this.response = response;
        // A null args array becomes an empty one, so reading args never meets null, though
        // indexing into an empty array still fails.
        this.params = params != null ? params : new Object[0];
        this.callback = callback;
        this.startTime = startTime;
        this.transport = transport;
    }

    /**
     * A local failure with this code (the codes of IMModelConverter.convertExtInfo).
     */
    public static ImResponse error(int code) {
        // The start time is now and there is no transport, so the monitor event of this failure
        // carries no URL tag.
        return new ImResponse(code, "", 0, null, null, null, null, SystemClock.uptimeMillis(), null);
    }

    /**
     * True when the server replied with status OK; then getResponse is not null.
     */
    public boolean isSuccess() {
        // Checking for a Response first means a local failure made with the OK code still counts
        // as failed.
        return response != null && code == ImConstants.ResultCode.OK;
    }

    /**
     * The server's reply; null for a local failure.
     */
    public Response getResponse() {
        return response;
    }

    public Response getBody() {
        return response;
    }

    /**
     * The Request that was sent; null only for ImResponse.error.
     */
    public Request getRequest() {
        return request;
    }

    /**
     * The args given to sendRequest, the same array and objects; empty, never null.
     */
    public Object[] getParams() {
        return params;
    }

    public Object[] getArgs() {
        return params;
    }

    public Object[] getRequestArgs() {
        return params;
    }

    /**
     * The per-request callback given to sendRequest, or null.
     */
    public RequestCallback getCallback() {
        return callback;
    }

    /**
     * The server's status_code when it replied, otherwise the local code.
     */
    public int getCode() {
        return code;
    }

    /**
     * The server's error_desc, or the reason of a local failure; "" when there is none.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The log id of the server's reply; "" without one.
     */
    public String getLogId() {
        // A missing log_id becomes "", so the monitor's LOGID tag never holds null.
        return response != null && response.log_id != null ? response.log_id : "";
    }

    /**
     * SystemClock.uptimeMillis() when the request was sent.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * The HTTP status of an HTTP failure or reply; 0 otherwise.
     */
    int getHttpStatus() {
        return httpStatus;
    }

    /**
     * MonitorConstants.HTTP or WS for a sent request; null otherwise.
     */
    String getTransport() {
        return transport;
    }
}
