// Part of the stand-ins for the host game SDK's monitors (MonitorManager, SdkMonitorManager): with no
// backend here, each event they share is written to the log (Timber) under the monitor's own tag.
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Logs SLA, API-error and common-log events.
 */
abstract class MonitorLog {
    final String tag;

    MonitorLog(String tag) {
        this.tag = tag;
    }

    public void monitorSLA(long deltaTime, long cost, String api, String error, String msg, int extra,
                           JSONObject json) {
        Timber.tag(tag).d("monitorSLA api=%s, deltaTime=%d, cost=%d, error=%s, msg=%s, extra=%d, json=%s",
                api, deltaTime, cost, error, msg, extra, json);
    }

    public void monitorApiError(long dt, long t, String requestId, String errorMethod, String apiPath,
                                int httpCode, JSONObject json) {
        Timber.tag(tag).d("monitorApiError apiPath=%s, dt=%d, t=%d, requestId=%s, errorMethod=%s, httpCode=%d, json=%s",
                apiPath, dt, t, requestId, errorMethod, httpCode, json);
    }

    public void monitorCommonLog(String category, JSONObject values) {
        Timber.tag(tag).d("monitorCommonLog category=%s, values=%s", category, values);
    }
}
