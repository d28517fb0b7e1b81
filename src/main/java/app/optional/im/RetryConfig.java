/*
 * Holds three public integer settings with defaults 120, 3 and 300, which the second constructor
 * replaces together.
 */
package app.optional.im;

public class RetryConfig {
    public int pollIntervalSeconds = 120;
    public int wsFailMaxCount = 3;
    public int wsTimeoutSeconds = 300;

    public RetryConfig() {
    }

    public RetryConfig(int pollIntervalSeconds, int wsFailMaxCount, int wsTimeoutSeconds) {
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.wsFailMaxCount = wsFailMaxCount;
        this.wsTimeoutSeconds = wsTimeoutSeconds;
    }
}
