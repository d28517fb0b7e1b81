/*
 * Single-method callback that pairs a MsgOpResult with the message it concerns; check resultCode
 * before using the message.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 * Outcome of a message operation. resultCode 0 is success; the message may be null.
 */
public interface MsgOpListener {
    void onResult(MsgOpResult result, IMMessage message);
}
