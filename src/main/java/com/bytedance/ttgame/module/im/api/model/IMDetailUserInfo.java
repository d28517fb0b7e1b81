/*
 * Adds a uid and detail ext info to IMBasicUserInfo.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * A user's profile as the server gives it. The description is the detail ext info; the basic ext
 * info is not part of this lookup and stays null.
 */
public class IMDetailUserInfo extends IMBasicUserInfo {
    private long uid;
    private String detail_ext_info;

    public IMDetailUserInfo(long uid, String portrait, String name, String description) {
        // Mind the argument order: the parent takes the nickname first, so name and portrait swap
        // places here. The parent's basic ext info is always passed as null, and description is
        // kept as detail_ext_info.
        super(name, portrait, null);
        this.uid = uid;
        this.detail_ext_info = description;
    }

    public long getUid() {
        return uid;
    }

    public String getDetail_ext_info() {
        return detail_ext_info;
    }
}
