/*
 * Shared conversation attributes with a version and an ext string map; owner is numeric, while
 * secOwner holds a string form.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * Shared attributes of a conversation: name, description, icon, notice and owner.
 */
public class IMConversationCoreInfo {
    public String conversationId;
    public long version;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long owner;
    public String secOwner;
    public Map<String, String> ext;

    public IMConversationCoreInfo() {
    }
}
