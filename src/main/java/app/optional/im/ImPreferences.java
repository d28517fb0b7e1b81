/*
 * Stores and reads the conversation list snapshot as one string per user in a private preferences
 * file. The key is the prefix plus the bridge's current user id, so a different user reads a
 * different entry. The file is looked up through IMClient's context on every call.
 */
package app.optional.im;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the JSON snapshot of the current user's conversation list in the app's SharedPreferences.
 * Without a context (before IMClient.init) getSnapshot returns null and setSnapshot does nothing.
 */
public final class ImPreferences {
    private static final String FILE = "im_preferences";
    private static final String KEY_SNAPSHOT = "conversation_snapshot_";

    private static final ImPreferences INSTANCE = new ImPreferences();

    private ImPreferences() {
    }

    public static ImPreferences getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        Context context = IMClient.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String key() {
        return KEY_SNAPSHOT + IMClient.getInstance().getBridge().getUserId();
    }

    public String getSnapshot() {
        SharedPreferences prefs = prefs();
        // Also null when nothing has been stored yet for this user.
        return prefs == null ? null : prefs.getString(key(), null);
    }

    public void setSnapshot(String json) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply() writes to disk in the background, but the new value can be read at once
            // through the same preferences.
            prefs.edit().putString(key(), json).apply();
        }
    }
}
