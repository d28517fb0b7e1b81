/*
 * Plain holder for one block-list entry: a user id and its creation time.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * A blocked user, serialized for the engine.
 */
public class GMIMBlockListUser {
    public long createAt;
    public long userID;

    public GMIMBlockListUser() {
    }
}
