// Stand-in for the host game SDK's own monitor
// (com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager). With no backend here,
// every event is written to the log (Timber, tag "SdkMonitorManager").
package com.bytedance.ttgame.sdk.module.core.internal.monitor;

/**
 * Logs SLA, API-error and common-log events (MonitorLog).
 */
public class SdkMonitorManager extends MonitorLog {
    public static final SdkMonitorManager INSTANCE = new SdkMonitorManager();

    private SdkMonitorManager() {
        super("SdkMonitorManager");
    }
}
