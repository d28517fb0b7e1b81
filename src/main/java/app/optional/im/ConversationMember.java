/*
 * Mutable data holder for one member row. ConversationMemberDao reads every field from a row and
 * writes every field back, while ConversationManager also builds bare instances holding only
 * conversation id, type and uid.
 */
package app.optional.im;

/**
 * One member of a conversation, as stored in the member table (ConversationMemberDao).
 */
public class ConversationMember {
    private String conversationId;
    /**
     * -1 in a stored row means the type was unknown when the row was written; fillConversationType
     * later replaces it.
     */
    private int conversationType;
    private long uid;
    /**
     * Member queries sort by this value, with insertion order as the tie-break.
     */
    private long sortOrder;
    private int role;
    private String alias;
    private String secUid;
    /**
     * Until when the member is silenced; 0 when not silenced.
     */
    private long silentTime;

    public ConversationMember() {
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSecUid() {
        return secUid;
    }

    public void setSecUid(String secUid) {
        this.secUid = secUid;
    }

    public long getSilentTime() {
        return silentTime;
    }

    public void setSilentTime(long silentTime) {
        this.silentTime = silentTime;
    }
}
