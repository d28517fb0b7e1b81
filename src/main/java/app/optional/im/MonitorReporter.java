/*
 * Relays IM module monitoring events to the SDK's monitoring managers. SLA, API error and common
 * log events go to both MonitorManager and SdkMonitorManager with the same arguments. Status-rate
 * and duration events go only to MonitorManager, and the metric, error and data callbacks do
 * nothing. Every JSON payload is replaced by an empty object when null before forwarding.
 */
package app.optional.im;

import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager;
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager;

import java.util.Map;

import org.json.JSONObject;

public class MonitorReporter implements ApiMonitor{

    private static final String moduleName = "gsdk_im";

    public MonitorReporter() {
    }

    @Override
    public void onApiEvent(long deltaTime, long cost, String api, String error, String msg,
                           int extra, JSONObject jsonObject) {
        jsonObject = ensureObjectNotNull(jsonObject);
        MonitorManager.INSTANCE.monitorSLA(deltaTime, cost, api, error, msg, extra, jsonObject);
        SdkMonitorManager.INSTANCE.monitorSLA(deltaTime, cost, api, error, msg, extra, jsonObject);
    }

    @Override
    public void monitorApiError(long dt,
                                long t,
                                String requestId,
                                String errorMethod,
                                String apiPath,
                                int httpCode, JSONObject jsonObject) {
        jsonObject = ensureObjectNotNull(jsonObject);
        MonitorManager.INSTANCE.monitorApiError(dt, t, requestId, errorMethod, apiPath,
                httpCode, jsonObject);
        SdkMonitorManager.INSTANCE.monitorApiError(dt, t, requestId, errorMethod, apiPath,
                httpCode, jsonObject);
    }

    @Override
    public void onEvent(String category, String tag, JSONObject values) {
        values = ensureObjectNotNull(values);
        MonitorManager.INSTANCE.monitorCommonLog(category, values);
        SdkMonitorManager.INSTANCE.monitorCommonLog(category, values);
    }

    @Override
    public void onMetric(String tag, String metric, float value) {
    }

    @Override
    public void onMapEvent(String category, String tag, Map<String, Object> map, Map<String, Object> extra) {
        if(map != null){
            // Writes the tag into the caller's map under "name" before conversion, so the caller's
            // map is changed. A null map skips this, and a null conversion result becomes an empty
            // object.
            map.put("name", tag);
        }
        JSONObject jsonObject = IMModelConverter.mapToJson(map);
        jsonObject = ensureObjectNotNull(jsonObject);
        MonitorManager.INSTANCE.monitorCommonLog(category, jsonObject);
        SdkMonitorManager.INSTANCE.monitorCommonLog(category, jsonObject);
    }

    @Override
    public void onIntEvent(String category, int key, JSONObject json) {
        json = ensureObjectNotNull(json);
        // Only MonitorManager receives status-rate events.
        MonitorManager.INSTANCE.monitorStatusRate(category, key, json);
    }

    @Override
    public void onJsonEvent(String category, JSONObject values, JSONObject eventJson) {
        eventJson = ensureObjectNotNull(eventJson);
        values = ensureObjectNotNull(values);
        // Duration events likewise go only to MonitorManager, with both payloads made non-null
        // first.
        MonitorManager.INSTANCE.monitorDuration(category, values, eventJson);
    }

    @Override
    public void onError(String name, String errorLevel, Throwable cause) {

    }

    @Override
    public void onData(Object msg) {

    }

    /**
     * Returns a new empty object for null, so the managers never receive a null JSON payload from
     * this class.
     */
    private JSONObject ensureObjectNotNull(JSONObject jsonObject){
        if(jsonObject == null){
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }
}
