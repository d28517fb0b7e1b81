/*
 * Public conversation model that keeps shared attributes in coreInfo, per-user settings in
 * settingInfo and the user's own membership in member. Each of these is null until filled.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * Public copy of a conversation, filled by IMModelConverter.
 */
public class IMConversation {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public boolean isMember;
    public int memberCount;
    public long unreadCount;
    public long updatedTime;
    public long minIndex;
    public long readIndex;
    public long lastMessageIndex;
    public long lastMessageOrderIndex;
    public String ticket;
    public int inboxType;
    public boolean hasMore;
    public boolean dissolved;
    public long draftTime;
    public String draftContent;
    public List<Long> memberIds;
    public IMMessage lastMessage;
    /**
     * A separate list of unread messages that mention the current user, kept beside lastMessage.
     */
    public List<IMMessage> unreadSelfMentionedMessages;
    public IMConversationCoreInfo coreInfo;
    public IMConversationSettingInfo settingInfo;
    /**
     * The current user's own membership.
     */
    public IMMember member;

    public IMConversation() {
    }
}
