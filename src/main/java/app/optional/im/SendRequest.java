/*
 * Immutable carrier for one outgoing POST: the constructor stores the URL, media type and body as
 * given, and the getters hand back those same references, including the body array itself.
 */
package app.optional.im;

/**
 * One HTTP POST for IMHttpSender: the full URL, the media type (Content-Type and Accept) and the
 * body bytes.
 */
public class SendRequest {
    /**
     * Path of the IM endpoint under the HTTP host.
     */
    static final String PATH = "/v1/im/request";
    static final String MEDIA_TYPE = "application/x-protobuf";

    private final String url;
    private final String mediaType;
    private final byte[] data;

    public SendRequest(String url, String mediaType, byte[] data) {
        this.url = url;
        this.mediaType = mediaType;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaType() {
        return mediaType;
    }

    public byte[] getData() {
        return data;
    }
}
