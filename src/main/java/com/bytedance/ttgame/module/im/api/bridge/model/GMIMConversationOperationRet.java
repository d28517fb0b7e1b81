/*
 * Plain result holder; an unset status reads as 0, the success value, so a freshly built object
 * looks successful.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * Result of a conversation operation, serialized for the engine; status 0 is success.
 */
public class GMIMConversationOperationRet {
    public int status;
    public String extraInfo;
    public long checkCode;
    public String checkMessage;

    public GMIMConversationOperationRet() {
    }
}
