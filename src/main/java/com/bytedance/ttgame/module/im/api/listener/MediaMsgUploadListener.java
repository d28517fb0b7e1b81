/*
 * Per-message upload callbacks covering two stages, uploading a file and getting its URL, each
 * with a success and a failure method; all are keyed by message uuid.
 */
package com.bytedance.ttgame.module.im.api.listener;

/**
 * Upload progress of a message's attachments, reported by message uuid. finished is true for the
 * callback of the last attachment.
 */
public interface MediaMsgUploadListener {
    void onUploadProgress(String msgId);

    void onUploadSuccess(String msgId, boolean finished);

    void onUploadFail(String msgId, boolean finished);

    void onGetUrlSuccess(String msgId, boolean finished);

    void onGetUrlFail(String msgId, boolean finished);
}
