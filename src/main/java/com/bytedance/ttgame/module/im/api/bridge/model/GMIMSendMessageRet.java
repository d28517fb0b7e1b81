/*
 * Plain outcome of a send: result and check codes, a block-list status, and an attachment upload
 * error code with its message. All int fields start at 0, so an untouched result reads as success.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * Result of a message send, serialized for the engine; resultCode 0 is success. An attachment
 * upload failure sets fileUploadErrorCode (2 upload, 4 media URL).
 */
public class GMIMSendMessageRet {
    public int resultCode;
    public String extraInfo;
    public long checkCode;
    public String checkMessage;
    public int blockListStatus;
    public int fileUploadErrorCode;
    public String fileUploadErrorMessage;

    public GMIMSendMessageRet() {
    }
}
