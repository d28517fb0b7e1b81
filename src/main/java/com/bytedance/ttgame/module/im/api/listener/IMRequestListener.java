/*
 * Generic two-outcome listener; T is the success payload type, and failures arrive as IMErrorInfo.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

/**
 * Outcome of an asynchronous IIMService call: one of the two methods is called once.
 */
public interface IMRequestListener<T> {
    void onSuccess(T result);

    void onFailure(IMErrorInfo errorInfo);
}
