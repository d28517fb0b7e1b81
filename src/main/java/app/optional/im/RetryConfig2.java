package app.optional.im;

/**
 * Defaults: poll every 120 seconds, allow 3 websocket failures, 300-second websocket timeout.
 */
public class RetryConfig2 {
    public int pollIntervalSeconds = 120;
    public int wsFailMaxCount = 3;
    public int wsTimeoutSeconds = 300;

    public RetryConfig2() {
    }

    public RetryConfig2(int pollIntervalSeconds, int wsFailMaxCount, int wsTimeoutSeconds) {
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.wsFailMaxCount = wsFailMaxCount;
        this.wsTimeoutSeconds = wsTimeoutSeconds;
    }
}
