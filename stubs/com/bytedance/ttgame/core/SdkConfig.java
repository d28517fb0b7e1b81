// Stand-in for the host game SDK's config object (com.bytedance.ttgame.core.SdkConfig): the SDK hands
// it to InitHook.onInit and keeps it in SdkCoreData. Only the fields the IM module reads.
package com.bytedance.ttgame.core;

import com.bytedance.ttgame.core.im.IMConfig;

/**
 * SDK config given by the host. Both this object and its imConfig may be null for the IM module.
 */
public class SdkConfig {
    /**
     * IM endpoints and ids; null when the host configures no IM.
     */
    public IMConfig imConfig;
    /**
     * True for the test (BOE) environment: the IM module then connects to imConfig.wsHostBoe.
     */
    public boolean mIsBoe;

    public SdkConfig() {
    }
}
