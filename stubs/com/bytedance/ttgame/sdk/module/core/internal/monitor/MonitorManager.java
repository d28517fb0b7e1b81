// Stand-in for the host game SDK's monitoring backend
// (com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager). With no backend here, every
// event is written to the log (Timber, tag "MonitorManager").
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Logs monitor events (SLA, API error and common log through MonitorLog).
 */
public class MonitorManager extends MonitorLog {
    public static final MonitorManager INSTANCE = new MonitorManager();

    private MonitorManager() {
        super("MonitorManager");
    }

    public void monitorStatusRate(String category, int status, JSONObject json) {
        Timber.tag(tag).d("monitorStatusRate category=%s, status=%d, json=%s", category, status, json);
    }

    public void monitorDuration(String category, JSONObject values, JSONObject json) {
        Timber.tag(tag).d("monitorDuration category=%s, values=%s, json=%s", category, values, json);
    }
}
