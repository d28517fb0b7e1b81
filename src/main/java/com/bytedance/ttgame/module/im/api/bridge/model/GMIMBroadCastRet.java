/*
 * Public-field record with a no-argument constructor, used in both directions across the bridge.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * A broadcast conversation and its user count: the engine names the conversations to count, and
 * gets them back with userCount filled.
 */
public class GMIMBroadCastRet {
    public long conversationShortId;
    public int conversationType;
    /**
     * Holds 0, the Java default, until the count is filled in.
     */
    public int userCount;

    public GMIMBroadCastRet() {
    }
}
