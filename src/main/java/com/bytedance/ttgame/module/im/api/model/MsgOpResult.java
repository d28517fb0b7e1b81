/*
 * Holds the outcome of one message operation in public mutable fields. The two constructors differ
 * only in whether checkMsg is set. Neither sets blockListStatus, which stays 0 until a caller
 * assigns it.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * Result of a message operation; resultCode 0 is success. blockListStatus is 1, 2 or 3 when a
 * block list stopped the message, 0 otherwise.
 */
public class MsgOpResult {
    public int resultCode;
    public long checkCode;
    public String checkMsg;
    public String extraInfo;
    public int blockListStatus;

    /**
     * Leaves checkMsg null.
     */
    public MsgOpResult(int resultCode, long checkCode, String extraInfo) {
        this.resultCode = resultCode;
        this.checkCode = checkCode;
        this.extraInfo = extraInfo;
    }

    public MsgOpResult(int resultCode, long checkCode, String checkMsg, String extraInfo) {
        this.resultCode = resultCode;
        this.checkCode = checkCode;
        this.checkMsg = checkMsg;
        this.extraInfo = extraInfo;
    }
}
