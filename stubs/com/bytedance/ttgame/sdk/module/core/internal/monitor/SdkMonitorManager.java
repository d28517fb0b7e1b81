// Stand-in for the host game SDK's own monitor
// (com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager). With no backend here,
// every event is written to the log (Timber, tag "SdkMonitorManager").
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Logs SLA, API-error and common-log events.
 */
public class SdkMonitorManager {
    public static final SdkMonitorManager INSTANCE = new SdkMonitorManager();

    private static final String TAG = "SdkMonitorManager";

    private SdkMonitorManager() {
    }

    public void monitorSLA(long deltaTime, long cost, String api, String error, String msg, int extra,
                           JSONObject json) {
        Timber.tag(TAG).d("monitorSLA api=%s, deltaTime=%d, cost=%d, error=%s, msg=%s, extra=%d, json=%s",
                api, deltaTime, cost, error, msg, extra, json);
    }

    public void monitorApiError(long dt, long t, String requestId, String errorMethod, String apiPath,
                                int httpCode, JSONObject json) {
        Timber.tag(TAG).d("monitorApiError apiPath=%s, dt=%d, t=%d, requestId=%s, errorMethod=%s, httpCode=%d, json=%s",
                apiPath, dt, t, requestId, errorMethod, httpCode, json);
    }

    public void monitorCommonLog(String category, JSONObject values) {
        Timber.tag(TAG).d("monitorCommonLog category=%s, values=%s", category, values);
    }
}
