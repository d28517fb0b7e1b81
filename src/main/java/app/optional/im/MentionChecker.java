/*
 * Keeps a small table of message uuids with their conversation ids, filled as messages are stored
 * and emptied one conversation at a time. Reads join it with the message table, so a record whose
 * message is gone or marked deleted is never returned. The read index limits the results to unread
 * messages. A missing database makes addIfMention do nothing.
 */
package app.optional.im;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The self-mention records: one row for each stored message of another user that mentions the
 * current user, kept until the conversation is read.
 */
public class MentionChecker {
    static final String TABLE = "message_mention";

    /**
     * uuid as the primary key allows one record per message.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "uuid TEXT PRIMARY KEY NOT NULL, "
            + "conversation_id TEXT NOT NULL)";

    private MentionChecker() {
    }

    /**
     * Records the message when it mentions the current user and was sent by someone else.
     */
    static void addIfMention(Message message) {
        SqlDatabase db = ImDatabase.get();
        // The cheap checks come first; isMention parses the ext only when all the others pass.
        if (db == null || message == null || TextUtils.isEmpty(message.getUuid())
                || message.getSender() == IMClient.getInstance().getBridge().getUserId() || !message.isMention()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUuid());
        values.put("conversation_id", message.getConversationId());
        try {
            // CONFLICT_IGNORE keeps the existing row when the uuid is already recorded, so storing
            // a message again neither fails nor adds a duplicate.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            ImLogger.error("MentionChecker addIfMention", e);
        }
    }

    /**
     * Deletes every mention record of the conversation.
     */
    public static void deleteAll(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            ImDatabase.delete(TABLE, "conversation_id = ?", new String[]{conversationId}, "MentionChecker deleteAll");
        }
    }

    /**
     * A null list does nothing; deleteAll skips null or empty ids in it.
     */
    public static void clearUnreadSelfMentions(List<String> conversationIds) {
        if (conversationIds == null) {
            return;
        }
        for (String conversationId : conversationIds) {
            deleteAll(conversationId);
        }
    }

    /**
     * The recorded, not deleted messages of the conversation with an index above readIndex,
     * oldest first.
     */
    public static List<Message> getUnreadSelfMentions(String conversationId, long readIndex) {
        if (TextUtils.isEmpty(conversationId)) {
            return new ArrayList<>();
        }
        // rowid breaks ties between messages with the same order_index, so the order is stable.
        return MessageDao.query("WHERE uuid IN (SELECT uuid FROM " + TABLE + " WHERE conversation_id = ?) "
                        + "AND msg_index > ? AND deleted = 0 ORDER BY order_index ASC, rowid ASC",
                new String[]{conversationId, String.valueOf(readIndex)});
    }

    /**
     * Whether the stored message is recorded as mentioning the current user.
     */
    public static boolean isMentionMessage(String uuid) {
        return !TextUtils.isEmpty(uuid)
                && ImDatabase.queryLong("SELECT 1 FROM " + TABLE + " WHERE uuid = ?", new String[]{uuid}, "MentionChecker isMentionMessage") == 1;
    }
}
