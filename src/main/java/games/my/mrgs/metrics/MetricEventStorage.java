/*
 * Persists metric events as one JSON array string under a single key in private shared
 * preferences, so pending events outlive the process. addEvent reads the whole array, appends the
 * event's JSON and writes it back, and readAndClear reads the array, removes the key and turns
 * each entry back into a MetricEvent. Every non-private method is synchronized on the instance, so
 * one object never interleaves an append with a clear.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps recorded metrics in the app's preferences until they are sent, so they survive a restart.
 */
final class MetricEventStorage {
    private static final String PREFERENCES_NAME = "mrgs_metrics";
    private static final String KEY_EVENTS = "events";

    private final SharedPreferences preferences;

    MetricEventStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    synchronized void addEvent(MetricEvent event) {
        try {
            // read() gives an empty array when nothing is stored or the stored text isn't valid
            // JSON, so corrupt stored text is replaced by an array holding just this event.
            JSONArray events = read();
            events.put(event.toJson());
            preferences.edit().putString(KEY_EVENTS, events.toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSMetrics couldn't store " + event + ", cause: " + e);
        }
    }

    synchronized int getCount() {
        return read().length();
    }

    synchronized List<MetricEvent> readAndClear() {
        JSONArray events = read();
        // The key is removed before parsing, so an entry that fails to parse is logged and dropped
        // rather than kept for a later read.
        preferences.edit().remove(KEY_EVENTS).apply();
        List<MetricEvent> result = new ArrayList<>(events.length());
        for (int i = 0; i < events.length(); i++) {
            try {
                result.add(MetricEvent.fromJson(events.getJSONObject(i)));
            } catch (JSONException e) {
                MRGSLog.error("MRGSMetrics skipped a stored metric, cause: " + e);
            }
        }
        return result;
    }

    private JSONArray read() {
        try {
            return new JSONArray(preferences.getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
