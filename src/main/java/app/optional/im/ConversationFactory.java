/*
 * Turns server conversation info or a received message into Conversation objects without writing
 * anything. createFromInfo reads the stored row, lets ParticipantMapper map the info onto it, and
 * then compares the Gson JSON of the row with that of the result to tell the caller whether saving
 * is needed.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.MessageBody;

/**
 * Builds Conversation objects from server info or from a received message. Nothing is stored
 * here; callers decide what to save.
 */
public class ConversationFactory {

    private ConversationFactory() {
    }

    /**
     * Builds the conversation from server info on top of its stored row, if any. The pair's second
     * value is true when the result differs from the stored row (or no row exists), so it should be
     * saved. Null when the info has no conversation id. Runs on a worker thread.
     */
    static Pair<Conversation, Boolean> createFromInfo(int inbox, Long createTime, ConversationInfoV2 info) {
        if (info == null || info.conversation_id == null) {
            return null;
        }
        Conversation existing = ConversationDao.getConversation(info.conversation_id);
        // The stored row is turned into JSON before mapping, so the comparison still sees the old
        // state even if mapToConversation changes that object in place.
        String before = existing == null ? null : JsonUtils.GSON.toJson(existing);
        Conversation conversation = ParticipantMapper.mapToConversation(inbox, existing, info, createTime == null ? 0 : createTime);
        // The comparison covers every field Gson writes, so any difference at all marks the result
        // changed; with no stored row the result is always marked changed.
        boolean changed = before == null || !before.equals(JsonUtils.GSON.toJson(conversation));
        return new Pair<>(conversation, changed);
    }

    /**
     * Same as createFromInfo.
     */
    static Pair<Conversation, Boolean> create(int inbox, long createTime, ConversationInfoV2 info) {
        // The long createTime is boxed, so it is never null here.
        return createFromInfo(inbox, createTime, info);
    }

    /**
     * A local-only conversation (isLocal) from what a message tells about it: id, short id, type,
     * inbox, last index and time. Null when the message lacks the id or the type.
     */
    static Conversation createFromMessage(int inbox, MessageBody msg) {
        if (msg == null || msg.conversation_id == null || msg.conversation_type == null) {
            return null;
        }
        Conversation conversation = new Conversation();
        conversation.setConversationId(msg.conversation_id);
        conversation.setConversationShortId(msg.conversation_short_id == null ? 0 : msg.conversation_short_id);
        conversation.setConversationType(msg.conversation_type);
        conversation.setInboxType(inbox);
        // The conversation is marked as joined and local; unread count, read index, status and
        // member data keep their defaults.
        conversation.setIsMember(true);
        conversation.setLastMessageIndex(msg.index_in_conversation == null ? 0 : msg.index_in_conversation);
        conversation.setLastMessageOrderIndex(msg.order_in_conversation == null ? 0 : msg.order_in_conversation);
        conversation.setUpdatedTime(msg.create_time == null ? 0 : msg.create_time);
        conversation.setLocal(true);
        return conversation;
    }
}
