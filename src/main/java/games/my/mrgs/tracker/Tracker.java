/*
 * Keeps a process-wide tracker that turns analytics calls into JSON events, buffers them per
 * server endpoint and uploads them in size-limited batches. Each public track method checks its
 * input, usually moves the work to a background thread, builds a JSON object and passes it through
 * EventEnrichment.enrich, whose callback hands the result to recordEvent. recordEvent drops
 * oversized events, appends the rest to the list for their endpoint and calls flushIfNeed.
 * flushIfNeed calls flush once a list holds 20 events or a minute has passed since the last flush.
 * Stat events whose names start with "mrgs_" are also passed to an optional listener on the UI
 * thread. Locks are always taken in the same order: the events map first, then this object.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSFirebaseAnalyticsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.JsonUtilsKt;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";
    public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";

    /**
     * Used for any event name not in endpointsMap. It is also the only endpoint whose payload gets
     * the event name under "eventName".
     */
    private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";
    /**
     * A stat name must start with this prefix before it is passed to statEventListener.
     */
    private static final String EXPOSED_EVENT_PREFIX = "mrgs_";
    /**
     * Key read from the caller's params to find the endpoint for mrgs_custom_endpoint events. It
     * is not removed, so it is also sent in the payload.
     */
    private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";
    private static final String PARAM_EVENT_NAME = "eventName";
    /**
     * trackStat stores the caller's params here as one JSON string, not as nested fields.
     */
    private static final String PARAM_STAT_CUSTOM_PARAMS = "customParams";
    private static final String PARAM_STAT_EVENT_NAME = "customString1";
    /**
     * 128 * 1024 - 2 = 131070 bytes. The same limit rejects single oversized events in
     * canSendEvent and splits batches in sendInBatches.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2; // 128KB
    private static final String IRON_SOURCE_ERROR_EVENT_NAME = "mrgs_iron_source_error";
    private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";
    private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";
    /**
     * Event name used by trackStat. It is also the only name for which notifyStatEventListener
     * does anything.
     */
    private static final String STAT_EVENT_NAME = "mrgs:stat";
    private static final String TAG = "MRGSTracker";

    /**
     * Volatile so that the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile Tracker instance;
    /**
     * 60, compared with MRGS.timeUnix() values in flushIfNeed.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);
    /**
     * Number of events buffered for one endpoint that forces a flush, whatever the time.
     */
    private static final int MAX_SIZE_TO_SENDING = 20;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from both creating one.
     */
    public static Tracker getInstance() {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    /**
     * Volatile because it is set by callers and read on background threads.
     * notifyStatEventListener reads it once into a local, so a listener swapped mid-call is not
     * seen half-way.
     */
    private volatile BiConsumer<String, Map<String, Object>> statEventListener;
    /**
     * Pending events, keyed by the endpoint after TrackerUtils.fixEndpoint. The map and its lists
     * are guarded by the map's own monitor.
     */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    /**
     * Filled only in the constructor and read without a lock by getEndpoint afterwards.
     */
    private final Map<String, String> endpointsMap = new HashMap<>();
    /**
     * Guarded by its own monitor. It is copied into each named event before the caller's params,
     * so a caller key overrides a default with the same key.
     */
    private final Map<String, Object> extraParams = new HashMap<>();
    /**
     * Lets only one flush run at a time; a second caller returns at once instead of waiting.
     */
    private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);
    /**
     * Starting at 0 makes the time check in flushIfNeed pass on the first call, so the first
     * recorded event triggers a flush.
     */
    private long lastSentTime = 0;

    Tracker() {
        endpointsMap.put("mrgs_chat_message", "event/chat/add/");
        endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpointsMap.put(IRON_SOURCE_ERROR_EVENT_NAME, "event/ironsourceError/");
        endpointsMap.put(REC_SYS_EVENT_NAME, "event/recsys/ingame/");
        endpointsMap.put(AD_REVENUE_EVENT_NAME, "event/adRevenue/");
        endpointsMap.put(AD_LOADED_EVENT_NAME, "event/loadedAdRevenue/");
        // stats
        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpointsMap.put("notificationTrackingError", "event/stat/");
        endpointsMap.put(STAT_EVENT_NAME, "event/stat/");
    }

    // public API

    public void setOnStatEventListener(BiConsumer<String, Map<String, Object>> listener) {
        statEventListener = listener;
    }

    /**
     * Allows to set up default event parameters for all recording events.
     */
    public void setDefaultEventParameters(Map<String, Object> data) {
        MRGSLog.d("Setup default event parameters: " + data);
        // Replaces the previous defaults rather than merging with them.
        synchronized (extraParams) {
            extraParams.clear();
            extraParams.putAll(data);
        }
    }

    /**
     * Uses event.endpoint both as the endpoint key and as the name. Unlike the Map overload, it
     * applies neither the default parameters nor the endpointsMap lookup.
     */
    public void trackEvent(final MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);
        if (event == null) {
            MRGSLog.d(TAG + " trackEvent, failed: event cannot be null");
            return;
        }
        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }
        ThreadUtils.invokeInBackground(() -> {
            try {
                String eventName = event.endpoint;
                // A JSONException from toJson or enrichment is logged, and the event is dropped.
                JSONObject jsonObject = event.toJson();
                EventEnrichment.enrich(jsonObject, baseData -> recordEvent(eventName, baseData));
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackEvent(MRGSTrackerEvent) failed, cause: " + e);
            }
        });
    }

    public void trackStat(String stat, Map<String, Object> params) {
        // Rejects the call only when both the stat and params are empty, and it throws instead of
        // logging as the other track methods do.
        if (MRGSStringUtils.isEmpty(stat) && (params == null || params.isEmpty())) {
            throw new IllegalArgumentException("This request doesn't make any sense");
        }

        final Map<String, Object> wrapperEventParams = new HashMap<>();
        if (MRGSStringUtils.isNotEmpty(stat)) {
            wrapperEventParams.put(PARAM_STAT_EVENT_NAME, stat);
        }
        if (params != null && !params.isEmpty()) {
            // For example, stat "mrgs_buy" with params {a=1} becomes {customString1="mrgs_buy",
            // customParams="{\"a\":1}"}.
            JSONObject customParams = new JSONObject(params);
            wrapperEventParams.put(PARAM_STAT_CUSTOM_PARAMS, customParams.toString());
        }
        trackEvent(STAT_EVENT_NAME, wrapperEventParams);
    }

    public void trackEvent(String eventName, Map<String, Object> params) {
        MRGSLog.d(TAG + " trackEvent: " + eventName + ", with params: " + params);
        // Copied on the caller's thread, so later changes to the caller's map cannot reach the
        // background task.
        Map<String, Object> paramsCopy = params != null ? new HashMap<>(params) : null;
        String endpoint = getEndpoint(eventName, paramsCopy);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }
        ThreadUtils.invokeInBackground(() -> {
            final Map<String, Object> eventParams = new HashMap<>();
            // Build order decides who wins: eventName, then the defaults, then the caller's
            // params. For example, default {level=1} with call params {level=2} sends level 2.
            if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
                eventParams.put(PARAM_EVENT_NAME, eventName);
            }
            synchronized (extraParams) {
                eventParams.putAll(extraParams);
            }
            if (paramsCopy != null && !paramsCopy.isEmpty()) {
                eventParams.putAll(paramsCopy);
            }
            final JSONObject jsonObject = new JSONObject(eventParams);
            // The event is queued before the listener is told, and both happen inside the
            // enrichment callback.
            EventEnrichment.enrich(jsonObject, baseData -> {
                recordEvent(endpoint, baseData);
                notifyStatEventListener(eventName, baseData);
            });
        });
    }

    private void notifyStatEventListener(final String eventName, final JSONObject eventParams) {
        if (!STAT_EVENT_NAME.equals(eventName)) return;

        BiConsumer<String, Map<String, Object>> listener = statEventListener;
        if (listener == null) return;

        Object rawValue = eventParams.opt(PARAM_STAT_EVENT_NAME);
        if (!(rawValue instanceof String)) return;

        String stat = (String) rawValue;
        if (!stat.startsWith(EXPOSED_EVENT_PREFIX)) return;

        // Gives the listener a flat map: the two wrapper keys are removed and the parsed custom
        // params are merged in at the top level, next to any enriched fields. If parsing fails,
        // the listener still gets the map without the custom params.
        Map<String, Object> params = JsonUtilsKt.toMap(eventParams);
        params.remove(PARAM_STAT_EVENT_NAME);
        Object rawParams = params.remove(PARAM_STAT_CUSTOM_PARAMS);
        if (rawParams instanceof String) {
            try {
                JSONObject customParams = new JSONObject((String) rawParams);
                params.putAll(JsonUtilsKt.toMap(customParams));
            } catch (JSONException ex) {
                MRGSLog.error(TAG + " notifyStatEventListener, failed to parse customParams, cause: " + ex);
            }
        }

        // The listener runs on the UI thread, and its exceptions are caught and logged so they
        // never reach the tracker.
        ThreadUtils.runOnUiThread(() -> {
            try {
                listener.accept(stat, params);
            } catch (Throwable t) {
                MRGSLog.error("MRGSTracker statEventListener threw an exception: ", t);
            }
        });
    }

    /**
     * Record user profile info for the current user.
     */
    @SuppressWarnings("unused")
    public void trackUserProfile(final MRGSTrackerUserProfile profile) {
        MRGSLog.d(TAG + " trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.d(TAG + " trackUserProfile, failed: profile cannot be null");
            return;
        }
        // A user profile is recorded only once MRGSUsers has a current user id.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }
        // Sets the id and time on the caller's object before the background task serializes it.
        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());
        ThreadUtils.invokeInBackground(() -> {
            try {
                // Profiles skip enrichment and default parameters and go straight to the profile
                // endpoint.
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
            }
        });
    }

    @SuppressWarnings("unused")
    public void trackProfile(final MRGSTrackerProfile profile) {
        MRGSLog.d(TAG + " trackProfile: " + profile);
        Preconditions.checkNotNull(profile, "profile cannot be null");
        // Unlike trackUserProfile, this does not need a current user id.
        profile.setUpdateTime(MRGS.timeUnix());
        ThreadUtils.invokeInBackground(() -> {
            try {
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackProfile(MRGSTrackerProfile) failed, cause: " + e);
            }
        });
    }

    /**
     * Repeats the string checks made by trackAdEvent, so bad input returns before either external
     * dispatcher runs. eventRevenue is not checked.
     */
    public void trackAdRevenue(String monetizationNetwork, String mediationNetwork, String eventRevenueCurrency, double eventRevenue, Map<String, String> appsflyerData) {
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(eventRevenueCurrency)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        ThreadUtils.invokeInBackground(() -> {
            // AppsFlyer and Firebase get the revenue first, then the same values are queued for
            // the server as mrgs_ad_revenue_event.
            MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(monetizationNetwork, mediationNetwork,
                    eventRevenueCurrency, eventRevenue,
                    appsflyerData);
            MRGSFirebaseAnalyticsDispatcher.INSTANCE.dispatchAdRevenue(monetizationNetwork, mediationNetwork,
                    eventRevenueCurrency, eventRevenue,
                    appsflyerData);
            trackAdEvent(AD_REVENUE_EVENT_NAME, monetizationNetwork,
                    mediationNetwork, eventRevenueCurrency, eventRevenue,
                    appsflyerData);
        });
    }

    /**
     * Runs on the caller's thread. trackAdRevenue calls it from its own background task, and other
     * callers run it on whatever thread they call from.
     */
    public void trackAdEvent(String eventName, String monetizationNetwork, String mediationNetwork, String eventRevenueCurrency, double eventRevenue, Map<String, String> adData) {
        String endpoint = getEndpoint(eventName, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(eventRevenueCurrency)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("monetizationNetwork", monetizationNetwork);
            result.put("mediationNetwork", mediationNetwork);
            result.put("eventRevenueCurrency", eventRevenueCurrency);
            result.put("eventRevenue", eventRevenue);
            if (adData != null && !adData.isEmpty()) {
                // Works on a copy so the caller's map is left as it is. Four known keys are
                // renamed (putOpt skips missing ones), and the leftovers become one JSON string.
                // For example, {auction_id=a1, slot=s} gives auctionId "a1" and customParams
                // "{\"slot\":\"s\"}".
                Map<String, String> m = new HashMap<>(adData);
                result.putOpt("auctionId", m.remove("auction_id"));
                result.putOpt("adUnit", m.remove("ad_unit"));
                result.putOpt("adType", m.remove("ad_type"));
                result.putOpt("adUnitName", m.remove("ad_unit_name"));
                if (!m.isEmpty()) {
                    result.put("customParams", new JSONObject(m).toString());
                }
            }
            EventEnrichment.enrich(result, baseData -> recordEvent(endpoint, baseData));
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackAdRevenue failed failed, cause: " + e);
        }
    }

    private void recordEvent(String eventEndpoint, JSONObject baseData) {
        // The size check runs before the lock is taken. An event over the limit is dropped, not
        // split.
        if (!canSendEvent(baseData)) return;
        synchronized (events) {
            // The endpoint is passed through TrackerUtils.fixEndpoint before use as the map key,
            // so events are grouped by that result.
            eventEndpoint = TrackerUtils.fixEndpoint(eventEndpoint);
            List<JSONObject> eventsData = events.get(eventEndpoint);
            if (eventsData == null) {
                eventsData = new ArrayList<>();
                events.put(eventEndpoint, eventsData);
            }
            eventsData.add(baseData);
            // Called while the events lock is held; flushIfNeed then takes this object's monitor.
            flushIfNeed(eventsData);
        }
    }

    private boolean canSendEvent(JSONObject data) {
        try {
            // If the size cannot be measured, the event is dropped just as an oversized one is.
            int size = TrackerUtils.getEventSize(data);
            if (size > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp(TAG + " trackEvent, didn't send event: " + data);
                return false;
            }
        } catch (Throwable t) {
            MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + t);
            return false;
        }
        return true;
    }

    public void flushIfNeed() {
        // Takes the events lock before this object's, in the same order as recordEvent.
        synchronized (events) {
            // A null list means only the time rule can start a flush here.
            flushIfNeed(null);
        }
    }

    /**
     * Either the list that just grew has reached 20 events, or 60 have passed on MRGS.timeUnix()
     * since lastSentTime.
     */
    private synchronized void flushIfNeed(List<JSONObject> events) {
        if ((events != null && events.size() >= MAX_SIZE_TO_SENDING)
                || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        MRGSLog.function();
        // Before MRGService is initialized, events stay buffered and lastSentTime is not updated,
        // so each later recordEvent retries the flush.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }
        if (!isFlushRunning.compareAndSet(false, true)) {
            return;
        }
        // When called from recordEvent, this thread already holds the lock, and Java monitors are
        // reentrant.
        synchronized (events) {
            // Updated even when nothing is pending, so an empty flush still restarts the
            // one-minute wait.
            lastSentTime = MRGS.timeUnix();
            if (events.isEmpty()) {
                isFlushRunning.set(false);
                return;
            }
            // Lists are cleared but never removed, so each endpoint keeps its key and list for
            // reuse.
            for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
                final List<JSONObject> eventsData = entry.getValue();
                if (!eventsData.isEmpty()) {
                    sendInBatches(entry.getKey(), eventsData);
                    eventsData.clear();
                }
            }
        }
        isFlushRunning.set(false);
    }

    private void sendInBatches(String endpoint, List<JSONObject> events) {
        // Splits one endpoint's events into groups under the byte limit, and each group goes out
        // as its own events call.
        List<List<JSONObject>> batches = TrackerUtils.separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE);
        for (List<JSONObject> batch : batches) {
            TransferManager.serviceApi().events(endpoint, batch);
        }
    }

    /**
     * Names in endpointsMap come first. Next, mrgs_custom_endpoint uses the String under
     * mrgs_endpoint, and any other value type gives null so the caller skips the event. Anything
     * else, including mrgs_custom_endpoint with null params, gets DEFAULT_EVENT_ENDPOINT. For
     * example, "level_up" maps to "event/custom/".
     */
    private String getEndpoint(String event, Map<String, Object> serviceParams) {
        if (endpointsMap.containsKey(event)) {
            return endpointsMap.get(event);
        } else if (event.equals(CUSTOM_EVENT_NAME) && serviceParams != null) {
            Object endpoint = serviceParams.get(PARAM_ENDPOINT_NAME);
            if (endpoint instanceof String) {
                return (String) endpoint;
            } else {
                return null;
            }
        } else {
            return DEFAULT_EVENT_ENDPOINT;
        }
    }
}
