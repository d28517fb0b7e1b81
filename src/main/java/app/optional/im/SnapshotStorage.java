/*
 * Keeps IM sync progress across restarts in one private preferences file, reached through the
 * singleton. Every access asks IMClient for its context, and where needed its user, so nothing is
 * cached and a user switch takes effect at once. Per-inbox keys are a prefix, the uid, an
 * underscore and the inbox: uid 42 and inbox 3 give im_init_42_3 and cursor_42_3. The reset
 * counters and the report rate have one key each and are shared by all users.
 */
package app.optional.im;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent IM state in the app's SharedPreferences: per user and inbox the init-done flag and
 * the pull cursor, the reset count and time, and the DB report rate. Without a context (before
 * IMClient.init) reads give their defaults and writes are dropped.
 */
public final class SnapshotStorage {
    private static final String FILE = "im_snapshot_storage";
    private static final String KEY_INIT = "im_init_";
    private static final String KEY_CURSOR = "cursor_";
    private static final String KEY_RESET_COUNT = "reset_count";
    private static final String KEY_LAST_RESET_TIME = "last_reset_time";
    private static final String KEY_DB_REPORT_RATE = "db_report_rate";

    private static final SnapshotStorage INSTANCE = new SnapshotStorage();

    private SnapshotStorage() {
    }

    public static SnapshotStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up fresh on each call; null before a context is set, and every caller checks for
     * that.
     */
    private static SharedPreferences prefs() {
        Context context = IMClient.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Used only by the init-flag methods and reset; the cursor methods take the uid from their
     * caller instead.
     */
    private static long currentUid() {
        return IMClient.getInstance().getBridge().getUserId();
    }

    /**
     * Whether the first full pull of this inbox finished for the current user.
     */
    public boolean isImInit(int inbox) {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_INIT + currentUid() + "_" + inbox, false);
    }

    /**
     * Written with apply, so the new value is visible in memory at once while the disk write
     * finishes in the background.
     */
    public void setImInit(int inbox, boolean init) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_INIT + currentUid() + "_" + inbox, init).apply();
        }
    }

    /**
     * The stored GET_MESSAGES_BY_USER cursor of this user's inbox; 0 when none.
     */
    public long getCursor(long uid, int inbox) {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0L : prefs.getLong(KEY_CURSOR + uid + "_" + inbox, 0L);
    }

    public void setCursor(long uid, int inbox, long cursor) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(KEY_CURSOR + uid + "_" + inbox, cursor).apply();
        }
    }

    public long getLastResetTime() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0L : prefs.getLong(KEY_LAST_RESET_TIME, 0L);
    }

    public int getResetCount() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : prefs.getInt(KEY_RESET_COUNT, 0);
    }

    /**
     * Wipes the current user's init flags and cursors, so the next login pulls everything again,
     * and counts the reset with its wall-clock time.
     */
    public synchronized void reset() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        long uid = currentUid();
        List<String> keys = new ArrayList<>();
        // Keys are collected first and removed later through one editor, so the map being iterated
        // is never changed inside the loop. The trailing underscore in the prefix keeps uid 4
        // (im_init_4_) from matching uid 42's key im_init_42_0.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_INIT + uid + "_") || key.startsWith(KEY_CURSOR + uid + "_")) {
                keys.add(key);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // Removals and counter updates go out in one synchronous commit, so they land together
        // before reset returns; a stored count of 2 becomes 3.
        editor.putInt(KEY_RESET_COUNT, prefs.getInt(KEY_RESET_COUNT, 0) + 1)
                .putLong(KEY_LAST_RESET_TIME, System.currentTimeMillis())
                .commit();
    }

    /**
     * The fallback comes back both when there is no context and when no rate has been stored.
     */
    public float loadDbReportRate(float fallback) {
        SharedPreferences prefs = prefs();
        return prefs == null ? fallback : prefs.getFloat(KEY_DB_REPORT_RATE, fallback);
    }

    public void setDBReportRate(float rate) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putFloat(KEY_DB_REPORT_RATE, rate).apply();
        }
    }
}
