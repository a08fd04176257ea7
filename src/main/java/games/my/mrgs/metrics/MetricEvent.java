package games.my.mrgs.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metric, as MRGSMetrics.addMetric records it: the metric id, its value, level and object.
 * MetricEventEnrichment adds the time and user when it is recorded and the device when it is sent.
 */
public final class MetricEvent {
    final int id;
    final int value;
    final int level;
    final int objectId;
    long time;
    String userId;
    String deviceId;

    public MetricEvent(int id, int value, int level, int objectId) {
        this.id = id;
        this.value = value;
        this.level = level;
        this.objectId = objectId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("metricId", id)
                .put("value", value)
                .put("level", level)
                .put("objectId", objectId)
                .put("time", time)
                .putOpt("userId", userId)
                .putOpt("deviceId", deviceId);
    }

    static MetricEvent fromJson(JSONObject json) throws JSONException {
        MetricEvent event = new MetricEvent(json.getInt("metricId"), json.getInt("value"),
                json.getInt("level"), json.getInt("objectId"));
        event.time = json.optLong("time");
        event.userId = json.optString("userId", null);
        event.deviceId = json.optString("deviceId", null);
        return event;
    }

    @Override
    public String toString() {
        return "MetricEvent{id=" + id + ", value=" + value + ", level=" + level + ", objectId=" + objectId + "}";
    }
}
