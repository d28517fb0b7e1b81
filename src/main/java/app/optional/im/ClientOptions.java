/*
 * Holds the client settings as public mutable fields with defaults, and IMClient reads them after
 * init stores an instance. Nothing here validates or copies a field. The one computed setting,
 * isPollingEnabled, combines useCache with the index list from Strings, and IMClient.syncMsgByUser
 * uses it to choose how it syncs.
 */
package app.optional.im;

import android.os.Looper;

import java.util.concurrent.ExecutorService;

public final class ClientOptions {
    public String appKey;
    public String httpHost;
    /**
     * IMClient.init passes this value to ImLogger.setEnabled.
     */
    public boolean isUseRealTime = false;
    public int logMode = 0;
    public boolean enableLog = false;
    public boolean enableDebug = false;
    public int timeout;
    public boolean autoReconnect = true;
    public int maxMemoryCache = 6144;
    public int maxPageSize = 1024;
    public int maxRetry = -1;
    public int retryDelay = 0;
    public int flags = 0;
    public int threadCount = 3;
    public int pollInterval = 1000;
    public int pollStart = 0;
    public int pollTimeout = 2000;
    public int mode = 0;
    /**
     * The default list holds a single entry, 0.
     */
    public int[] syncIndexes = {0};
    public int[] filterIndexes = null;
    public boolean useCache = false;
    public int syncMode = 0;
    public int cacheMode = 0;
    public int streamMode = 1;
    public boolean enableMonitor = false;
    public boolean enableTrace = false;
    public String extraInfo = null;
    public boolean enableCompression = false;
    public boolean enableEncryption = false;
    public boolean enableBatch = false;
    public boolean enableFallback = false;
    public int pageSize = 20;
    public boolean enablePreload = false;
    public int queueSize = 10;
    public long waitTimeoutMs = 5000;
    public ExecutorService executor = null;
    public Looper looper = null;
    public String userId = "";
    public boolean enableLocalCache = true;
    public boolean enableStrictOrder = false;
    public int batchTimeoutMs = 2000;
    public int maxSessionCount = -1;
    public boolean enableDirectRead = false;
    public RetryConfig retryConfig = null;
    public boolean enableRetryPolicy = false;
    public boolean enableWebSocket = false;
    public boolean convertBeforeSend = false;
    public boolean reportTotalUnreadCount = false;
    public long snapshotInterval = 3000;
    public int snapshotMaxCount = 50;

    /**
     * True only if useCache is set and Strings.getSyncIndexes returns two or more entries. For
     * example, useCache true with {0} gives false, with {0, 1} gives true, and a null array gives
     * false.
     */
    public boolean isPollingEnabled() {
        if (!useCache){
            return false;
        }
        int[] indexes = Strings.getSyncIndexes();
        return indexes != null && indexes.length > 1;
    }

    /**
     * Builds a fresh instance on every call, so fields set on one result are not seen by the next;
     * IMClient.getOptions returns one of these before init.
     */
    public static ClientOptions defaultOptions() {
        return new ClientOptions();
    }
}
