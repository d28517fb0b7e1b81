/*
 * Delivers monitoring events to the ApiMonitor objects held in a static copy-on-write list, so
 * registering during a delivery neither fails nor changes the loop already running. create builds
 * a request's event, taking its name from the cmd and its standard tags from the ImResponse.
 * Callers may add more tags, and then monitor() passes the name and the event's own tag map to
 * monitorEvent. A monitor that throws does not keep the later ones from getting the event.
 */
package app.optional.im;

import android.os.SystemClock;

import com.bytedance.im.core.proto.IMCMD;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitoring events of the IM code, passed to every registered ApiMonitor (onMapEvent). Without
 * a registered monitor an event goes nowhere. ImMonitor.create(response, success) starts the
 * "request finished" event of one request; tags are added to it and monitor() reports it.
 */
public final class ImMonitor {
    private static final List<ApiMonitor> sMonitors = new CopyOnWriteArrayList<>();

    private final String name;
    /**
     * Passed to the monitors itself, not as a copy, so anything a monitor adds stays on this event
     * if monitor() is called again.
     */
    private final HashMap<String, Object> tags = new HashMap<>();

    private ImMonitor(String name) {
        this.name = name;
    }

    public static void register(ApiMonitor monitor) {
        if (monitor != null) {
            sMonitors.add(monitor);
        }
    }

    /**
     * Gives the maps themselves to each monitor (one may add to them); a failing monitor is logged
     * and skipped.
     */
    public static void monitorEvent(String module, String name, Map<String, Object> tags, Map<String, Object> originData) {
        for (ApiMonitor monitor : sMonitors) {
            try {
                monitor.onMapEvent(module, name, tags, originData);
            } catch (Exception e) {
                ImLogger.error("ImMonitor, monitor failed on " + name, e);
            }
        }
    }

    /**
     * The event of one finished request, named after its cmd and tagged with the cmd, duration,
     * success, error code, log id and transport.
     */
    public static ImMonitor create(ImResponse response, boolean success) {
        // Falls back to -1 when there is no response, no request or no cmd, as with
        // ImResponse.error, and the name then comes from eventName(-1).
        int cmd = response != null && response.getRequest() != null && response.getRequest().cmd != null
                ? response.getRequest().cmd : -1;
        ImMonitor monitor = new ImMonitor(eventName(cmd));
        monitor.tags.put(MonitorConstants.CMD, cmd);
        monitor.tags.put(MonitorConstants.SUCCESS, success ? MonitorConstants.TRUE_VALUE : MonitorConstants.FALSE_VALUE);
        if (response != null) {
            // Only set with a response; for ImResponse.error the start is the moment that error
            // object was made, so the duration counts from then.
            monitor.tags.put(MonitorConstants.DURATION, SystemClock.uptimeMillis() - response.getStartTime());
            monitor.tags.put(MonitorConstants.ERROR, response.getCode());
            monitor.tags.put(MonitorConstants.LOGID, response.getLogId());
            if (response.getTransport() != null) {
                monitor.tags.put(MonitorConstants.URL, response.getTransport());
            }
        }
        return monitor;
    }

    /**
     * Cmds without a named constant get their lower-case enum name, e.g. LEAVE_CONVERSATION gives
     * "leave_conversation"; a value IMCMD does not know gives UNKNOWN.
     */
    private static String eventName(int cmd) {
        IMCMD imcmd = IMCMD.fromValue(cmd);
        if (imcmd == null) {
            return MonitorConstants.UNKNOWN;
        }
        switch (imcmd) {
            case ADD_CONVERSATION_PARTICIPANTS:
                return MonitorConstants.ADD_PARTICIPANTS;
            case REMOVE_CONVERSATION_PARTICIPANTS:
                return MonitorConstants.REMOVE_MEMBER;
            case CONVERSATION_PARTICIPANTS_LIST:
                return MonitorConstants.LOAD_MEMBER;
            case CREATE_CONVERSATION_V2:
                return MonitorConstants.CREATE_CONVERSATION;
            case DISSOLVE_CONVERSATION:
                return MonitorConstants.DISSOLVE;
            case GET_CONVERSATION_INFO_LIST_V2:
                return MonitorConstants.GET_CONVERSATION_INFO_LIST;
            case GET_CONVERSATION_PARTICIPANTS_READ_INDEX_V3:
                return MonitorConstants.GET_CONVERSATION_PARTICIPANTS_READ_INDEX;
            case GET_CONVERSATION_PARTICIPANTS_MIN_INDEX_V3:
                return MonitorConstants.GET_CONVERSATION_PARTICIPANTS_MIN_INDEX;
            case GET_MEDIA_UPLOAD_TOKEN:
                return MonitorConstants.GET_UPLOAD_TOKEN;
            case GET_MEDIA_URLS:
                return MonitorConstants.GET_MEDIA_URLS;
            default:
                return imcmd.name().toLowerCase();
        }
    }

    /**
     * Adds a tag; a repeated key replaces the earlier value.
     */
    public ImMonitor addTag(String key, Object value) {
        tags.put(key, value);
        return this;
    }

    public ImMonitor addParam(String key, Object value) {
        return addTag(key, value);
    }

    /**
     * Replaces any existing value just as addTag does; nothing is appended.
     */
    public ImMonitor appendParam(String key, Object value) {
        return addTag(key, value);
    }

    /**
     * The int is stored boxed as an Integer tag.
     */
    public ImMonitor putParam(String key, int value) {
        return addTag(key, value);
    }

    /**
     * Reports the event under the network module.
     */
    public void monitor() {
        // Each report gets a fresh, empty origin data map, while the tags are this event's own
        // map.
        monitorEvent(MonitorConstants.NETWORK, name, tags, new HashMap<String, Object>());
    }
}
