package games.my.mrgs.tracker;

import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile of the current MRGS user: the tracker fills in the user id before sending.
 */
public final class MRGSTrackerUserProfile extends MRGSTrackerProfile {
    private String userId;

    public MRGSTrackerUserProfile(@Nullable Map<String, Object> fields) {
        super(fields);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("userId", userId);
    }
}
