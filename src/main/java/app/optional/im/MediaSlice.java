/*
 * Holds the failed attachment's uuid, media type, zero-based position and error text. The
 * package-private constructor sets them once, and there are no setters. isLastAttachment compares
 * the position with the attachment count, so callers can tell whether the failed attachment was
 * the final one of the message.
 */
package app.optional.im;

import com.bytedance.im.core.proto.MediaType;

/**
 * Describes the attachment of a message whose upload or URL request failed. attachmentCount is
 * used only by isLastAttachment and has no getter.
 */
public class MediaSlice {
    private String errorMsg;
    private String uuid;
    private int attachmentCount;
    private int position;
    private MediaType mediaType;

    MediaSlice(String uuid, MediaType mediaType, int position, String errorMsg, int attachmentCount) {
        this.uuid = uuid;
        this.mediaType = mediaType;
        this.errorMsg = errorMsg;
        this.position = position;
        this.attachmentCount = attachmentCount;
    }

    public String getUuid() {
        return this.uuid;
    }

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public int getPosition() {
        return this.position;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * position counts from zero, so with attachmentCount 4, position 3 is last. A position past the
     * end, or an attachmentCount of 0, also counts as last.
     */
    public boolean isLastAttachment() {
        // Example: attachmentCount 1 and position 0 give 0 + 1 >= 1, so the attachment is last.
        return this.position + 1 >= this.attachmentCount;
    }
}
