/*
 * Sends IM log lines to Timber and sets the tag on every call, because a Timber tag applies only
 * to the next line logged. Debug and info lines pass only while the flag is on. The flag starts
 * off, so such lines written before it is set are dropped.
 */
package app.optional.im;

import timber.log.Timber;

/**
 * IM log lines, written through Timber under the tag "im-g" (the host plants the trees). Debug and
 * info lines are written only while enabled (IMClient.init sets it from isUseRealTime, setLogOpen
 * switches it); warnings and errors always are.
 */
public final class ImLogger {
    private static final String TAG = "im-g";
    /**
     * Volatile, so a switch made on one thread is seen at once by threads that are logging.
     */
    private static volatile boolean sEnabled;

    private ImLogger() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String msg) {
        if (sEnabled) {
            Timber.tag(TAG).d(msg);
        }
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void info(String msg) {
        if (sEnabled) {
            Timber.tag(TAG).i(msg);
        }
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        Timber.tag(TAG).w(msg);
    }

    public static void e(String msg) {
        Timber.tag(TAG).e(msg);
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void error(String msg, Throwable t) {
        Timber.tag(TAG).e(t, msg);
    }
}
