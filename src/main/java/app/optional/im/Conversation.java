/*
 * Describes a conversation by two identities, the string id and the numeric short id, plus the
 * inbox and type that requests are sent with. A group of index fields places messages: min index
 * is the lowest one kept after a clear, read index shows how far the user has read, and last
 * message index is the newest. Setters store the given references, so lists and maps passed in
 * stay shared with the caller. AttachmentData differs here, since it copies its ext.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * One conversation as the client keeps it. Plain data, written and read by ConversationDao and
 * serialised by Gson for the snapshot. The instances ConversationManager hands out are the shared
 * cached ones; callers change them in place.
 */
public class Conversation {
    private String conversationId;
    /**
     * Broadcast user counts match conversations by this number, and clear requests send it
     * alongside the string id.
     */
    private long conversationShortId;
    private int conversationType;
    /**
     * Used as the inbox when requests for this conversation are sent.
     */
    private int inboxType;
    private boolean isMember;
    /**
     * For broadcast conversations, BroadcastUserCountRequest stores the user count here, capped at
     * Integer.MAX_VALUE.
     */
    private int memberCount;
    /**
     * Reset to 0 when the conversation's messages are cleared.
     */
    private long unreadCount;
    private long updatedTime;
    /**
     * After a clear this is one past the cleared index: clearing at 10 sets it to 11.
     */
    private long minIndex;
    /**
     * A clear never lowers it, because it keeps the larger of this value and the clear index.
     */
    private long readIndex;
    /**
     * A clear sends this to the server as its bound, and messages up to it are removed.
     */
    private long lastMessageIndex;
    private long lastMessageOrderIndex;
    private String ticket;
    private boolean hasMore;
    /**
     * ImConstants.ConversationStatusType: 1 means dissolved.
     */
    private int status;
    private long draftTime;
    private String draftContent;
    /**
     * True while the conversation was only built on the client from a message, before the server
     * info arrived.
     */
    private boolean local;
    private Map<String, String> localExt;
    private Map<String, String> ext;
    private ConversationCoreData coreInfo;
    private ConversationSettingData settingInfo;
    /**
     * Read from the member and message stores when the row is loaded, not stored in the row.
     */
    private List<Long> memberIds;
    private ConversationMember member;
    private Message lastMessage;
    private List<Message> unreadSelfMentionedMessages;

    public Conversation() {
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

    public int getInboxType() {
        return inboxType;
    }

    public void setInboxType(int inboxType) {
        this.inboxType = inboxType;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setIsMember(boolean isMember) {
        this.isMember = isMember;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getMinIndex() {
        return minIndex;
    }

    public void setMinIndex(long minIndex) {
        this.minIndex = minIndex;
    }

    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long readIndex) {
        this.readIndex = readIndex;
    }

    public long getLastMessageIndex() {
        return lastMessageIndex;
    }

    public void setLastMessageIndex(long lastMessageIndex) {
        this.lastMessageIndex = lastMessageIndex;
    }

    public long getLastMessageOrderIndex() {
        return lastMessageOrderIndex;
    }

    public void setLastMessageOrderIndex(long lastMessageOrderIndex) {
        this.lastMessageOrderIndex = lastMessageOrderIndex;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDissolved() {
        // Compares status with ImConstants.ConversationStatusType.DISSOLVED; any other value reads
        // as not dissolved.
        return status == ImConstants.ConversationStatusType.DISSOLVED;
    }

    public long getDraftTime() {
        return draftTime;
    }

    public void setDraftTime(long draftTime) {
        this.draftTime = draftTime;
    }

    public String getDraftContent() {
        return draftContent;
    }

    public void setDraftContent(String draftContent) {
        this.draftContent = draftContent;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Same flag as isLocal.
     */
    public boolean isTemp() {
        // Returns the same field as isLocal, so both change together through setLocal.
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public Map<String, String> getLocalExt() {
        return localExt;
    }

    public void setLocalExt(Map<String, String> localExt) {
        // Stores the caller's map itself, not a copy; setExt does the same.
        this.localExt = localExt;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public ConversationCoreData getCoreInfo() {
        return coreInfo;
    }

    public void setCoreInfo(ConversationCoreData coreInfo) {
        this.coreInfo = coreInfo;
    }

    public ConversationSettingData getSettingInfo() {
        return settingInfo;
    }

    public void setSettingInfo(ConversationSettingData settingInfo) {
        this.settingInfo = settingInfo;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        // The list is kept by reference, so later edits by the caller show up here.
        this.memberIds = memberIds;
    }

    /**
     * The current user's own membership, or null.
     */
    public ConversationMember getMember() {
        return member;
    }

    public void setMember(ConversationMember member) {
        this.member = member;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public List<Message> getUnreadSelfMentionedMessages() {
        return unreadSelfMentionedMessages;
    }

    public void setUnreadSelfMentionedMessages(List<Message> unreadSelfMentionedMessages) {
        this.unreadSelfMentionedMessages = unreadSelfMentionedMessages;
    }
}
