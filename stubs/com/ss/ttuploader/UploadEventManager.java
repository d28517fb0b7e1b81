// Stand-in for com.ss.ttuploader.UploadEventManager of the host's uploader library: it collects the
// failure records of the uploaders (image/audio and video separately) until someone pops them.
package com.ss.ttuploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Failure records of TTImageUploader and TTVideoUploader.
 */
public class UploadEventManager {
    public static final UploadEventManager instance = new UploadEventManager();

    private final List<String> imageEvents = new ArrayList<>();
    private final List<String> videoEvents = new ArrayList<>();

    private UploadEventManager() {
    }

    synchronized void addImageEvent(String event) {
        imageEvents.add(event);
    }

    synchronized void addVideoEvent(String event) {
        videoEvents.add(event);
    }

    /**
     * Returns and clears the TTImageUploader records; never null.
     */
    public synchronized List<String> popAllImageEvents() {
        List<String> events = new ArrayList<>(imageEvents);
        imageEvents.clear();
        return events;
    }

    /**
     * Returns and clears the TTVideoUploader records; never null.
     */
    public synchronized List<String> popAllEvents() {
        List<String> events = new ArrayList<>(videoEvents);
        videoEvents.clear();
        return events;
    }
}
