/*
 * Reads and writes message rows of the database returned by ImDatabase.get. Rows are turned into
 * new Message objects by fromCursor and back by toValues. Every method first gets the database and
 * gives false, null, 0 or an empty list when it is absent or the key input is empty; database
 * exceptions are logged and turned into those same values. The paging queries treat (order_index,
 * rowid) as one total order, so messages with equal order indexes still page without gaps or
 * repeats. The unread helpers only count or set read_status, leaving every other column alone.
 */
package app.optional.im;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The message table of the current user's database (ImDatabase), which also holds each message's
 * read state, so the unread bookkeeping works on it too. A message is one row, keyed by uuid.
 * Messages sort by order_index, then rowid; deleted messages keep their row (deleted = 1), so a
 * later pull or history fetch does not bring them back, and every read skips them.
 */
public class MessageDao {
    static final String TABLE = "message";

    /**
     * ext, local_ext, attachments and sender_info hold JSON written by toValues; deleted and
     * read_status hold the flags 0 or 1.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "uuid TEXT PRIMARY KEY NOT NULL, "
            + "msg_id INTEGER NOT NULL DEFAULT 0, "
            + "conversation_id TEXT NOT NULL, "
            + "conversation_short_id INTEGER NOT NULL DEFAULT 0, "
            + "conversation_type INTEGER NOT NULL DEFAULT 0, "
            + "msg_type INTEGER NOT NULL DEFAULT 0, "
            + "sender INTEGER NOT NULL DEFAULT 0, "
            + "sec_sender TEXT, "
            + "created_at INTEGER NOT NULL DEFAULT 0, "
            + "content TEXT, "
            + "msg_index INTEGER NOT NULL DEFAULT 0, "
            + "order_index INTEGER NOT NULL DEFAULT 0, "
            + "version INTEGER NOT NULL DEFAULT 0, "
            + "deleted INTEGER NOT NULL DEFAULT 0, "
            + "svr_status INTEGER NOT NULL DEFAULT 0, "
            + "msg_status INTEGER NOT NULL DEFAULT 0, "
            + "read_status INTEGER NOT NULL DEFAULT 0, "
            + "ext TEXT, "
            + "local_ext TEXT, "
            + "attachments TEXT, "
            + "sender_info TEXT)";

    /**
     * Serves the paging, last-message and max queries, which all filter by conversation_id and
     * sort by order_index.
     */
    static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS message_conversation_order ON " + TABLE
            + " (conversation_id, order_index)";

    /**
     * The order here is the column index fromCursor reads by, so both must change together; rowid
     * is SQLite's implicit row id, selected last as index 21.
     */
    private static final String COLUMNS = "uuid, msg_id, conversation_id, conversation_short_id, conversation_type, "
            + "msg_type, sender, sec_sender, created_at, content, msg_index, order_index, version, deleted, "
            + "svr_status, msg_status, read_status, ext, local_ext, attachments, sender_info, rowid";

    /**
     * Gson needs the full generic type to build AttachmentData elements rather than plain maps.
     */
    private static final Type ATTACHMENTS_TYPE = new TypeToken<List<AttachmentData>>() {
    }.getType();

    private static final MessageDao INSTANCE = new MessageDao();

    private MessageDao() {
    }

    public static MessageDao inst() {
        return INSTANCE;
    }

