package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry to the tracker for code that records an event by name.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    public static void trackEvent(String eventName, Map<String, ?> params) {
        Tracker.getInstance().trackEvent(eventName, params != null ? new HashMap<>(params) : null);
    }
}
