/*
 * Plain record of a blocked user id and the time of the block.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * A blocked user and when it was blocked.
 */
public class IMBlockUserInfo {
    public long createTime;
    public long userId;

    public IMBlockUserInfo() {
    }
}
