/*
 * Collects a module, an event name, tags and origin data through chained setters, then hands all
 * four to ImMonitor.monitorEvent in a single call.
 */
package app.optional.im;

import java.util.HashMap;

public class EventBuilder {
    private String module;
    private String name;

    private HashMap<String, Object> tags = new HashMap<>();
    private HashMap<String, Object> originData = new HashMap<>();

    public static EventBuilder create() {
        return new EventBuilder();
    }

    /**
     * The private constructor leaves create() as the only way to get a builder.
     */
    private EventBuilder() {}

    public EventBuilder setModule(String module) {
        this.module = module;
        return this;
    }

    public EventBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Reusing a key replaces the earlier value, and the same holds for putOriginData.
     */
    public EventBuilder addTag(String key, Object tag) {
        tags.put(key, tag);
        return this;
    }

    public EventBuilder putOriginData(String jsonKey, Object value) {
        originData.put(jsonKey, value);
        return this;
    }

    /**
     * A module or name that was never set is passed on as null.
     */
    public void monitor() {
        ImMonitor.monitorEvent(module, name, tags, originData);
    }
}
