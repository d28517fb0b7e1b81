/*
 * Holder of a sender's nickname, portrait and basic ext info. The constructor is the only place
 * they are set, and the getters keep the underscore names.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * Sender profile carried by a message.
 */
public class IMBasicUserInfo {
    /**
     * The constructor takes camelCase parameters but stores them under these snake_case names,
     * which the getters expose as getNick_name and getBasic_ext_info.
     */
    private String nick_name;
    private String portrait;
    private String basic_ext_info;

    public IMBasicUserInfo(String nickName, String portrait, String basicExtInfo) {
        this.nick_name = nickName;
        this.portrait = portrait;
        this.basic_ext_info = basicExtInfo;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getBasic_ext_info() {
        return basic_ext_info;
    }
}
