package app.optional.im;

import com.bytedance.im.core.proto.MediaType;

/**
 * Describes the slice of an upload that failed. sliceCount is used only by isLastSlice and has no
 * getter.
 */
public class MediaSlice {
    private String checksum;
    private String filePath;
    private int sliceCount;
    private int sliceIndex;
    private MediaType mediaType;

    MediaSlice(String filePath, MediaType mediaType, int sliceIndex, String checksum, int sliceCount) {
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.checksum = checksum;
        this.sliceIndex = sliceIndex;
        this.sliceCount = sliceCount;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public int getSliceIndex() {
        return this.sliceIndex;
    }

    public String getChecksum() {
        return this.checksum;
    }

    /**
     * sliceIndex counts from zero, so with sliceCount 4, index 3 is last. An index past the end,
     * or a sliceCount of 0, also counts as last.
     */
    public boolean isLastSlice() {
        return this.sliceIndex + 1 >= this.sliceCount;
    }
}
