/*
 * Membership record built from a uid alone; every other field stays 0 or null until set.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * A participant of a conversation.
 */
public class IMMember {
    public long uid;
    public long sortOrder;
    public int role;
    public String alias;
    public String conversationId;
    public String secUid;
    public int conversationType;

    public IMMember(long uid) {
        this.uid = uid;
    }
}
