/*
 * Process-wide, server-tunable settings kept in static fields with built-in defaults. applyConfigs
 * walks a list of name/value Config entries and parses each known name into its field through the
 * Strings helpers; unknown names are ignored, and the getters read the fields directly. Only
 * dbReportRate is persisted: it is loaded from SnapshotStorage when the class initializes and
 * written back there whenever a config updates it. The fields are neither volatile nor guarded by
 * a lock.
 */
package app.optional.im;

import com.bytedance.im.core.proto.Config;

import java.util.List;

public class ImSettings {
    private static boolean autoPollingEnabled = false;
    private static boolean triggerPollingMsgEnabled = false;
    private static long defaultPollingInterval = 60;
    private static boolean repairEnabled = false;
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, one day in milliseconds, which fits in int arithmetic
     * before it is widened to long.
     */
    private static long repairInterval = 24 * 60 * 60 * 1000;
    private static long repairStart = 0;
    private static int repairCount = 100;
    private static float repairRatio = 0.2f;

    private static boolean p2pEnabled = true;
    private static long p2pMinInterval = 100;

    /**
     * Static initializer: the first use of ImSettings calls SnapshotStorage.getInstance() and
     * loadDbReportRate with 0.02f.
     */
    private static float dbReportRate = SnapshotStorage.getInstance().loadDbReportRate(0.02f);

    /**
     * Returns at once for null or empty input and skips entries with a null object, name or value.
     * The String switch matches names exactly, case included. When a name repeats, the last entry
     * wins; for example, p2pMinInterval "100" followed by "250" leaves the value parsed from
     * "250".
     */
    public static void applyConfigs(List<Config> configs) {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (Config config : configs) {
            if (config == null || config.conf_name == null || config.conf_value == null) {
                continue;
            }
            switch (config.conf_name) {
                case "autoPollingMsgEnabled":
                    autoPollingEnabled = Strings.parseBoolean(config.conf_value, autoPollingEnabled);
                    break;
                case "triggerPollingMsgEnabled":
                    triggerPollingMsgEnabled = Strings.parseBoolean(config.conf_value, triggerPollingMsgEnabled);
                    break;
                case "defaultPollingMsgInterval":
                    defaultPollingInterval = Strings.parseLong(config.conf_value, defaultPollingInterval);
                    break;
                case "repairEnabled":
                    repairEnabled = Strings.parseBoolean(config.conf_value, repairEnabled);
                    break;
                case "conversationMsgRepairInterval":
                    repairInterval = Strings.parseLong(config.conf_value, repairInterval);
                    break;
                case "conversationMsgRepairStart":
                    repairStart = Strings.parseLong(config.conf_value, repairStart);
                    break;
                case "conversationMsgRepairCount":
                    repairCount = Strings.parseInt(config.conf_value, repairCount);
                    break;
                case "conversationMsgRepairRatio":
                    repairRatio = Strings.parseFloat(config.conf_value, repairRatio);
                    break;
                case "p2pEnabled":
                    p2pEnabled = Strings.parseBoolean(config.conf_value, p2pEnabled);
                    break;
                case "p2pMinInterval":
                    p2pMinInterval = Strings.parseLong(config.conf_value, p2pMinInterval);
                    break;
                case "dbReportRate":
                    dbReportRate = Strings.parseFloat(config.conf_value, dbReportRate);
                    // The freshly parsed rate is written to SnapshotStorage, the same store the
                    // class initializer reads from.
                    SnapshotStorage.getInstance().setDBReportRate(dbReportRate);
                    break;
            }
        }
    }

    public static boolean isAutoPollingEnabled() {
        return autoPollingEnabled;
    }

    public static boolean isTriggerPollingMsgEnabled() {
        return triggerPollingMsgEnabled;
    }

    public static long getDefaultPollingInterval() {
        return defaultPollingInterval;
    }

    public static boolean isRepairEnabled() {
        return repairEnabled;
    }

    public static long getRepairInterval() {
        return repairInterval;
    }

    public static long getRepairStart() {
        return repairStart;
    }

    public static int getRepairCount() {
        return repairCount;
    }

    public static float getRepairRatio() {
        return repairRatio;
    }

    public static boolean isP2pEnabled() {
        return p2pEnabled;
    }

    public static long getP2pMinInterval() {
        return p2pMinInterval;
    }

    public static float getDbReportRate() {
        return dbReportRate;
    }
}
