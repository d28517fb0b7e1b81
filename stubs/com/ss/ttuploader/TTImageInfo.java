// Stand-in for com.ss.ttuploader.TTImageInfo of the host's uploader library: the info object of a
// TTImageUploaderListener event.
package com.ss.ttuploader;

/**
 * Event info; only the fields of the event's kind are set.
 */
public class TTImageInfo {
    /** Stored uri of the uploaded file (complete). */
    public String mImageUri;
    /** Error code (failure): 10401 token refused, another HTTP status, or a FileUpload.ERR_* code. */
    public int mErrcode;
    /** Percent of the file sent (progress). */
    public int mProgress;

    public TTImageInfo() {
    }
}
