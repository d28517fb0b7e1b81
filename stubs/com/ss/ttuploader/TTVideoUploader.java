// Stand-in for com.ss.ttuploader.TTVideoUploader of the host's uploader library. start() reads the
// video and POSTs it to the upload host (FileUpload, type video) on its own thread, then takes the
// poster frame (android.media.MediaMetadataRetriever) and uploads it as a JPEG image for the cover;
// it reports progress (1), completion (0) and failure (2) to the listener.
package com.ss.ttuploader;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;

/**
 * Uploads a video and its poster frame. Settings that have an effect: upload domain, path,
 * authorization token, HTTPS, file retry count (retries while no HTTP answer comes), slice timeout
 * (seconds, read timeout), TCP open timeout (milliseconds, connect timeout), upload cookie and
 * poster (seconds into the video; 0 or less takes the first frame). The other settings (slices,
 * sockets, fail time, QUIC, extern net/DNS, post method, file-try HTTPS, BOE, user key) are accepted
 * and have nothing to act on: the video goes in one request, to the host given, authorised by the
 * token alone. A video with no frame to take (no decoder, or none registered under Robolectric)
 * completes with an empty cover uri and url.
 */
public class TTVideoUploader {
    private static final int DEFAULT_TIMEOUT_MS = 30_000;

    private volatile TTVideoUploaderListener listener;
    private volatile String host;
    private volatile String path;
    private volatile String token;
    private volatile boolean enableHttps;
    private volatile int fileRetryCount;
    private volatile int sliceTimeoutSeconds;
    private volatile int tcpOpenTimeoutMs;
    private volatile String uploadCookie;
    private volatile float poster;

    public TTVideoUploader() {
    }

    public void setListener(TTVideoUploaderListener listener) {
        this.listener = listener;
    }

    public void setFileRetryCount(int count) {
        this.fileRetryCount = count;
    }

    public void setSliceReTryCount(int count) {
    }

    public void setSliceSize(int size) {
    }

    public void setSocketNum(int num) {
    }

    public void setSliceTimeout(int seconds) {
        this.sliceTimeoutSeconds = seconds;
    }

    public void setUploadCookie(String cookie) {
        this.uploadCookie = cookie;
    }

    public void setPoster(float seconds) {
        this.poster = seconds;
    }

    public void setMaxFailTime(int time) {
    }

    public void setEnableQuic(int enable) {
    }

    public void setEnableExternNet(int enable) {
    }

    public void setEnablePostMethod(int enable) {
    }

    public void setTcpOpenTimeOutMilliSec(int millis) {
        this.tcpOpenTimeoutMs = millis;
    }

    public void setEnableFiletryHttps(int enable) {
    }

    public void setEnableHttps(boolean enable) {
        this.enableHttps = enable;
    }

    public void setEnableExternDNS(int enable) {
    }

    public void setOpenBoe(boolean open) {
    }

    /**
     * The upload host, "host:port".
     */
    public void setVideoUploadDomain(String host) {
        this.host = host;
    }

    public void setPathName(String path) {
        this.path = path;
    }

    public void setAuthorization(String token) {
        this.token = token;
    }

    public void setUserKey(String accessKey) {
    }

    /**
     * Starts the upload on a new thread and returns at once.
     */
    public void start() {
        Thread thread = new Thread(this::upload, "TTVideoUploader");
        thread.setDaemon(true);
        thread.start();
    }

    private void upload() {
        int readTimeoutMs = sliceTimeoutSeconds > 0 ? sliceTimeoutSeconds * 1000 : DEFAULT_TIMEOUT_MS;
        int connectTimeoutMs = tcpOpenTimeoutMs > 0 ? tcpOpenTimeoutMs : DEFAULT_TIMEOUT_MS;
        int attempts = 1 + Math.max(0, fileRetryCount);
        String videoPath = path;
        TTVideoInfo info = new TTVideoInfo();
        try {
            byte[] data = FileUpload.read(videoPath);
            info.mTosKey = FileUpload.post(enableHttps, host, token, "video", uploadCookie, connectTimeoutMs,
                    readTimeoutMs, attempts, data, percent -> {
                        TTVideoInfo progress = new TTVideoInfo();
                        progress.mProgress = percent;
                        notifyListener(1, 0, progress);
                    });
            info.mVideoId = info.mTosKey;
            byte[] frame = posterFrame(videoPath, poster);
            if (frame == null) {
                log(0, "no poster frame in " + videoPath + ", no cover");
                info.mCoverUri = "";
                info.mCoverUrl = "";
            } else {
                info.mCoverUri = FileUpload.post(enableHttps, host, token, "image", uploadCookie, connectTimeoutMs,
                        readTimeoutMs, attempts, frame, null);
                info.mCoverUrl = FileUpload.mediaUrl(enableHttps, host, info.mCoverUri);
            }
        } catch (FileUpload.UploadException e) {
            UploadEventManager.instance.addVideoEvent("video upload failed, code=" + e.code + ": " + e.getMessage());
            log(e.code, e.getMessage());
            TTVideoInfo failure = new TTVideoInfo();
            failure.mErrcode = e.code;
            notifyListener(2, e.code, failure);
            return;
        }
        notifyListener(0, 0, info);
    }

    /**
     * The frame at the poster time as JPEG bytes, or null when none can be taken.
     */
    private static byte[] posterFrame(String path, float posterSeconds) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            long timeUs = posterSeconds > 0 ? (long) (posterSeconds * 1_000_000L) : 0L;
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.size() == 0 ? null : out.toByteArray();
        } catch (Exception | LinkageError e) {
            return null;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception | LinkageError e) {
                    // Nothing more to free.
                }
            }
        }
    }

    private void log(int code, String message) {
        TTVideoUploaderListener current = listener;
        if (current != null) {
            current.onLog(0, code, message);
        }
    }

    private void notifyListener(int what, long code, TTVideoInfo info) {
        TTVideoUploaderListener current = listener;
        if (current != null) {
            current.onNotify(what, code, info);
        }
    }
}
