// Stand-in for com.ss.ttuploader.TTImageUploaderListener of the host's uploader library: what
// TTImageUploader reports to.
package com.ss.ttuploader;

/**
 * Upload events of a TTImageUploader: what 1 = progress (info.mProgress, percent), 3 = complete
 * (info.mImageUri), 4 = failure (info.mErrcode; 10401 when the server refused the token).
 */
public interface TTImageUploaderListener {
    void onNotify(int what, long code, TTImageInfo info);
}
