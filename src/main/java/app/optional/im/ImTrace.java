/*
 * Keeps start times in a concurrent map keyed by thread id plus tag. The same tag timed on two
 * threads does not clash, and an end only finds a begin made on its own thread. A second begin
 * restarts the clock. end removes the entry, so a repeated end logs nothing. Lines go through
 * ImLogger.d, so they appear only while logging is enabled.
 */
package app.optional.im;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times a named section of work on one thread (begin, then end with its outcome) and logs it.
 * Never throws; an end without a begin logs nothing.
 */
public final class ImTrace {
    private static final Map<String, Long> sStarts = new ConcurrentHashMap<>();

    private ImTrace() {
    }

    private static String key(String tag) {
        return Thread.currentThread().getId() + ":" + tag;
    }

    public static void beginTransaction(String tag) {
        sStarts.put(key(tag), SystemClock.uptimeMillis());
    }

    public static void endTransaction(String tag) {
        endTransaction(tag, true);
    }

    public static void endTransaction(String tag, boolean success) {
        Long start = sStarts.remove(key(tag));
        if (start != null) {
            ImLogger.d("ImTrace, " + tag + (success ? " done" : " failed") + " in "
                    + (SystemClock.uptimeMillis() - start) + " ms");
        }
    }
}
