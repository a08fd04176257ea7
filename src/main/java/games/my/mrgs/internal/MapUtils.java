package games.my.mrgs.internal;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Typed reads from maps parsed from server replies, where a flag may come as a number, a boolean
 * or a string.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * The value at key as an int: a number as it is, a boolean as 1 or 0, a numeric string parsed;
     * the default when it is missing or reads as none of these.
     */
    public static int get(@Nullable Map<?, ?> map, String key, int defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
