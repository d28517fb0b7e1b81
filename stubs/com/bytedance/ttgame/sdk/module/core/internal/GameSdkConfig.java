// Stand-in for the host game SDK's static accessor of the signed-in SDK user
// (com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig). The host sets the unique id when its
// user signs in.
package com.bytedance.ttgame.sdk.module.core.internal;

/**
 * The SDK user's unique id (open id).
 */
public class GameSdkConfig {
    private static volatile String uniqueId;

    private GameSdkConfig() {
    }

    /**
     * Null until the host sets it.
     */
    public static String getUniqueId() {
        return uniqueId;
    }

    public static void setUniqueId(String id) {
        uniqueId = id;
    }
}
