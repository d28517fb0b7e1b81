/*
 * One page of messages, plus preCursor and nextCursor, both longs that are 0 until set.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * One page of messages with the cursors before and after it.
 */
public class IMMsgPageData {
    public List<IMMessage> messageList;
    public long preCursor;
    public long nextCursor;

    public IMMsgPageData() {
    }
}
