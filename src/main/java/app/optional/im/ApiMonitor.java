/*
 * Declares callbacks for reporting API call timings and failures, named events, metrics, errors
 * and raw data; payloads travel as JSON objects or maps, and no implementation appears here.
 */
package app.optional.im;

import java.util.Map;

import org.json.JSONObject;

public interface ApiMonitor {
    public void onApiEvent(long start, long end, String api, String method, String params, int flags, JSONObject resp);

    /**
     * The start and end arguments bracket the failed call in the same way as in onApiEvent.
     */
    public void monitorApiError(long start, long end, String api, String method, String params, int retryCount, JSONObject error);

    public void onEvent(String tag, String eventName, JSONObject jsonObject);

    public void onIntEvent(String eventName, int integerLevel, JSONObject jsonObject);

    public void onJsonEvent(String eventName, JSONObject jsonObject, JSONObject extraJson);

    public void onMetric(String tag, String metric, float value);

    public void onMapEvent(String tag, String eventName, Map<String, Object> eventData, Map<String, Object> extras);

    public void onError(String name, String errorLevel, Throwable cause);

    public void onData(Object msg);
}
