/*
 * Per-user conversation flags (stick top, mute and favor) with a version and an ext map, tied to a
 * conversation by its id.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * The current user's own settings of a conversation.
 */
public class IMConversationSettingInfo {
    public String conversationId;
    public long version;
    public boolean stickTop;
    public boolean mute;
    public boolean favor;
    public Map<String, String> ext;

    public IMConversationSettingInfo() {
    }
}
