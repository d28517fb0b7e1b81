// Stand-in for the host game SDK's monitoring backend
// (com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager). With no backend here, every
// event is written to the log (Timber, tag "MonitorManager").
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Logs monitor events.
 */
public class MonitorManager {
    public static final MonitorManager INSTANCE = new MonitorManager();

    private static final String TAG = "MonitorManager";

    private MonitorManager() {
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

    public void monitorStatusRate(String category, int status, JSONObject json) {
        Timber.tag(TAG).d("monitorStatusRate category=%s, status=%d, json=%s", category, status, json);
    }

    public void monitorDuration(String category, JSONObject values, JSONObject json) {
        Timber.tag(TAG).d("monitorDuration category=%s, values=%s, json=%s", category, values, json);
    }
}
