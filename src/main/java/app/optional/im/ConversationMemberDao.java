/*
 * Static helpers over one SQLite table in which each (conversation id, uid) pair has at most one
 * row. Writes go through insertOrUpdateMembers, which relies on that UNIQUE constraint with
 * CONFLICT_REPLACE, so writing a member again replaces its row. Reads go through query, which maps
 * the columns in COLUMNS order and sorts by sort_order and then row_id. Lists of uids or roles
 * become parameterised IN clauses through inClause. In the code here, exceptions are logged and
 * turned into empty lists, false or no change rather than thrown.
 */
package app.optional.im;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The member table: one row per (conversation id, uid) with the member's type, role, alias, sec
 * uid, sort order and silent time. Every call opens the current user's database through
 * ImDatabase; without a database reads give empty results and writes report nothing written.
 */
public class ConversationMemberDao {
    static final String TABLE = "conversation_member";

    /**
     * The UNIQUE pair is what CONFLICT_REPLACE collides on. SQLite REPLACE deletes the old row and
     * inserts a new one with a fresh row_id, so a rewritten member moves behind others of equal
     * sort order.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "row_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "conversation_id TEXT NOT NULL, "
            + "uid INTEGER NOT NULL, "
            + "conversation_type INTEGER NOT NULL DEFAULT -1, "
            + "role INTEGER NOT NULL DEFAULT 0, "
            + "alias TEXT, "
            + "sec_uid TEXT, "
            + "sort_order INTEGER NOT NULL DEFAULT 0, "
            + "silent_time INTEGER NOT NULL DEFAULT 0, "
            + "UNIQUE (conversation_id, uid))";

    /**
     * The column order must match the cursor indexes 0 to 7 read in query.
     */
    private static final String COLUMNS = "conversation_id, uid, conversation_type, role, alias, sec_uid, sort_order, silent_time";

    private ConversationMemberDao() {
    }

    /**
     * Stores the first-page members of a conversation that was just created.
     */
    static void saveFirstPageMembers(String conversationId, int conversationType, List<ConversationMember> members) {
        // Nothing is cleared first, so stored members missing from this page keep their rows.
        insertOrUpdateMembers(conversationId, conversationType, members);
    }

