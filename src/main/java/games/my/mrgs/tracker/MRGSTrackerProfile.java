package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fields of the game's own choosing, sent to the profile endpoint with the time of the
 * update.
 */
public class MRGSTrackerProfile {
    @NonNull
    private final Map<String, Object> fields;
    private long updateTime;

    public MRGSTrackerProfile(@Nullable Map<String, Object> fields) {
        this.fields = fields != null ? new HashMap<>(fields) : new HashMap<>();
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject(fields).put("updateTime", updateTime);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{fields=" + fields + "}";
    }
}
