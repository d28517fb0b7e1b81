// Stand-in for com.ss.ttuploader.TTVideoUploaderListener of the host's uploader library: what
// TTVideoUploader reports to.
package com.ss.ttuploader;

/**
 * Upload events of a TTVideoUploader. onNotify: what 0 = complete (info.mTosKey, mVideoId, mCoverUri,
 * mCoverUrl), 1 = progress (info.mProgress, percent), 2 = failure (info.mErrcode; 10401 when the
 * server refused the token). The stand-in uploader calls onNotify and onLog only; the other
 * callbacks are part of the listener type.
 */
public interface TTVideoUploaderListener {
    int videoUploadCheckNetState(int stateType, int stateCode);

    String getStringFromExtern(int key);

    void onNotify(int what, long code, TTVideoInfo info);

    void onLog(int what, int code, String info);

    void onUploadVideoStage(int stage, long code);
}
