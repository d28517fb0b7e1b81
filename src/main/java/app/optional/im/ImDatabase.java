/*
 * Owns the one open database handle and swaps it whenever the bridge's user id changes, so each
 * user's data stays in its own file. get and close share the static handle and uid under the class
 * lock. queryLong and delete call get each time, log every failure and return 0, so their callers
 * never see an exception.
 */
package app.optional.im;

import android.content.Context;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;

/**
 * The current user's database: file "im_<uid>.db" in the app's files dir, opened on first use
 * with every table created. A different uid (after a new login) closes the old file and opens its
 * own. ResourceReleaser closes it on login and logout.
 */
public class ImDatabase {
    /**
     * Kept together with sUid so get can tell whether the open file belongs to the current user.
     */
    private static SqlDatabase sDatabase;
    private static long sUid;

    private ImDatabase() {
    }

    /**
     * Returns the open database of the bridge's current uid, opening it if needed. Null when the
     * client has no context yet.
     */
    public static synchronized SqlDatabase get() {
        long uid = IMClient.getInstance().getBridge().getUserId();
        // The uid is read on every call, so the first call after a login as a different user
        // switches files.
        if (sDatabase != null && sDatabase.isOpen() && sUid == uid) {
            return sDatabase;
        }
        // The old file is closed before the context check, so when there is no context nothing
        // stays open.
        close();
        Context context = IMClient.getInstance().getContext();
        if (context == null) {
            ImLogger.error("ImDatabase get, no context");
            return null;
        }
        // Example: uid 42 gives im_42.db in the files dir.
        File file = new File(context.getFilesDir(), "im_" + uid + ".db");
        SqlDatabase db = new SQLiteDatabaseWrapper(SQLiteDatabase.openOrCreateDatabase(file, null));
        // The table statements run on every open, including reopening an existing file, and all of
        // them run before the handle is published.
        db.execSql(ConversationDao.CREATE_TABLE);
        db.execSql(ConversationMemberDao.CREATE_TABLE);
        db.execSql(MessageDao.CREATE_TABLE);
        db.execSql(MessageDao.CREATE_INDEX);
        db.execSql(MentionChecker.CREATE_TABLE);
        // Published only after every table statement has run, so get never hands out a database
        // without them.
        sDatabase = db;
        sUid = uid;
        ImLogger.info("ImDatabase opened " + file.getName());
        return db;
    }

    /**
     * The first column of the query's first row; 0 when there is no database or no row, the value
     * is NULL or the query failed (logged with where).
     */
    static long queryLong(String sql, String[] args, String where) {
        SqlDatabase db = get();
        if (db == null) {
            return 0;
        }
        DbCursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            // A NULL in the first column gives 0, so a 0 result cannot tell a stored zero from a
            // missing row.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            ImLogger.error(where, e);
        } finally {
            // The cursor is closed on every path, including after a failed query.
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Deletes the matching rows; the number deleted, 0 when there is no database or the delete
     * failed (logged with where).
     */
    static int delete(String table, String whereClause, String[] args, String where) {
        // where is only the log label, not part of the SQL; whereClause and args select the rows.
        SqlDatabase db = get();
        if (db == null) {
            return 0;
        }
        try {
            return db.delete(table, whereClause, args);
        } catch (Exception e) {
            ImLogger.error(where, e);
            return 0;
        }
    }

    public static synchronized void close() {
        if (sDatabase != null) {
            try {
                if (sDatabase.isOpen()) {
                    sDatabase.close();
                }
            } catch (Exception e) {
                ImLogger.error("ImDatabase close", e);
            }
            // Cleared even when close threw, so the next get opens a fresh handle.
            sDatabase = null;
        }
    }
}
