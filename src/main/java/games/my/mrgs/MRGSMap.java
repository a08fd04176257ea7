package games.my.mrgs;

import java.util.HashMap;
import java.util.Map;

/**
 * The map that requests, replies and server data travel in; nested maps are MRGSMaps.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    /**
     * The value, or defaultValue when the key is absent or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Walks nested maps by key, e.g. getFromPath("POST", "statOnly"); null when a level is missing.
     */
    public Object getFromPath(Object... path) {
        Object current = this;
        for (Object key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }
}
