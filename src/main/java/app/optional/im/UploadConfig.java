/*
 * Abstract but declares no abstract methods, so subclasses inherit all state and accessors
 * unchanged. Each private field starts at its initializer value, and the getters return whatever
 * is stored, including values such as 0 or negative numbers.
 */
package app.optional.im;

/**
 * Settings holder with these defaults: one file retry, two retries per slice, priority -1, one
 * thread, chunk size 40, a 30-second timeout, start offset 0, and disabled. Setters store values
 * as given, with no range checks.
 */
public abstract class UploadConfig {
    private int fileRetryCount = 1;
    private int sliceRetryCount = 2;
    /**
     * The only negative default, so callers comparing priorities see -1 until setPriority runs.
     */
    private int priority = -1;
    private int threadCount = 1;
    private int chunkSize = 40;
    private String cacheDir = "";
    private int timeoutSeconds = 30;
    private int startOffset = 0;
    private boolean enabled = false;
    private String uploadCookie = "";
    private int maxFailTime = 0;
    private boolean enableHttps = false;
    private boolean openBoe = false;

    /**
     * False by default, so an untouched config reports upload as disabled until setEnabled(true)
     * is called.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getFileRetryCount() {
        return fileRetryCount;
    }

    public void setFileRetryCount(int fileRetryCount) {
        this.fileRetryCount = fileRetryCount;
    }

    public int getSliceRetryCount() {
        return sliceRetryCount;
    }

    public void setSliceRetryCount(int sliceRetryCount) {
        this.sliceRetryCount = sliceRetryCount;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * A count of 0 or below is stored as is; any floor has to be applied by the caller.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public String getUploadCookie() {
        return uploadCookie;
    }

    public int getMaxFailTime() {
        return maxFailTime;
    }

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public boolean isOpenBoe() {
        return openBoe;
    }
}
