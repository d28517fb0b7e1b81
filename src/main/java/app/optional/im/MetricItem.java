/*
 * Immutable value object: all four fields are final and set only in the constructor. The tags map
 * is held by reference, so later changes the caller makes to it show through.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ClientMetricType;

import java.util.Map;

/**
 * One client metric for MetricReporter.reportMetrics: type, key, value and optional tags.
 */
public class MetricItem {
    public final ClientMetricType metricType;
    public final String key;
    public final long value;
    public final Map<String, String> tags;

    public MetricItem(ClientMetricType metricType, String key, long value, Map<String, String> tags) {
        this.metricType = metricType;
        this.key = key;
        this.value = value;
        this.tags = tags;
    }
}
