/*
 * Holds the status of a conversation operation, plus an optional check code, check message and
 * extra info.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * Result of a conversation operation; status 0 is success.
 */
public class ConversationOpResult {
    public int status;
    public long checkCode;
    public String checkMsg;
    public String extraInfo;

    /**
     * Status-only form: checkCode stays 0, and checkMsg and extraInfo stay null.
     */
    public ConversationOpResult(int status) {
        this.status = status;
    }

    public ConversationOpResult(int status, long checkCode, String checkMsg, String extraInfo) {
        this.status = status;
        this.checkCode = checkCode;
        this.checkMsg = checkMsg;
        this.extraInfo = extraInfo;
    }
}
