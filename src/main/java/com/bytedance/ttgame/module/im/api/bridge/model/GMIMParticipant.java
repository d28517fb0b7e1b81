package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * A participant of a conversation, serialized for the engine.
 */
public class GMIMParticipant {
    public long userID;
    public int role;
    public String alias;
    public long sortOrder;

    public GMIMParticipant() {
    }
}
