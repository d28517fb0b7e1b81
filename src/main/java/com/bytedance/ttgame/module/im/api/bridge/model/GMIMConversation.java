/*
 * Flat, engine-facing conversation that holds in one object what IMConversation splits across
 * coreInfo, settingInfo and member. Every field is public with a no-argument constructor, so the
 * object is a pure data carrier.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import java.util.List;
import java.util.Map;

/**
 * A conversation as the engine sees it, serialized for the engine. role and alias are the current
 * user's own in this conversation.
 */
public class GMIMConversation {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public int inboxType;
    public boolean isMember;
    public boolean isDissolved;
    public int memberCount;
    public List<Long> memberIds;
    public long unreadCount;
    public long updatedTime;
    public long readIndex;
    public long lastMessageIndex;
    /**
     * A nested message model, so a conversation carries its last message in full rather than just
     * an id.
     */
    public GMIMMessage lastMessage;
    public String draftContent;
    public long draftTime;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long owner;
    /**
     * coreExt and settingExt are separate string maps: the first belongs to the shared attributes,
     * the second to the current user's own settings.
     */
    public Map<String, String> coreExt;
    public boolean isMute;
    public boolean isStickTop;
    public Map<String, String> settingExt;
    public int role;
    public String alias;

    public GMIMConversation() {
    }
}