    /**
     * The highest sort order stored for the conversation, 0 when it has no members. New members
     * are numbered after it.
     */
    static long getMaxSortOrder(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return 0;
        }
        return ImDatabase.queryLong("SELECT MAX(sort_order) FROM " + TABLE + " WHERE conversation_id = ?",
                new String[]{conversationId}, "ConversationMemberDao getMaxSortOrder");
    }

    /**
     * Inserts the members, replacing stored rows of the same uid. A conversationType of -1 keeps
     * each member's own type.
     */
    static boolean insertOrUpdateMembers(String conversationId, int conversationType, List<ConversationMember> members) {
        SqlDatabase db = ImDatabase.get();
        // An empty or null list returns false, the same result as a failed write.
        if (db == null || TextUtils.isEmpty(conversationId) || members == null || members.isEmpty()) {
            return false;
        }
        // Failures accumulate through &=, but the transaction still commits the other rows.
        // Example: of three members the second returns -1, so the method returns false while the
        // first and third stay stored.
        boolean ok = true;
        try {
            db.beginTransaction();
            try {
                for (ConversationMember member : members) {
                    // Null entries are skipped without affecting the result.
                    if (member == null) {
                        continue;
                    }
                    ContentValues values = toValues(conversationId, conversationType, member);
                    ok &= db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
                }
                db.setTransactionSuccessful();
            } finally {
                // endTransaction runs in finally. A throw inside the loop skips
                // setTransactionSuccessful, so the whole batch rolls back and the outer catch
                // returns false.
                db.endTransaction();
            }
        } catch (Exception e) {
            ImLogger.error("ConversationMemberDao insertOrUpdateMembers", e);
            ok = false;
        }
        return ok;
    }

    /**
     * The stored members among the given uids; never null.
     */
    static List<ConversationMember> getMembers(String conversationId, List<Long> uids) {
        List<ConversationMember> result = new ArrayList<>();
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId) || uids == null || uids.isEmpty()) {
            return result;
        }
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        String in = inClause(uids, args);
        // The SQL text holds only placeholders; the conversation id and uids are bound as string
        // arguments.
        return query(db, "conversation_id = ? AND uid IN (" + in + ")", args.toArray(new String[0]));
    }

    /**
     * Reads the members before they are removed. Same rows as getMembers.
     */
    static List<ConversationMember> getRemovedMembers(String conversationId, List<Long> uids) {
        // Must be called before removeMember, since the rows are gone afterwards.
        return getMembers(conversationId, uids);
    }

    /**
     * Deletes the given members and returns the number of rows deleted.
     */
    static int removeMember(String conversationId, List<Long> uids) {
        if (TextUtils.isEmpty(conversationId) || uids == null || uids.isEmpty()) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        String in = inClause(uids, args);
        // The result is whatever ImDatabase.delete reports as the number of deleted rows.
        return ImDatabase.delete(TABLE, "conversation_id = ? AND uid IN (" + in + ")", args.toArray(new String[0]),
                "ConversationMemberDao removeMember");
    }

    /**
     * Deletes every member row of the conversation.
     */
    static void clearMembers(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            // A blank id deletes nothing.
            ImDatabase.delete(TABLE, "conversation_id = ?", new String[]{conversationId}, "ConversationMemberDao clearMembers");
        }
    }

    /**
     * Stores the full member list of a conversation.
     */
    static void saveMembers(String conversationId, int conversationType, List<ConversationMember> members) {
        insertOrUpdateMembers(conversationId, conversationType, members);
    }

    /**
     * All members of the conversation in sort order; never null.
     */
    public static List<ConversationMember> getMemberList(String conversationId) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return new ArrayList<>();
        }
        return query(db, "conversation_id = ?", new String[]{conversationId});
    }

    /**
     * One stored member, or null.
     */
    static ConversationMember getMember(String conversationId, long uid) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return null;
        }
        List<ConversationMember> list = query(db, "conversation_id = ? AND uid = ?", new String[]{conversationId, String.valueOf(uid)});
        // The UNIQUE pair allows at most one row, so the first row is the only one.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Members of the conversation whose role is one of the given roles, in sort order.
     */
    static List<ConversationMember> getMembersWithRoles(String conversationId, int... roles) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId) || roles == null || roles.length == 0) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        List<Long> roleList = new ArrayList<>();
        for (int role : roles) {
            // Roles are widened to long so the same inClause builder serves both uids and roles.
            roleList.add((long) role);
        }
        String in = inClause(roleList, args);
        return query(db, "conversation_id = ? AND role IN (" + in + ")", args.toArray(new String[0]));
    }

    /**
     * Gives the conversation's type to its member rows that were stored without one (-1), e.g.
     * before the conversation itself was known.
     */
    static void fillConversationType(String conversationId, int conversationType) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId) || conversationType == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("conversation_type", conversationType);
        try {
            // Only rows still marked -1 are changed, so members stored with an explicit type keep
            // it.
            db.update(TABLE, values, "conversation_id = ? AND conversation_type = -1", new String[]{conversationId});
        } catch (Exception e) {
            ImLogger.error("ConversationMemberDao fillConversationType", e);
        }
    }

    private static List<ConversationMember> query(SqlDatabase db, String where, String[] args) {
        List<ConversationMember> result = new ArrayList<>();
        DbCursor cursor = null;
        try {
            // The where text and its arguments come only from the methods of this class.
            cursor = db.rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + where + " ORDER BY sort_order, row_id", args);
            while (cursor != null && cursor.moveToNext()) {
                ConversationMember member = new ConversationMember();
                member.setConversationId(cursor.getString(0));
                member.setUid(cursor.getLong(1));
                member.setConversationType(cursor.getInt(2));
                member.setRole(cursor.getInt(3));
                member.setAlias(cursor.getString(4));
                member.setSecUid(cursor.getString(5));
                member.setSortOrder(cursor.getLong(6));
                member.setSilentTime(cursor.getLong(7));
                result.add(member);
            }
        } catch (Exception e) {
            ImLogger.error("ConversationMemberDao query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static ContentValues toValues(String conversationId, int conversationType, ConversationMember member) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("uid", member.getUid());
        // -1 means the member's own type is kept. Example: passing -1 with a member of type 2
        // writes 2, while passing 1 writes 1 regardless of the member.
        values.put("conversation_type", conversationType != -1 ? conversationType : member.getConversationType());
        values.put("role", member.getRole());
        values.put("alias", member.getAlias());
        values.put("sec_uid", member.getSecUid());
        values.put("sort_order", member.getSortOrder());
        values.put("silent_time", member.getSilentTime());
        return values;
    }

    /**
     * One "?" per id; the ids are appended to args as strings.
     */
    private static String inClause(List<Long> ids, List<String> args) {
        StringBuilder builder = new StringBuilder();
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append("?");
            args.add(String.valueOf(id));
        }
        // When every id is null, "NULL" keeps the SQL valid. IN (NULL) matches no row, so reads
        // come back empty and removeMember deletes 0.
        return builder.length() == 0 ? "NULL" : builder.toString();
    }
}
