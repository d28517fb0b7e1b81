/*
 * Builds the ext map sent to the server, builds messages from server MessageBody values, and
 * deep-copies messages through a Gson round trip. Attachments always move as JSON under
 * EXT_ATTACHMENTS and are read through MessageDao.readAttachments. On the way out the list is
 * written into ext; on the way in it is removed from ext into the attachments list. The value
 * helpers turn null numeric fields of the body into 0.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.MessageBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Converts messages between their stored form, what is sent and what the server hands back. A
 * message's attachments travel in its ext as JSON under "s:attachments".
 */
public class MessageConverter {
    static final String EXT_ATTACHMENTS = "s:attachments";

    private MessageConverter() {
    }

    /**
     * A deep copy of the message (a new instance with its own maps, list and attachments).
     */
    public static Message convert(Message message) {
        if (message == null) {
            return null;
        }
        // The parsed copy shares nothing with the original, so changing the copy, for example its
        // ext, leaves the original untouched.
        return JsonUtils.GSON.fromJson(JsonUtils.GSON.toJson(message), Message.class);
    }

    /**
     * The ext sent with the message: its ext without null keys or values, plus its attachments
     * without their local paths.
     */
    static Map<String, String> toSendExt(Message message) {
        Map<String, String> ext = new HashMap<>();
        // getExt is iterated directly, so the message must have a non-null ext map here. The new
        // map leaves the message's own ext unchanged.
        for (Map.Entry<String, String> entry : message.getExt().entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                ext.put(entry.getKey(), entry.getValue());
            }
        }
        List<AttachmentData> attachments = message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            // The attachments pass through a JSON round trip, so clearing localPath below changes
            // only the sent copies, not the message's own list.
            List<AttachmentData> sent = MessageDao.readAttachments(JsonUtils.GSON.toJson(attachments));
            for (AttachmentData attachment : sent) {
                if (attachment != null) {
                    attachment.setLocalPath(null);
                }
            }
            // An s:attachments entry already in ext is overwritten here. When the list is null or
            // empty, such an entry passes through unchanged.
            ext.put(EXT_ATTACHMENTS, JsonUtils.GSON.toJson(sent));
        }
        return ext;
    }

    /**
     * A new message from the server's MessageBody: status sent, attachments taken out of ext.
     * Without a client message id the uuid is new.
     */
    static Message fromBody(MessageBody body) {
        Message message = new Message();
        // Keeping the client id lets MessageDao.insert find and update the row stored under the
        // same uuid; a random uuid always makes a new row.
        message.setUuid(TextUtils.isEmpty(body.client_message_id) ? UUID.randomUUID().toString() : body.client_message_id);
        message.setMsgId(value(body.server_message_id));
        message.setConversationId(body.conversation_id);
        message.setConversationShortId(value(body.conversation_short_id));
        message.setConversationType(value(body.conversation_type));
        message.setMsgType(value(body.message_type));
        message.setSender(value(body.sender));
        message.setSecSender(body.sec_sender);
        message.setCreatedAt(value(body.create_time));
        message.setContent(body.content);
        message.setIndex(value(body.index_in_conversation));
        long order = value(body.order_in_conversation);
        // Example: order_in_conversation missing or 0 with index_in_conversation 57 gives an order
        // index of 57.
        message.setOrderIndex(order > 0 ? order : message.getIndex());
        message.setVersion(value(body.version));
        message.setSvrStatus(value(body.status));
        message.setMsgStatus(ImConstants.SendStatus.SEND_SUCCESS);
        // The copy means removing the attachments key leaves body.ext as it was.
        Map<String, String> ext = body.ext == null ? new HashMap<String, String>() : new HashMap<>(body.ext);
        String attachments = ext.remove(EXT_ATTACHMENTS);
        message.setExt(ext);
        // The attachments JSON leaves ext so it is held only once, in the attachments list;
        // toSendExt puts it back when the message is sent.
        message.setAttachments(MessageDao.readAttachments(attachments));
        return message;
    }

    private static long value(Long value) {
        return value == null ? 0 : value;
    }

    private static int value(Integer value) {
        return value == null ? 0 : value;
    }
}
