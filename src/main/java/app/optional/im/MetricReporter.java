/*
 * Sends client metrics to the server. Responses are checked for report_client_metrics_body but
 * otherwise ignored. reportCount and reportTime wrap reportMetric with the counter or timer type,
 * and reportMetric sends one metric per request. reportMetrics packs a whole list into a single
 * request.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ClientMetric;
import com.bytedance.im.core.proto.ClientMetricType;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ReportClientMetricsRequestBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetricReporter extends RequestTask {
    public MetricReporter() {
        super(IMCMD.REPORT_CLIENT_METRICS.getValue());
    }

    /**
     * Nothing is done with the reply, so a failed report is not reported back to callers.
     */
    @Override
    protected void handleResponse(ImResponse response, Runnable runnable) {
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response != null && response.getResponse() != null && response.getResponse().body != null && response.getResponse().body.report_client_metrics_body != null;
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    public void reportCount(int inboxType, String key, long value, Map<String, String> tags) {
        this.reportMetric(inboxType, ClientMetricType.COUNTER, key, value, tags);
    }

    public void reportTime(int inboxType, String key, long value, Map<String, String> tags) {
        this.reportMetric(inboxType, ClientMetricType.TIMER, key, value, tags);
    }

    public void reportMetric(int inboxType, ClientMetricType type, String key, long value, Map<String, String> tags) {
        ClientMetric.Builder metric = (new ClientMetric.Builder()).metric_type(type).k(key).v(value);
        // Tags are optional; a null map leaves them unset on the metric.
        if (tags != null) {
            metric.tags(tags);
        }

        // The metric is wrapped in a one-element list, so every reportMetric call costs one
        // request.
        ReportClientMetricsRequestBody body = (new ReportClientMetricsRequestBody.Builder()).report_metrics_list(Collections.singletonList(metric.build())).build();

        this.sendRequest(inboxType, (new RequestBody.Builder()).report_client_metrics_body(body).build(), null);
    }

    public void reportMetrics(int inboxType, List<MetricItem> metrics) {
        // Null or empty lists send nothing; null items are skipped, so a list holding only nulls
        // still sends a request with an empty metric list.
        if (metrics != null && !metrics.isEmpty()) {
            List<ClientMetric> clientMetrics = new ArrayList<>();
            Iterator<MetricItem> iterator = metrics.iterator();

            while (iterator.hasNext()) {
                MetricItem item = iterator.next();
                if (item != null) {
                    ClientMetric.Builder builder = (new ClientMetric.Builder()).metric_type(item.metricType).k(item.key).v(item.value);
                    if (item.tags != null) {
                        builder.tags(item.tags);
                    }

                    clientMetrics.add(builder.build());
                }
            }

            ReportClientMetricsRequestBody body = (new ReportClientMetricsRequestBody.Builder()).report_metrics_list(clientMetrics).build();

            this.sendRequest(inboxType, (new RequestBody.Builder()).report_client_metrics_body(body).build(), null);
        }
    }
}
