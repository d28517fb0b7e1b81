/*
 * Maps conversations to and from rows of the conversation table and keeps the related stores in
 * step. Reads go through query, which turns each row into a new object with fromCursor and then,
 * after the cursor is closed, completes it with fillDerived. Writes build their column values with
 * toValues, or with toUpdateValues, which leaves ext out. Every method first asks ImDatabase for
 * the current database and gives up quietly with null, an empty list or false when there is none.
 * Errors are logged rather than thrown.
 */
package app.optional.im;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The conversation table of the current user's database (ImDatabase). Every read returns new
 * Conversation objects; the member ids, own member, last message and unread self mentions are
 * filled from the member, message and mention stores at read time.
 */
public class ConversationDao {
    static final String TABLE = "conversation";

    /**
     * local_ext, ext, core_info and setting_info hold JSON text written by toValues; the other
     * columns hold plain numbers or text.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "conversation_id TEXT PRIMARY KEY NOT NULL, "
            + "short_id INTEGER NOT NULL DEFAULT 0, "
            + "type INTEGER NOT NULL DEFAULT 0, "
            + "inbox_type INTEGER NOT NULL DEFAULT 0, "
            + "is_member INTEGER NOT NULL DEFAULT 0, "
            + "member_count INTEGER NOT NULL DEFAULT 0, "
            + "unread_count INTEGER NOT NULL DEFAULT 0, "
            + "updated_time INTEGER NOT NULL DEFAULT 0, "
            + "min_index INTEGER NOT NULL DEFAULT 0, "
            + "read_index INTEGER NOT NULL DEFAULT 0, "
            + "last_message_index INTEGER NOT NULL DEFAULT 0, "
            + "last_message_order_index INTEGER NOT NULL DEFAULT 0, "
            + "ticket TEXT, "
            + "has_more INTEGER NOT NULL DEFAULT 0, "
            + "status INTEGER NOT NULL DEFAULT 0, "
            + "draft_time INTEGER NOT NULL DEFAULT 0, "
            + "draft_content TEXT, "
            + "is_local INTEGER NOT NULL DEFAULT 0, "
            + "local_ext TEXT, "
            + "ext TEXT, "
            + "core_info TEXT, "
            + "setting_info TEXT)";

    /**
     * The order here fixes the indices fromCursor reads, from 0 for conversation_id up to 21 for
     * setting_info, so adding or moving a column means changing both together.
     */
    private static final String COLUMNS = "conversation_id, short_id, type, inbox_type, is_member, member_count, "
            + "unread_count, updated_time, min_index, read_index, last_message_index, last_message_order_index, "
            + "ticket, has_more, status, draft_time, draft_content, is_local, local_ext, ext, core_info, setting_info";

    private ConversationDao() {
    }

    /**
     * Reads one row as a new object, or null.
     */
    static Conversation getConversation(String conversationId) {
        SqlDatabase db = ImDatabase.get();
        // A null or empty id returns null without touching the database.
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return null;
        }
        List<Conversation> list = query(db, "WHERE conversation_id = ?", new String[]{conversationId});
        // conversation_id is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Same as getConversation.
     */
    static Conversation queryConversation(String conversationId) {
        return getConversation(conversationId);
    }

    /**
     * All rows; empty when there is no database.
     */
    static List<Conversation> getAllConversations() {
        SqlDatabase db = ImDatabase.get();
        if (db == null) {
            return new ArrayList<>();
        }
        // An empty where clause selects every row.
        return query(db, "", null);
    }

