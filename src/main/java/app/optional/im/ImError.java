/*
 * Builds the value objects handed to failure callbacks. fromResponse picks the code and message,
 * then the status: the server's status_code when a decoded reply exists, else the HTTP status that
 * DataSender kept for a local failure. readCheck then copies the check code and message from the
 * first of the send, broadcast-send or core-info bodies that is present. Every field starts from a
 * default, so the strings are never null.
 */
package app.optional.im;

import com.bytedance.im.core.proto.Response;
import com.bytedance.im.core.proto.ResponseBody;

/**
 * The failure handed to ResultCallback.onFailure. code is a local code (negative, see
 * IMModelConverter.convertExtInfo) or the server's status_code; status is the server's
 * status_code, or the HTTP status of an HTTP failure. Only plain fields, so Gson can write it.
 */
public class ImError {
    /**
     * The code of an error built from a null response, and of one made with the no-argument
     * constructor.
     */
    private int code = (int) ImConstants.INVALID_CODE;
    private int status;
    private String statusMsg = "";
    private long checkCode = ImConstants.CHECK_CODE_DEFAULT;
    private String checkMsg = "";
    private String message = "";

    public ImError() {
    }

    public ImError(int code, String message) {
        this.code = code;
        // A null message becomes empty, and statusMsg mirrors it, so neither getter returns null.
        this.message = message != null ? message : "";
        this.statusMsg = this.message;
    }

    /**
     * A server reply that came back OK but that the request found unusable gets
     * ResultCode.ERROR_OTHER, so an error never carries code 0. The check code and message are
     * copied from the send and core-info reply bodies.
     */
    public static ImError fromResponse(ImResponse response) {
        ImError error = new ImError();
        if (response == null) {
            return error;
        }
        // Example: a reply with code 0 that the request's check rejected fails with ERROR_OTHER,
        // while a local time-out keeps its own code.
        error.code = response.getCode() == ImConstants.ResultCode.OK
                ? ImConstants.ResultCode.ERROR_OTHER : response.getCode();
        error.message = response.getErrorMsg() != null ? response.getErrorMsg() : "";
        error.statusMsg = error.message;
        Response reply = response.getResponse();
        if (reply != null) {
            // With a reply, status is the server's status_code, or 0 when absent; without one it
            // is the HTTP status, which DataSender sets to 0 for non-HTTP failures.
            error.status = reply.status_code != null ? reply.status_code : 0;
            readCheck(error, reply.body);
        } else {
            error.status = response.getHttpStatus();
        }
        return error;
    }

    private static void readCheck(ImError error, ResponseBody body) {
        if (body == null) {
            return;
        }
        Long code = null;
        String msg = null;
        // Only the first body present is read, in this order; any other body leaves the check
        // fields at their defaults.
        if (body.send_message_body != null) {
            code = body.send_message_body.check_code;
            msg = body.send_message_body.check_message;
        } else if (body.broadcast_send_message_body != null) {
            code = body.broadcast_send_message_body.check_code;
            msg = body.broadcast_send_message_body.check_message;
        } else if (body.update_conversation_core_info_body != null) {
            code = body.update_conversation_core_info_body.check_code;
            msg = body.update_conversation_core_info_body.check_message;
        }
        // Absent check fields keep their defaults instead of becoming null.
        if (code != null) {
            error.checkCode = code;
        }
        if (msg != null) {
            error.checkMsg = msg;
        }
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public long getCheckCode() {
        return checkCode;
    }

    public String getCheckMsg() {
        return checkMsg;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ImError{code=" + code + ", status=" + status + ", message=" + message
                + ", checkCode=" + checkCode + ", checkMsg=" + checkMsg + "}";
    }
}
