/*
 * Holds player settings as plain fields with getters and setters and no validation, so any value,
 * negatives included, is stored as given.
 */
package app.optional.im;

/**
 * Player tuning on top of UploadConfig. Apart from poster and timeoutMs, every field starts at zero
 * until set.
 */
public class PlayerConfig extends UploadConfig {

    /**
     * Set to -1 by the constructor, so getPoster returns -1 until setPoster is called.
     */
    private float poster;
    /**
     * An int rather than a boolean; the class places no limit on its values.
     */
    private int enableQuic;   // 是否使用QUIC协议
    private int prepareCount; // 预加载个数
    private int bufferMs;     // 缓冲区大小
    private int maxRetry;     // 最大重试次数
    /**
     * Its own default of 5000 ms, separate from ImErrorCodes.TIMEOUT_MS, which is 2000.
     */
    private int timeoutMs = 5000; // 超时时间
    private int cacheMode;    // 缓存模式

    public PlayerConfig() {
        poster = -1;
    }

    public float getPoster() {
        return poster;
    }

    public void setPoster(float poster) {
        this.poster = poster;
    }

    public int getEnableQuic() {
        return enableQuic;
    }

    public void setEnableQuic(int enableQuic) {
        this.enableQuic = enableQuic;
    }

    public int getBufferMs() {
        return bufferMs;
    }

    public void setBufferMs(int bufferMs) {
        this.bufferMs = bufferMs;
    }

    public int getPrepareCount() {
        return prepareCount;
    }

    public void setPrepareCount(int prepareCount) {
        this.prepareCount = prepareCount;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }
}
