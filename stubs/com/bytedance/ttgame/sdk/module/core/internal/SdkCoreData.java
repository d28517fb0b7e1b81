// Stand-in for the host game SDK's state holder (com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData):
// it keeps the app context and the SDK config that the host gives at SDK start.
package com.bytedance.ttgame.sdk.module.core.internal;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;

/**
 * SDK-wide app context and config. The host sets both before it calls the modules' init hooks.
 */
public class SdkCoreData {
    private static final SdkCoreData INSTANCE = new SdkCoreData();

    private volatile Context appContext;
    private volatile SdkConfig config;

    private SdkCoreData() {
    }

    public static SdkCoreData getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the host sets it.
     */
    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The same object on every call until the host sets another; null until the host sets one.
     */
    public SdkConfig getConfig() {
        return config;
    }

    public void setConfig(SdkConfig config) {
        this.config = config;
    }
}
