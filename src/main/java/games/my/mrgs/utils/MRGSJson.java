/*
 * Converts between JSON text and MRGSMap/MRGSList trees. Parsing walks a JSONObject recursively:
 * nested objects become MRGSMap, arrays become MRGSList, JSON null becomes Java null, and other
 * values pass through unchanged. Serializing walks any Map the same way, turning nested Maps into
 * objects, Collections into arrays and null into JSON null.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to MRGSMap/MRGSList and back.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    /**
     * Null when the text is empty or not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        // Null or empty text returns null without parsing or logging. Only a parse failure is
        // logged, and only at debug level.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.d("MRGSJson couldn't parse: " + e.getMessage());
            return null;
        }
    }

    public static String stringWithMap(Map<?, ?> map) {
        return toJson(map).toString();
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    static JSONObject toJson(Map<?, ?> map) {
        JSONObject object = new JSONObject();
        // Keys are turned into text with String.valueOf, so a null key becomes "null" and the keys
        // 1 and "1" collide; whichever comes later in the map's iteration wins. A value JSONObject
        // rejects, such as a NaN double, is logged and only that entry is skipped.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                MRGSLog.error("MRGSJson couldn't put " + entry.getKey(), e);
            }
        }
        return object;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // null becomes JSONObject.NULL because putting a plain null would remove the key instead
        // of writing it.
        return value == null ? JSONObject.NULL : value;
    }
}
