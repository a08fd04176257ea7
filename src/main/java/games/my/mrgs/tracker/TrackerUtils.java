package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class TrackerUtils {

    private TrackerUtils() {
    }

    /**
     * One spelling for each endpoint: no leading slash, one trailing slash ("/event/stat" gives
     * "event/stat/").
     */
    @NonNull
    static String fixEndpoint(@NonNull String endpoint) {
        String result = endpoint.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        if (!result.endsWith("/")) {
            result += "/";
        }
        return result;
    }

    /**
     * Bytes of the event's JSON text in UTF-8.
     */
    static int getEventSize(@NonNull JSONObject event) {
        return event.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Splits events, in order, into batches whose JSON array body holds at most maxBytes between
     * its brackets: the events' sizes plus one comma between each two.
     */
    @NonNull
    static List<List<JSONObject>> separateEventsByBytes(@NonNull List<JSONObject> events, int maxBytes) {
        List<List<JSONObject>> result = new ArrayList<>();
        List<JSONObject> batch = new ArrayList<>();
        int batchBytes = 0;
        for (JSONObject event : events) {
            int size = getEventSize(event);
            int added = batch.isEmpty() ? size : size + 1;
            if (!batch.isEmpty() && batchBytes + added > maxBytes) {
                result.add(batch);
                batch = new ArrayList<>();
                added = size;
                batchBytes = 0;
            }
            batch.add(event);
            batchBytes += added;
        }
        if (!batch.isEmpty()) {
            result.add(batch);
        }
        return result;
    }
}
