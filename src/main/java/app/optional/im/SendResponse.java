/*
 * Read-only reply value made only through ResponseBuilder. The builder collects status, reason and
 * body through chained setters, and build copies them into a new SendResponse. Fields never set
 * keep Java defaults: status 0, and null reason or body.
 */
package app.optional.im;

/**
 * A successful HTTP reply as IMHttpSender reports it: status, reason and body bytes (null when the
 * body was missing or unreadable).
 */
public class SendResponse {
    private final int status;
    private final String reason;
    private final byte[] data;

    /**
     * Private, so build is the only way in; later builder changes do not reach an already built
     * response, though the body array reference is shared.
     */
    private SendResponse(ResponseBuilder builder) {
        this.status = builder.status;
        this.reason = builder.reason;
        this.data = builder.data;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public byte[] getData() {
        return data;
    }

    public static class ResponseBuilder {
        private int status;
        private String reason;
        private byte[] data;

        public ResponseBuilder() {
        }

        public ResponseBuilder status(int status) {
            this.status = status;
            return this;
        }

        public ResponseBuilder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public ResponseBuilder data(byte[] data) {
            this.data = data;
            return this;
        }

        public SendResponse build() {
            return new SendResponse(this);
        }
    }
}
