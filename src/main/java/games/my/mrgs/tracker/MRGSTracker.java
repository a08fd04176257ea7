package games.my.mrgs.tracker;

import java.util.Map;

/**
 * Static entry to the tracker for code that records an event by name.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    public static void trackEvent(String eventName, Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }
}
