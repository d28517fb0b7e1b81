// Stand-in for com.ss.ttuploader.TTImageUploader of the host's uploader library (the IM module uses it
// for images and audio). start() reads each file and POSTs it to the upload host (FileUpload) on its
// own thread, reporting progress (1), completion (3) and failure (4) to the listener.
package com.ss.ttuploader;

/**
 * Uploads image (or audio) files. Settings that have an effect on the single POST made here:
 * upload domain, file paths, authorization token, HTTPS, file retry count (retries while no HTTP
 * answer comes), slice timeout (seconds, used as connect and read timeout) and upload cookie. The
 * slice, socket, fail-time, BOE and user-key settings are accepted and have nothing to act on: the
 * file goes in one request, to the host given, authorised by the token alone.
 */
public class TTImageUploader {
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private volatile TTImageUploaderListener listener;
    private volatile String host;
    private volatile String[] paths = new String[0];
    private volatile String token;
    private volatile boolean enableHttps;
    private volatile int fileRetryCount;
    private volatile int sliceTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private volatile String uploadCookie;

    public TTImageUploader() {
    }

    public void setListener(TTImageUploaderListener listener) {
        this.listener = listener;
    }

    public void setSliceReTryCount(int count) {
    }

    public void setFileRetryCount(int count) {
        this.fileRetryCount = count;
    }

    public void setSocketNum(int num) {
    }

    public void setSliceTimeout(int seconds) {
        this.sliceTimeoutSeconds = seconds;
    }

    public void setUploadCookie(String cookie) {
        this.uploadCookie = cookie;
    }

    public void setMaxFailTime(int time) {
    }

    public void setSliceSize(int size) {
    }

    public void setEnableHttps(boolean enable) {
        this.enableHttps = enable;
    }

    public void setOpenBoe(boolean open) {
    }

    /**
     * The upload host, "host:port".
     */
    public void setImageUploadDomain(String host) {
        this.host = host;
    }

    /**
     * The first count paths are uploaded, in order.
     */
    public void setFilePath(int count, String[] paths) {
        String[] copy = new String[Math.max(0, Math.min(count, paths == null ? 0 : paths.length))];
        System.arraycopy(paths == null ? new String[0] : paths, 0, copy, 0, copy.length);
        this.paths = copy;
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
        Thread thread = new Thread(this::upload, "TTImageUploader");
        thread.setDaemon(true);
        thread.start();
    }

    private void upload() {
        int timeoutMs = (sliceTimeoutSeconds > 0 ? sliceTimeoutSeconds : DEFAULT_TIMEOUT_SECONDS) * 1000;
        String[] files = paths;
        if (files.length == 0) {
            fail(new FileUpload.UploadException(FileUpload.ERR_PARAM, "no file path", null));
            return;
        }
        for (String path : files) {
            try {
                byte[] data = FileUpload.read(path);
                String uri = FileUpload.post(enableHttps, host, token, FileUpload.imageOrAudio(path), uploadCookie,
                        timeoutMs, timeoutMs, 1 + Math.max(0, fileRetryCount), data, percent -> {
                            TTImageInfo info = new TTImageInfo();
                            info.mProgress = percent;
                            notifyListener(1, 0, info);
                        });
                TTImageInfo info = new TTImageInfo();
                info.mImageUri = uri;
                notifyListener(3, 0, info);
            } catch (FileUpload.UploadException e) {
                fail(e);
                return;
            }
        }
    }

    private void fail(FileUpload.UploadException e) {
        UploadEventManager.instance.addImageEvent("image upload failed, code=" + e.code + ": " + e.getMessage());
        TTImageInfo info = new TTImageInfo();
        info.mErrcode = e.code;
        notifyListener(4, e.code, info);
    }

    private void notifyListener(int what, long code, TTImageInfo info) {
        TTImageUploaderListener current = listener;
        if (current != null) {
            current.onNotify(what, code, info);
        }
    }
}
