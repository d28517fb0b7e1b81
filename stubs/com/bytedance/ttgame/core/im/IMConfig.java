// Stand-in for the host game SDK's IM endpoint config (com.bytedance.ttgame.core.im.IMConfig), held
// in SdkConfig.imConfig. Only the fields the IM module reads.
package com.bytedance.ttgame.core.im;

/**
 * IM endpoints and ids, filled by the host.
 */
public class IMConfig {
    /**
     * HTTP host of the IM server, e.g. "http://127.0.0.1:8080"; requests go to host + "/v1/im/request".
     */
    public String httpHost;
    /**
     * Inboxes to sync; null keeps the client's default.
     */
    public int[] inboxes;
    /**
     * IM app id.
     */
    public int aid;
    /**
     * WebSocket URL, e.g. "ws://127.0.0.1:8080/ws".
     */
    public String wsHost;
    /**
     * WebSocket URL of the test (BOE) environment, used when SdkConfig.mIsBoe is true.
     */
    public String wsHostBoe;
    /**
     * Product id, passed on in the WebSocket connection config.
     */
    public int fpid;
    /**
     * App key, passed on in the WebSocket connection config.
     */
    public String appKey;
    /**
     * Service id that tags IM frames on the WebSocket.
     */
    public int service;
    /**
     * Method id that tags IM frames on the WebSocket.
     */
    public int method;

    public IMConfig() {
    }
}
