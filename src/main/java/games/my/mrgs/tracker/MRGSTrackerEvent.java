package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event sent as is to the given server endpoint (for example "event/custom/"); its params
 * become the event's fields.
 */
public final class MRGSTrackerEvent {
    @NonNull
    public final String endpoint;
    @NonNull
    private final Map<String, Object> params;

    public MRGSTrackerEvent(@NonNull String endpoint, @Nullable Map<String, Object> params) {
        this.endpoint = endpoint;
        this.params = params != null ? new HashMap<>(params) : new HashMap<>();
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject(params);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint=" + endpoint + ", params=" + params + "}";
    }
}
