/*
 * Holds a conversation's per-user settings as plain mutable fields, with no validation: every
 * value is stored exactly as set. showNickname, status, canRead and canSee have setters only, so
 * this type writes them but never reads them back.
 */
package app.optional.im;

import java.util.Map;

/**
 * The current user's own settings of a conversation: stick on top, mute, favorite, ext and the
 * display flags, with the server's version of them.
 */
public class ConversationSettingData {
    private String conversationId;
    /**
     * Nothing here compares or advances the version; it holds whatever was last set.
     */
    private long version;
    private boolean stickTop;
    private boolean mute;
    private boolean favor;
    /**
     * Kept by reference, so later changes to the caller's map show through getExt.
     */
    private Map<String, String> ext;
    private boolean showNickname;
    /**
     * 0 enabled, 1 disabled.
     */
    private int status;
    private boolean canRead;
    private boolean canSee;

    /**
     * Fields start as zero, false or null until their setters run.
     */
    public ConversationSettingData() {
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

    public boolean isStickTop() {
        return stickTop;
    }

    public void setStickTop(boolean stickTop) {
        this.stickTop = stickTop;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isFavor() {
        return favor;
    }

    public void setFavor(boolean favor) {
        this.favor = favor;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public void setShowNickname(boolean showNickname) {
        this.showNickname = showNickname;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public void setCanSee(boolean canSee) {
        this.canSee = canSee;
    }
}
