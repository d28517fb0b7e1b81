/*
 * Plain failure details: a public code, a status, extra info text, and a check code with its
 * message.
 */
package com.bytedance.ttgame.module.im.api.model;

/**
 * Failure of an IMRequestListener call. code is the public code; extraInfo names the original
 * code and reason.
 */
public class IMErrorInfo {
    public int code;
    public int status;
    public String extraInfo;
    public long checkCode;
    public String checkMsg;

    public IMErrorInfo() {
    }
}
