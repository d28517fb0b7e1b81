/*
 * Public counterpart of GMIMBroadCastRet, with count in place of userCount.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * User count of a broadcast conversation, named by short id and type.
 */
public class IMConversationUserCount {
    public long conversationShortId;
    public int conversationType;
    public int count;

    public IMConversationUserCount() {
    }
}
