/*
 * Engine-side form of a user's nickname and portrait, plus the basic and detail ext strings.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * A user's profile, serialized for the engine.
 */
public class GMIMUserProfile {
    public String basicExtInfo;
    public String detailExtInfo;
    public String userNickName;
    public String userPortrait;

    public GMIMUserProfile() {
    }
}
