/*
 * Writes each upload and URL callback for one message's attachments into the matching
 * AttachmentData, setting status 0 during progress, 1 after upload, 2 on upload failure, 3 on URL
 * success and 4 on URL failure. After every change it reports to uploadListener by message uuid;
 * once isSettled holds, it hands the message to completionHandler and unregisters from
 * UploadManager. The failed flag, shared across callbacks, decides at the last URL success between
 * sending the message and reporting completion.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.util.List;

/**
 * Tracks the upload callbacks for one message. Each callback updates the attachment at the index
 * it carries, then reports to uploadListener by message uuid. Registration stays in place until
 * every attachment has its URL or has failed.
 */
public class MessageUploadObserver implements MediaUrlCallback {
    private Message mMessage;
    private MediaMsgUploadListener uploadListener;
    /**
     * Receives either onUploadComplete or sendMessage when the attachments settle, and
     * onUploadComplete also after an upload success flagged finished.
     */
    private UploadCompletionHandler completionHandler;
    /**
     * Set once an attachment failed to upload or to get its URL.
     */
    private boolean failed;

    public interface UploadCompletionHandler {
        void onUploadComplete(Message message);
        void sendMessage(Message message);
    }

    public MessageUploadObserver(MediaMsgUploadListener uploadListener, Message message, UploadCompletionHandler handler) {
        this.uploadListener = uploadListener;
        mMessage = message;
        completionHandler = handler;
    }

    /**
     * Valid positions run from 0 to size - 1; with three attachments, position 3 or -1 gives null,
     * and the callback then changes no data but still reports to uploadListener.
     */
    private AttachmentData findAttachment(int position) {
        if (mMessage == null || mMessage.getAttachments() == null) {
            return null;
        }
        List<AttachmentData> attachments = mMessage.getAttachments();
        if (position < 0 || position > attachments.size() - 1) {
            return null;
        }
        return attachments.get(position);
    }

    /**
     * True for the callbacks of another message's upload (UploadManager tells every observer).
     */
    private boolean isOther(String uuid) {
        return mMessage != null && !TextUtils.equals(uuid, mMessage.getUuid());
    }

    /**
     * True once no attachment is still uploading or waiting for its URL: each has its URL (3) or
     * failed (2, 4). Attachments finish in any order, so the last position is not the last done.
     */
    private boolean isSettled() {
        // Callers reach this only after findAttachment returned an entry, which ensures mMessage
        // and its attachment list are non-null. Null entries count as settled.
        for (AttachmentData data : mMessage.getAttachments()) {
            if (data != null && data.getStatus() != 2 && data.getStatus() != 3 && data.getStatus() != 4) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAttachmentReady(MediaAttachment attachment) {
        // isOther is false when mMessage is null, so such callbacks pass through; a null
        // attachment skips the update, and the progress report still goes out.
        if (attachment != null && isOther(attachment.getUuid())) {
            return;
        }
        if (attachment != null) {
            AttachmentData data = findAttachment(attachment.getPosition());
            if (data != null) {
                data.setUploadProgress(attachment.getProgress());
                data.setStatus(0);
            }
        }
        if (uploadListener != null && mMessage != null) {
            uploadListener.onUploadProgress(mMessage.getUuid());
        }
    }

    @Override
    public void onAttachmentReady(MediaAttachment attachment, boolean finished) {
        if (attachment != null && isOther(attachment.getUuid())) {
            return;
        }
        if (attachment != null) {
            AttachmentData data = findAttachment(attachment.getPosition());
            if (data != null) {
                data.setUploadProgress(100);
                // Status 1 does not count as settled, so an upload success never unregisters; the
                // attachment still waits for its URL callback.
                data.setStatus(1);
                data.setUri(attachment.getUri());
                data.setVid(attachment.getVid());
                data.setCoverUri(attachment.getVideoCoverUri());
                // Reported whenever finished is set, whether or not another attachment failed, and
                // without unregistering.
                if (finished && completionHandler != null) {
                    completionHandler.onUploadComplete(mMessage);
                }
            }
        }
        if (uploadListener != null && mMessage != null) {
            uploadListener.onUploadSuccess(mMessage.getUuid(), finished);
        }
    }

    @Override
    public void onAttachmentFailed(MediaSlice slice, boolean finished) {
        if (slice != null && isOther(slice.getUuid())) {
            return;
        }
        if (slice != null) {
            AttachmentData data = findAttachment(slice.getPosition());
            if (data != null) {
                data.setUploadProgress(0);
                data.setStatus(2);
                // Never reset, so once any attachment fails the final URL success reports
                // completion instead of sending.
                failed = true;
                if (mMessage != null) {
                    mMessage.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                }
                // Example: statuses [2, 1] are not settled, so this waits; when the second
                // attachment later reaches 3 in onGetUrlSuccess, the set settles with failed true
                // and onUploadComplete runs there.
                if (isSettled()) {
                    if (completionHandler != null) {
                        completionHandler.onUploadComplete(mMessage);
                    }
                    UploadManager.getInstance().unregisterListener(this);
                }
            }
        }
        if (uploadListener != null && mMessage != null) {
            uploadListener.onUploadFail(mMessage.getUuid(), finished);
        }
    }

    @Override
    public void onGetUrlFail(MediaSlice slice, boolean finished) {
        if (slice != null && isOther(slice.getUuid())) {
            return;
        }
        if (slice != null) {
            AttachmentData data = findAttachment(slice.getPosition());
            if (data != null) {
                data.setUploadProgress(0);
                // Same path as onAttachmentFailed, except that status 4 marks a URL failure rather
                // than an upload failure.
                data.setStatus(4);
                failed = true;
                if (mMessage != null) {
                    mMessage.setMsgStatus(ImConstants.SendStatus.SEND_FAILED);
                }
                if (isSettled()) {
                    if (completionHandler != null) {
                        completionHandler.onUploadComplete(mMessage);
                    }
                    UploadManager.getInstance().unregisterListener(this);
                }
            }
        }
        if (uploadListener != null && mMessage != null) {
            uploadListener.onGetUrlFail(mMessage.getUuid(), finished);
        }
    }

    @Override
    public void onGetUrlSuccess(MediaAttachment attachment, boolean finished) {
        if (attachment != null && isOther(attachment.getUuid())) {
            return;
        }
        if (attachment != null) {
            AttachmentData data = findAttachment(attachment.getPosition());
            if (data != null) {
                // Status 3, the remote URL and the ext are written before isSettled runs, so this
                // attachment already counts as settled.
                data.setStatus(3);
                data.setRemoteUrl(attachment.getMediaUrl());
                data.updateExt(attachment.getExt());
                // The final URL success sends the message rather than calling onUploadComplete,
                // unless another attachment of it failed.
                if (isSettled()) {
                    if (completionHandler != null && failed) {
                        completionHandler.onUploadComplete(mMessage);
                    } else if (completionHandler != null) {
                        // Example: two attachments both at 3 with failed still false lead to
                        // sendMessage, after which the observer unregisters.
                        completionHandler.sendMessage(mMessage);
                    }
                    UploadManager.getInstance().unregisterListener(this);
                }
            }
        }
        // uploadListener hears every URL success, settled or not, keyed by the message uuid.
        if (uploadListener != null && mMessage != null) {
            uploadListener.onGetUrlSuccess(mMessage.getUuid(), finished);
        }
    }
}
