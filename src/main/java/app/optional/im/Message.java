/*
 * Plain data holder for a message, filled through setters or by the Builder and read by the
 * conversation and storage code. setExt and putExt drop null keys and values. localExt takes
 * entries as they are. Mention and recall state are worked out from ext entries on every call
 * rather than stored in fields.
 */
package app.optional.im;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One message of a conversation. uuid is the client id, msgId the server id (0 until sent).
 * msgStatus: 1 sending, 2 sent, 3 failed. It holds no reference to its Conversation and no Android
 * objects, so Gson can write it into snapshots. ext and localExt are never null; localExt accepts
 * null values.
 */
public class Message {
    private String uuid;
    private long msgId;
    private int msgType;
    private String conversationId;
    private long conversationShortId;
    private int conversationType;
    private long sender;
    private String secSender;
    private long createdAt;
    private String content;
    private long index;
    private long orderIndex;
    private long version;
    /**
     * Kept as an int; isDeleted is true only for ImConstants.DeleteState.DELETED, and any other
     * value counts as not deleted.
     */
    private int deleted;
    private int svrStatus;
    private int msgStatus;
    private int readStatus;
    private long rowId;
    /**
     * Both maps are created here, and the getters create them again when a field is null, so
     * callers always get a map.
     */
    private Map<String, String> ext = new HashMap<>();
    private Map<String, String> localExt = new HashMap<>();
    /**
     * Null until set; the Builder does not create it.
     */
    private List<AttachmentData> attachments;
    private BasicUserData senderInfo;

    public Message() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getConversationShortId() {
        return conversationShortId;
    }

    public void setConversationShortId(long conversationShortId) {
        this.conversationShortId = conversationShortId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getSecSender() {
        return secSender;
    }

    public void setSecSender(String secSender) {
        this.secSender = secSender;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The server's index_in_conversation; 0 until the message is stored on the server.
     */
    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public long getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(long orderIndex) {
        this.orderIndex = orderIndex;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isDeleted() {
        return deleted == ImConstants.DeleteState.DELETED;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    /**
     * 0 means enabled; 1 is a message the server disabled.
     */
    public int getSvrStatus() {
        return svrStatus;
    }

    public void setSvrStatus(int svrStatus) {
        this.svrStatus = svrStatus;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * 1 means read.
     */
    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * The live, mutable map (never null): writes into it change the message.
     */
    public Map<String, String> getExt() {
        if (ext == null) {
            ext = new HashMap<>();
        }
        return ext;
    }

    /**
     * Keeps a copy of the given map, so later changes to the caller's map do not reach the
     * message. Null gives an empty map. Entries with a null key or value are left out, since ext
     * is sent to the server.
     */
    public void setExt(Map<String, String> ext) {
        // A fresh map is made before copying, so setExt(getExt()) keeps the entries: the old map
        // is no longer this.ext, and putExt copies it instead of returning early.
        this.ext = new HashMap<>();
        putExt(ext);
    }

    /**
     * Adds every entry of the given map, leaving out null keys and values. Passing the message's
     * own map (from getExt) is safe.
     */
    public void putExt(Map<String, String> ext) {
        // The message's own map already holds all its entries, so there is nothing to copy.
        if (ext == null || ext == this.ext) {
            return;
        }
        for (Map.Entry<String, String> entry : ext.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                // Uses getExt() rather than the field, so a null field is replaced by a map first.
                getExt().put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getExtValue(String key) {
        return getExt().get(key);
    }

    public Map<String, String> getLocalExt() {
        if (localExt == null) {
            localExt = new HashMap<>();
        }
        return localExt;
    }

    public void setLocalExt(Map<String, String> localExt) {
        // A plain copy: unlike setExt, null values and a null key are kept.
        this.localExt = localExt == null ? new HashMap<>() : new HashMap<>(localExt);
    }

    public void putLocalExt(Map<String, String> localExt) {
        if (localExt == null || localExt == this.localExt) {
            return;
        }
        // putAll keeps null values, unlike putExt.
        getLocalExt().putAll(localExt);
    }

    public void addLocalExt(String key, String value) {
        getLocalExt().put(key, value);
    }

    public void clearLocalExt(String key) {
        getLocalExt().remove(key);
    }

    /**
     * The live list; the upload observer changes its AttachmentData objects in place.
     */
    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
    }

    public BasicUserData getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(BasicUserData senderInfo) {
        this.senderInfo = senderInfo;
    }

    /**
     * The ids stored comma-joined under ext "s:mentioned_users"; null when there are none.
     * Entries that are not numbers are skipped.
     */
    public List<Long> getMentionIds() {
        // Example: "12, 34,x" gives [12, 34]; a value with no valid number, such as "," or "x",
        // gives an empty list, not null.
        String value = getExtValue(MessageExtraKeys.MENTIONED_USERS);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (String part : value.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return ids;
    }

    /**
     * Whether the current user is among the mention ids.
     */
    public boolean isMention() {
        List<Long> ids = getMentionIds();
        // With no mention entry, or one with no valid ids, this is false.
        return ids != null && ids.contains(IMClient.getInstance().getBridge().getUserId());
    }

    /**
     * Reads ext "s:is_recalled" (not "s:recalled").
     */
    public boolean isRecalled() {
        // Only the exact text "true" counts; "TRUE" or a missing key give false.
        return "true".equals(getExtValue(MessageExtraKeys.IS_RECALLED));
    }

    /**
     * Builds a new outgoing message with a fresh uuid, created now by the current user.
     */
    public static class Builder {
        private String conversationId;
        private long conversationShortId;
        private int conversationType;
        private int msgType;
        private String content;

        public Builder() {
        }

        /**
         * Copies the conversation's id, short id and type; the conversation itself is not kept.
         */
        public Builder setConversation(Conversation conversation) {
            // A null conversation leaves any earlier values in place.
            if (conversation != null) {
                this.conversationId = conversation.getConversationId();
                this.conversationShortId = conversation.getConversationShortId();
                this.conversationType = conversation.getConversationType();
            }
            return this;
        }

        public Builder setMsgType(int msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Each call makes a new message with its own uuid and creation time, so one Builder can
         * make several. Without setConversation the id stays null and the short id and type stay
         * 0. msgId, index and msgStatus keep 0.
         */
        public Message build() {
            Message message = new Message();
            message.setUuid(UUID.randomUUID().toString());
            message.setConversationId(conversationId);
            message.setConversationShortId(conversationShortId);
            message.setConversationType(conversationType);
            message.setMsgType(msgType);
            message.setContent(content);
            // Wall-clock milliseconds, unlike the uptime clock used to time requests.
            message.setCreatedAt(System.currentTimeMillis());
            message.setSender(IMClient.getInstance().getBridge().getUserId());
            // A message the user writes is read by that user.
            message.setReadStatus(ImConstants.ReadStatusType.READ);
            return message;
        }
    }
}