    /**
     * Stores the message: updates its row when the uuid is stored already (the deleted flag and
     * rowid stay), inserts it otherwise and sets its row id. False when nothing was written.
     */
    public boolean insert(Message message) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || message == null || TextUtils.isEmpty(message.getUuid())
                || TextUtils.isEmpty(message.getConversationId())) {
            return false;
        }
        try {
            ContentValues values = toValues(message);
            // Leaving deleted out of the update keeps a deleted row deleted when the same uuid is
            // stored again, for example by a later pull.
            values.remove("deleted");
            // An existing uuid is changed in place, keeping its rowid and so its place in the
            // paging order; the message's rowId field is not set on this path.
            if (db.update(TABLE, values, "uuid = ?", new String[]{message.getUuid()}) > 0) {
                return true;
            }
            // Only a new row takes the message's own deleted flag.
            values.put("deleted", message.isDeleted() ? 1 : 0);
            long rowId = db.insert(TABLE, null, values);
            // -1 is taken to mean no row was written.
            if (rowId == -1) {
                return false;
            }
            // The row id lets the message take part in the (order_index, rowid) order used by the
            // paging queries and MessageModel's list.
            message.setRowId(rowId);
            return true;
        } catch (Exception e) {
            ImLogger.error("MessageDao insert", e);
            return false;
        }
    }

    /**
     * The stored message with this uuid, deleted or not, or null.
     */
    public static Message getMessageByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        // uuid is the primary key, so at most one row matches.
        List<Message> list = query("WHERE uuid = ?", new String[]{uuid});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The stored message with this server id, deleted or not, or null.
     */
    static Message getMessageByServerId(long msgId) {
        // 0 is the column default, so 0 or less returns null without a query instead of matching
        // every row that never got a server id.
        if (msgId <= 0) {
            return null;
        }
        // msg_id is not unique in the schema and there is no ORDER BY, so if several rows share
        // it, the database decides which comes first.
        List<Message> list = query("WHERE msg_id = ?", new String[]{String.valueOf(msgId)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest stored, not deleted message of the conversation, or null.
     */
    public static Message getLastMessage(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        // rowid breaks ties between equal order indexes, so among them the row inserted last is
        // taken.
        List<Message> list = query("WHERE conversation_id = ? AND deleted = 0 ORDER BY order_index DESC, rowid DESC LIMIT 1",
                new String[]{conversationId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Up to limit not deleted messages of the conversation that sort before the anchor
     * (order index, row id), oldest first. Long.MAX_VALUE for both gives the newest page.
     */
    static List<Message> getOlderMessages(String conversationId, long anchorOrderIndex, long anchorRowId, int limit) {
        // The anchor itself is excluded. Example: anchor (order 10, rowid 5) takes rows with order
        // below 10, plus rows with order 10 and rowid below 5. Sorting descending with LIMIT keeps
        // the rows closest to the anchor.
        List<Message> list = query("WHERE conversation_id = ? AND deleted = 0 "
                        + "AND (order_index < ? OR (order_index = ? AND rowid < ?)) "
                        + "ORDER BY order_index DESC, rowid DESC LIMIT ?",
                new String[]{conversationId, String.valueOf(anchorOrderIndex), String.valueOf(anchorOrderIndex),
                        String.valueOf(anchorRowId), String.valueOf(limit)});
        // The descending page is reversed so callers get it oldest first; for example, rows read
        // as 9, 8, 7 are returned as 7, 8, 9.
        List<Message> result = new ArrayList<>(list.size());
        for (int i = list.size() - 1; i >= 0; i--) {
            result.add(list.get(i));
        }
        return result;
    }

    /**
     * Up to limit not deleted messages of the conversation that sort after the anchor
     * (order index, row id), oldest first.
     */
    static List<Message> getNewerMessages(String conversationId, long anchorOrderIndex, long anchorRowId, int limit) {
        // Ascending order with LIMIT already gives the rows nearest after the anchor, oldest
        // first, so no reversal is needed.
        return query("WHERE conversation_id = ? AND deleted = 0 "
                        + "AND (order_index > ? OR (order_index = ? AND rowid > ?)) "
                        + "ORDER BY order_index ASC, rowid ASC LIMIT ?",
                new String[]{conversationId, String.valueOf(anchorOrderIndex), String.valueOf(anchorOrderIndex),
                        String.valueOf(anchorRowId), String.valueOf(limit)});
    }

    /**
     * The highest order index stored for the conversation, deleted messages included; 0 when
     * there is none.
     */
    static long getMaxOrderIndex(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return 0;
        }
        // Deleted rows count, so an order index computed as this plus one never reuses the index
        // of a deleted message.
        return ImDatabase.queryLong("SELECT MAX(order_index) FROM " + TABLE + " WHERE conversation_id = ?",
                new String[]{conversationId}, "MessageDao getMaxOrderIndex");
    }

    /**
     * Marks the message deleted; true when its row was changed.
     */
    public static boolean deleteMsg(String uuid) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(uuid)) {
            return false;
        }
        // Only the flag changes. The row stays, so a later insert of the same uuid keeps it
        // deleted.
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        try {
            // An unknown uuid changes no row and gives false.
            return db.update(TABLE, values, "uuid = ?", new String[]{uuid}) > 0;
        } catch (Exception e) {
            ImLogger.error("MessageDao deleteMsg", e);
            return false;
        }
    }

    /**
     * Marks every message of the conversation deleted and read; true when the write succeeded,
     * also when there was nothing to delete.
     */
    public static boolean deleteByConversation(String conversationId) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || TextUtils.isEmpty(conversationId)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // Marking the rows read as well keeps deleted messages out of any read_status based count.
        values.put("read_status", 1);
        try {
            // The number of changed rows is ignored, which is why a conversation with no messages
            // still reports true.
            db.update(TABLE, values, "conversation_id = ?", new String[]{conversationId});
            return true;
        } catch (Exception e) {
            ImLogger.error("MessageDao deleteByConversation", e);
            return false;
        }
    }

    /**
     * Writes the recalled message's ext; true when its row was changed.
     */
    public static boolean recallInDb(Message message) {
        SqlDatabase db = ImDatabase.get();
        if (db == null || message == null || TextUtils.isEmpty(message.getUuid())) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Only ext is written; content and every other column keep their stored values.
        values.put("ext", JsonUtils.GSON.toJson(message.getExt()));
        try {
            return db.update(TABLE, values, "uuid = ?", new String[]{message.getUuid()}) > 0;
        } catch (Exception e) {
            ImLogger.error("MessageDao recallInDb", e);
            return false;
        }
    }

    /**
     * Number of unread, not deleted messages of others with an index in (fromIndex, toIndex].
     */
    public static long countUnreadBetween(String conversationId, long fromIndex, long toIndex, long selfUid) {
        if (TextUtils.isEmpty(conversationId)) {
            return 0;
        }
        // Example: fromIndex 10 and toIndex 15 count unread, not deleted messages with indexes 11
        // through 15 from any sender but selfUid.
        return ImDatabase.queryLong("SELECT COUNT(*) FROM " + TABLE + " WHERE conversation_id = ? AND msg_index > ? "
                        + "AND msg_index <= ? AND sender != ? AND read_status = 0 AND deleted = 0",
                new String[]{conversationId, String.valueOf(fromIndex), String.valueOf(toIndex), String.valueOf(selfUid)},
                "MessageDao countUnreadBetween");
    }

    /**
     * Marks every message of the conversation read.
     */
    public static void clearUnread(String conversationId) {
        // A null or empty id is stopped in markRead by its args[0] check.
        markRead("conversation_id = ?", new String[]{conversationId});
    }

    public static void clearUnread(List<String> conversationIds) {
        if (conversationIds == null) {
            return;
        }
        for (String conversationId : conversationIds) {
            // Each id is its own update; an exception for one is logged inside markRead and does
            // not stop the rest.
            clearUnread(conversationId);
        }
    }

    /**
     * Marks the conversation's messages up to readIndex read.
     */
    public static void updateReadIndex(String conversationId, long readIndex) {
        // Example: readIndex 42 marks read every message with msg_index up to 42, including rows
        // whose index is still 0.
        markRead("conversation_id = ? AND msg_index <= ?", new String[]{conversationId, String.valueOf(readIndex)});
    }

    private static void markRead(String where, String[] args) {
        SqlDatabase db = ImDatabase.get();
        // Both callers put the conversation id first, so an empty id writes nothing.
        if (db == null || TextUtils.isEmpty(args[0])) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        try {
            // The read_status = 0 condition limits the update to rows that actually change.
            // Because it is appended, the where clause must not end in ORDER BY or LIMIT.
            db.update(TABLE, values, where + " AND read_status = 0", args);
        } catch (Exception e) {
            ImLogger.error("MessageDao markRead", e);
        }
    }

    /**
     * Rows of the message table matching the clause (WHERE ..., ORDER BY ...), as new messages.
     */
    static List<Message> query(String clause, String[] args) {
        List<Message> result = new ArrayList<>();
        SqlDatabase db = ImDatabase.get();
        if (db == null) {
            return result;
        }
        DbCursor cursor = null;
        try {
            // clause is appended as it stands, so it must begin with WHERE or ORDER BY and may end
            // in LIMIT; only its ? placeholders take args.
            cursor = db.rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " " + clause, args);
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            // Rows read before an exception are still returned, so a failure mid-read gives a
            // partial list.
            ImLogger.error("MessageDao query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Column indexes follow COLUMNS. ext and local_ext are parsed as maps, attachments as an
     * AttachmentData list, and sender_info as BasicUserData.
     */
    private static Message fromCursor(DbCursor cursor) {
        Message message = new Message();
        message.setUuid(cursor.getString(0));
        message.setMsgId(cursor.getLong(1));
        message.setConversationId(cursor.getString(2));
        message.setConversationShortId(cursor.getLong(3));
        message.setConversationType(cursor.getInt(4));
        message.setMsgType(cursor.getInt(5));
        message.setSender(cursor.getLong(6));
        message.setSecSender(cursor.getString(7));
        message.setCreatedAt(cursor.getLong(8));
        message.setContent(cursor.getString(9));
        message.setIndex(cursor.getLong(10));
        message.setOrderIndex(cursor.getLong(11));
        message.setVersion(cursor.getLong(12));
        message.setDeleted(cursor.getInt(13));
        message.setSvrStatus(cursor.getInt(14));
        message.setMsgStatus(cursor.getInt(15));
        message.setReadStatus(cursor.getInt(16));
        message.setExt(JsonUtils.fromJson(cursor.getString(17), JsonUtils.MAP_TYPE, "MessageDao readMap"));
        message.setLocalExt(JsonUtils.fromJson(cursor.getString(18), JsonUtils.MAP_TYPE, "MessageDao readMap"));
        message.setAttachments(readAttachments(cursor.getString(19)));
        message.setSenderInfo(JsonUtils.fromJson(cursor.getString(20), BasicUserData.class, "MessageDao read"));
        message.setRowId(cursor.getLong(21));
        return message;
    }

    /**
     * rowid is not written because the database assigns it. A null attachments list or sender info
     * is stored as SQL NULL.
     */
    private static ContentValues toValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUuid());
        values.put("msg_id", message.getMsgId());
        values.put("conversation_id", message.getConversationId());
        values.put("conversation_short_id", message.getConversationShortId());
        values.put("conversation_type", message.getConversationType());
        values.put("msg_type", message.getMsgType());
        values.put("sender", message.getSender());
        values.put("sec_sender", message.getSecSender());
        values.put("created_at", message.getCreatedAt());
        values.put("content", message.getContent());
        values.put("msg_index", message.getIndex());
        values.put("order_index", message.getOrderIndex());
        values.put("version", message.getVersion());
        values.put("deleted", message.isDeleted() ? 1 : 0);
        values.put("svr_status", message.getSvrStatus());
        values.put("msg_status", message.getMsgStatus());
        values.put("read_status", message.getReadStatus());
        // Gson writes a null map as the JSON text null, so ext and local_ext never store SQL NULL.
        values.put("ext", JsonUtils.GSON.toJson(message.getExt()));
        values.put("local_ext", JsonUtils.GSON.toJson(message.getLocalExt()));
        values.put("attachments", message.getAttachments() == null ? null : JsonUtils.GSON.toJson(message.getAttachments(), ATTACHMENTS_TYPE));
        values.put("sender_info", message.getSenderInfo() == null ? null : JsonUtils.GSON.toJson(message.getSenderInfo()));
        return values;
    }

    /**
     * Shared with MessageConverter, so stored and sent attachments use the same JSON form.
     */
    static List<AttachmentData> readAttachments(String json) {
        return JsonUtils.fromJson(json, ATTACHMENTS_TYPE, "MessageDao readAttachments");
    }
}