    /**
     * Inserts a new row; false when a row with that id exists already or the write failed.
     */
    static boolean insertConversation(Conversation conversation) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return false;
        }
        try {
            // A duplicate conversation_id violates the primary key. Whether that shows up as -1 or
            // as an exception, the result is false and the stored row stays as it was.
            boolean inserted = db.insert(TABLE, null, toValues(conversation)) != -1;
            if (inserted) {
                // The member rows are given the conversation type only after a row was really
                // inserted.
                ConversationMemberDao.fillConversationType(conversation.getConversationId(), conversation.getConversationType());
            }
            return inserted;
        } catch (Exception e) {
            ImLogger.error("ConversationDao insertConversation", e);
            return false;
        }
    }

    /**
     * Writes every stored field of the conversation to its row; false when no row was changed.
     */
    static boolean updateConversation(Conversation conversation) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
            return false;
        }
        try {
            // toUpdateValues leaves ext out, so the stored ext is kept even when the object's map
            // differs; a missing row changes 0 rows and gives false.
            return db.update(TABLE, toUpdateValues(conversation), "conversation_id = ?", new String[]{conversation.getConversationId()}) > 0;
        } catch (Exception e) {
            ImLogger.error("ConversationDao updateConversation", e);
            return false;
        }
    }

    /**
     * Updates every conversation of the list in one transaction; null entries are skipped. False
     * when the transaction failed.
     */
    static boolean updateConversations(List<Conversation> conversations) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || conversations == null) {
            return false;
        }
        try {
            // All updates share one transaction, so a long list is written together instead of
            // being committed row by row.
            db.beginTransaction();
            try {
                for (Conversation conversation : conversations) {
                    if (conversation == null || TextUtils.isEmpty(conversation.getConversationId())) {
                        continue;
                    }
                    // The count of changed rows is ignored, so an id with no row is passed over
                    // silently and the method still returns true.
                    db.update(TABLE, toUpdateValues(conversation), "conversation_id = ?", new String[]{conversation.getConversationId()});
                }
                db.setTransactionSuccessful();
            } finally {
                // If an update throws, setTransactionSuccessful is never reached. endTransaction
                // still runs from finally and ends the transaction unmarked, and the exception
                // then reaches the outer catch, which returns false.
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            ImLogger.error("ConversationDao updateConversations", e);
            return false;
        }
    }

    /**
     * Deletes the row together with the conversation's members, messages and mention records.
     */
    static boolean deleteConversation(String conversationId) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return false;
        }
        try {
            // The result depends on the conversation row alone and is taken before the related
            // data is removed.
            boolean deleted = db.delete(TABLE, "conversation_id = ?", new String[]{conversationId}) > 0;
            // Members, messages and mention records are cleared even when no conversation row
            // existed. If one of these calls throws, the method returns false although the row may
            // already be gone.
            ConversationMemberDao.clearMembers(conversationId);
            MessageDao.deleteByConversation(conversationId);
            MentionChecker.deleteAll(conversationId);
            return deleted;
        } catch (Exception e) {
            ImLogger.error("ConversationDao deleteConversation", e);
            return false;
        }
    }

    /**
     * Moves the row forward for a received message in one statement: the last message index,
     * order index and updated time only grow, and unreadDelta is added to the unread count.
     */
    static boolean applyNewMessage(String conversationId, long index, long orderIndex, long time, int unreadDelta) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return false;
        }
        try {
            // MAX keeps the indices and time from moving back when an older message arrives late.
            // For example, with last_message_index 50, a message at index 42 leaves 50 in place
            // but still adds unreadDelta. The unread count is not clamped, so a negative delta
            // lowers it.
            db.execSql("UPDATE " + TABLE + " SET last_message_index = MAX(last_message_index, ?), "
                            + "last_message_order_index = MAX(last_message_order_index, ?), "
                            + "updated_time = MAX(updated_time, ?), unread_count = unread_count + ? "
                            + "WHERE conversation_id = ?",
                    new Object[]{index, orderIndex, time, unreadDelta, conversationId});
            // execSql reports no row count, so true only means the statement ran, even when no row
            // has this id.
            return true;
        } catch (Exception e) {
            ImLogger.error("ConversationDao applyNewMessage", e);
            return false;
        }
    }

    /**
     * Keeps the row and marks it dissolved.
     */
    static boolean markDissolved(String conversationId) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Only the status column is written; members, messages and every other column are kept.
        values.put("status", ImConstants.ConversationStatusType.DISSOLVED);
        try {
            return db.update(TABLE, values, "conversation_id = ?", new String[]{conversationId}) > 0;
        } catch (Exception e) {
            ImLogger.error("ConversationDao markDissolved", e);
            return false;
        }
    }

    /**
     * Sum of the unread counts of the conversations in one inbox.
     */
    static long getTotalUnreadCount(int inboxType) {
        // The inbox type is bound as text; in the comparison SQLite applies the column's INTEGER
        // affinity to it, so it matches as a number.
        return ImDatabase.queryLong("SELECT SUM(unread_count) FROM " + TABLE + " WHERE inbox_type = ?",
                new String[]{String.valueOf(inboxType)}, "ConversationDao getTotalUnreadCount");
    }

    /**
     * Replaces the ext map of one conversation, in its row and in the cached instance. Only this
     * method and insertConversation write the ext column.
     */
    static boolean writeExt(String conversationId, Map<String, String> ext) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return false;
        }
        ContentValues values = new ContentValues();
        // A null map sets the column to SQL NULL.
        values.put("ext", ext == null ? null : JsonUtils.GSON.toJson(ext));
        try {
            boolean written = db.update(TABLE, values, "conversation_id = ?", new String[]{conversationId}) > 0;
            // The cached instance is changed in place, and only when a row was written, so code
            // holding that object sees the new map. Because updateConversation never writes ext, a
            // later update from any copy cannot bring the old map back.
            Conversation cached = ConversationManager.getInstance().getConversation(conversationId);
            if (written && cached != null) {
                cached.setExt(ext);
            }
            return written;
        } catch (Exception e) {
            ImLogger.error("ConversationDao writeExt", e);
            return false;
        }
    }

    /**
     * The where text goes into the SQL as given, and args are bound to its placeholders. When
     * reading fails part way, the rows read so far are still returned.
     */
    private static List<Conversation> query(SqlDatabase db, String where, String[] args) {
        List<Conversation> result = new ArrayList<>();
        DbCursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " " + where, args);
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            ImLogger.error("ConversationDao query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Derived fields are filled only after the cursor is closed, so the member, message and
        // mention lookups never run while it is open; each row costs those three extra reads.
        for (Conversation conversation : result) {
            fillDerived(conversation);
        }
        return result;
    }

    /**
     * Columns are read by position, so each index must match its place in COLUMNS.
     */
    private static Conversation fromCursor(DbCursor cursor) {
        Conversation conversation = new Conversation();
        conversation.setConversationId(cursor.getString(0));
        conversation.setConversationShortId(cursor.getLong(1));
        conversation.setConversationType(cursor.getInt(2));
        conversation.setInboxType(cursor.getInt(3));
        conversation.setIsMember(cursor.getInt(4) != 0);
        conversation.setMemberCount(cursor.getInt(5));
        conversation.setUnreadCount(cursor.getLong(6));
        conversation.setUpdatedTime(cursor.getLong(7));
        conversation.setMinIndex(cursor.getLong(8));
        conversation.setReadIndex(cursor.getLong(9));
        conversation.setLastMessageIndex(cursor.getLong(10));
        conversation.setLastMessageOrderIndex(cursor.getLong(11));
        conversation.setTicket(cursor.getString(12));
        conversation.setHasMore(cursor.getInt(13) != 0);
        conversation.setStatus(cursor.getInt(14));
        conversation.setDraftTime(cursor.getLong(15));
        conversation.setDraftContent(cursor.getString(16));
        conversation.setLocal(cursor.getInt(17) != 0);
        conversation.setLocalExt(JsonUtils.fromJson(cursor.getString(18), JsonUtils.MAP_TYPE, "ConversationDao readMap"));
        conversation.setExt(JsonUtils.fromJson(cursor.getString(19), JsonUtils.MAP_TYPE, "ConversationDao readMap"));
        conversation.setCoreInfo(JsonUtils.fromJson(cursor.getString(20), ConversationCoreData.class, "ConversationDao read"));
        conversation.setSettingInfo(JsonUtils.fromJson(cursor.getString(21), ConversationSettingData.class, "ConversationDao read"));
        return conversation;
    }

    /**
     * Member ids and the current user's own member come from the member table, the last message
     * from the message store, and the unread self mentions from the mention records.
     */
    private static void fillDerived(Conversation conversation) {
        String conversationId = conversation.getConversationId();
        List<ConversationMember> members = ConversationMemberDao.getMemberList(conversationId);
        ConversationManager.applyMembers(conversation, members);
        conversation.setLastMessage(MessageDao.getLastMessage(conversationId));
        // The unread self mentions depend on readIndex, which fromCursor has already set from the
        // row.
        conversation.setUnreadSelfMentionedMessages(MentionChecker.getUnreadSelfMentions(conversationId, conversation.getReadIndex()));
    }

    /**
     * Holds the full column set, conversation_id included; each JSON column becomes SQL NULL when
     * its object is null.
     */
    private static ContentValues toValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.getConversationId());
        values.put("short_id", conversation.getConversationShortId());
        values.put("type", conversation.getConversationType());
        values.put("inbox_type", conversation.getInboxType());
        values.put("is_member", conversation.isMember() ? 1 : 0);
        values.put("member_count", conversation.getMemberCount());
        values.put("unread_count", conversation.getUnreadCount());
        values.put("updated_time", conversation.getUpdatedTime());
        values.put("min_index", conversation.getMinIndex());
        values.put("read_index", conversation.getReadIndex());
        values.put("last_message_index", conversation.getLastMessageIndex());
        values.put("last_message_order_index", conversation.getLastMessageOrderIndex());
        values.put("ticket", conversation.getTicket());
        values.put("has_more", conversation.hasMore() ? 1 : 0);
        values.put("status", conversation.getStatus());
        values.put("draft_time", conversation.getDraftTime());
        values.put("draft_content", conversation.getDraftContent());
        values.put("is_local", conversation.isLocal() ? 1 : 0);
        values.put("local_ext", conversation.getLocalExt() == null ? null : JsonUtils.GSON.toJson(conversation.getLocalExt()));
        values.put("ext", conversation.getExt() == null ? null : JsonUtils.GSON.toJson(conversation.getExt()));
        values.put("core_info", conversation.getCoreInfo() == null ? null : JsonUtils.GSON.toJson(conversation.getCoreInfo()));
        values.put("setting_info", conversation.getSettingInfo() == null ? null : JsonUtils.GSON.toJson(conversation.getSettingInfo()));
        return values;
    }

    private static ContentValues toUpdateValues(Conversation conversation) {
        ContentValues values = toValues(conversation);
        // Dropping ext makes updateConversation and updateConversations leave the stored map
        // alone; on an existing row, writeExt is the only path that changes it.
        values.remove("ext");
        return values;
    }
}
