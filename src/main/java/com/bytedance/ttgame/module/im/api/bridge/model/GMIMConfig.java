/*
 * Plain settings holder; every field is null, 0 or false until the engine sets it.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * Engine-side IM settings for IIMBridgeService.configIM.
 */
public class GMIMConfig {
    public String roleID;
    public long serverID;
    public boolean isNeedShark;
    public int initialMessageCount;
    public int messageCountPerPage;

    public GMIMConfig() {
    }
}
