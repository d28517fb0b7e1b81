/*
 * Plain value holder for the info every member of a conversation shares. A Conversation carries
 * one through setCoreInfo, and ConversationDao writes it with JsonUtils.GSON into the core_info
 * column and reads it back from there. So every field below, silent included, is part of that
 * stored text and of the JSON that ConversationFactory compares to decide whether a conversation
 * changed.
 */
package app.optional.im;

import java.util.Map;

/**
 * Shared info of a conversation that every member sees: name, description, icon, notice, owner
 * and ext, with the server's version of it.
 */
public class ConversationCoreData {
    private String conversationId;
    /**
     * Copied as given; nothing in this class compares or advances it.
     */
    private long version;
    private String name;
    private String desc;
    private String icon;
    private String notice;
    private long owner;
    private String secOwner;
    /**
     * Kept and returned as the same map reference, so changes made to a map passed in or handed
     * out show up in this object too.
     */
    private Map<String, String> ext;
    /**
     * The whole conversation is silenced.
     */
    private boolean silent;

    public ConversationCoreData() {
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getSecOwner() {
        return secOwner;
    }

    public void setSecOwner(String secOwner) {
        this.secOwner = secOwner;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
