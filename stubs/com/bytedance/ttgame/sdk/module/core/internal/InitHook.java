// Stand-in for the host game SDK's module init hook
// (com.bytedance.ttgame.sdk.module.core.internal.InitHook), which the IM module's IMService implements.
package com.bytedance.ttgame.sdk.module.core.internal;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;

/**
 * Called once by the SDK at start with the app context and the SDK config (which may be null).
 */
public interface InitHook {
    void onInit(Context context, SdkConfig config);
}
