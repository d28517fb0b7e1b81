// Stand-in for com.ss.ttuploader.TTVideoInfo of the host's uploader library: the info object of a
// TTVideoUploaderListener event.
package com.ss.ttuploader;

/**
 * Event info; only the fields of the event's kind are set.
 */
public class TTVideoInfo {
    /** Stored uri of the uploaded video (complete). */
    public String mTosKey;
    /** Video id (complete): the stored uri, the only id the upload server gives. */
    public String mVideoId;
    /** Stored uri of the uploaded poster frame (complete); empty when no frame could be taken. */
    public String mCoverUri;
    /** Media URL of the poster frame (complete); empty when no frame could be taken. */
    public String mCoverUrl;
    /** Percent of the video sent (progress). */
    public int mProgress;
    /** Error code (failure): 10401 token refused, another HTTP status, or a FileUpload.ERR_* code. */
    public int mErrcode;

    public TTVideoInfo() {
    }
}
