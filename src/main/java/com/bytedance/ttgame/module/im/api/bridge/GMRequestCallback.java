/*
 * Two-outcome callback through which IIMBridgeService methods hand a result map back to the engine
 * side.
 */
package com.bytedance.ttgame.module.im.api.bridge;

import java.util.Map;

/**
 * Result of an asynchronous bridge call. Both maps hold "code" (Integer) and "message" (String),
 * plus the keys of the call.
 */
public interface GMRequestCallback {
    void onSuccess(Map<String, Object> result);

    void onFailed(Map<String, Object> result);
}
