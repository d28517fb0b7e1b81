package app.optional.im;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects client metrics and sends them to the IM server in one batch (MetricReporter) when
 * stopped. Only in use while enabled; IMClient stops it on the login and logout reset.
 */
public final class MonitorHub {
    public static volatile boolean enabled = false;

    private static final MonitorHub INSTANCE = new MonitorHub();

    private final List<MetricItem> items = new ArrayList<>();

    private MonitorHub() {
    }

    public static MonitorHub getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the metric for the next batch; ignored while not enabled.
     */
    public synchronized void add(MetricItem item) {
        if (enabled && item != null) {
            items.add(item);
        }
    }

    /**
     * Sends what was collected (inbox 0) and empties the batch.
     */
    public void stop() {
        List<MetricItem> batch;
        synchronized (this) {
            batch = new ArrayList<>(items);
            items.clear();
        }
        if (!batch.isEmpty()) {
            new MetricReporter().reportMetrics(0, batch);
        }
    }
}
