/*
 * Static helpers the SDK shares: user defaults in preferences, unix time, random ids, hex digests,
 * a repeating-key byte transform and the form encoding of nested maps. Every user-default read and
 * write goes through userDefaults(). That call needs MRGService to hold an application context
 * first, and throws IllegalStateException before then. formatForHTTP and append call each other to
 * flatten nested maps and collections into one query string.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Helpers of the SDK: the user defaults kept in preferences, time, ids, hashes and the request form
 * encoding.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final String AGE_GATE_LEGAL_STATUS = "MRGSAgeGateLegalStatus";

    private MRGS() {
    }

    private static SharedPreferences userDefaults() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MRGService has no application context yet");
        }
        return context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getUserDefaults(String key, T defaultValue) {
        // Reading through getAll() returns any stored type. The cast is unchecked, so a wrong T
        // fails only where the caller uses the result, for example a stored Integer read as a
        // String.
        Object value = userDefaults().getAll().get(key);
        // Preferences hold no null values, so a null here means the key is absent, and
        // defaultValue is returned.
        return value != null ? (T) value : defaultValue;
    }

    public static void setUserDefaults(String key, Object value) {
        SharedPreferences.Editor editor = userDefaults().edit();
        // A null value removes the key, so a later getUserDefaults returns the caller's default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply() writes to disk asynchronously, but the in-memory preferences see the change at
        // once.
        editor.apply();
    }

    /**
     * Kept for the application run request, which reports it.
     */
    public static void setAgeGateLegalStatus(String status) {
        setUserDefaults(AGE_GATE_LEGAL_STATUS, status);
    }

    public static String getAgeGateLegalStatus() {
        // With a null default, the result is null when no status has been stored.
        return getUserDefaults(AGE_GATE_LEGAL_STATUS, null);
    }

    /**
     * Seconds since the epoch.
     */
    public static long timeUnix() {
        // Integer division truncates, so 5999 ms gives 5 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String value) {
        return hex(digest("MD5", value));
    }

    public static String sha256Hex(String value) {
        return hex(digest("SHA-256", value));
    }

    private static byte[] digest(String algorithm, String value) {
        try {
            // The text is hashed as its UTF-8 bytes, so the same string hashes alike whatever the
            // platform's default charset is.
            return MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5 and SHA-256, so neither algorithm named here is
            // expected to reach this branch.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0..255, so %02x yields exactly two digits: byte
            // -1 gives ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Symmetric: each byte is combined with the key, repeated over the data; decode reverses it.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            throw new IllegalArgumentException("data and key cannot be null or empty");
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The index modulo the key length repeats the key over the data. With a 3-byte key,
            // data byte 4 uses key[1].
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static byte[] decode(byte[] data, byte[] key) {
        // XOR with the same key twice restores the input, so decoding is the same operation as
        // encoding.
        return encode(data, key);
    }

    /**
     * Form encoding of a map, keys in sorted order; nested maps and lists become prefix[key]=value.
     * The prefix is null at the top level.
     */
    public static String formatForHTTP(Map<?, ?> data, String prefix) {
        StringBuilder builder = new StringBuilder();
        // A TreeMap over the keys' string forms gives sorted, repeatable output. If two keys share
        // a string form, only one of them survives.
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // With prefix user and key id, the name becomes user[id] before encoding.
            String key = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            append(builder, key, entry.getValue());
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String key, Object value) {
        String part;
        if (value instanceof Map) {
            // A nested map recurses with the bracketed key as its prefix, so its entries are named
            // key[inner].
            part = formatForHTTP((Map<?, ?>) value, key);
        } else if (value instanceof Collection) {
            StringBuilder items = new StringBuilder();
            int index = 0;
            for (Object item : (Collection<?>) value) {
                // Collection items are named by their position. A key tags holding a and b gives
                // the names tags[0] and tags[1].
                append(items, key + "[" + index++ + "]", item);
            }
            part = items.toString();
        } else {
            // The key and value are percent-encoded separately, so the brackets in a name are
            // encoded too. A null value becomes empty, giving x= for a key x.
            part = Uri.encode(key) + "=" + Uri.encode(value == null ? "" : String.valueOf(value));
        }
        // An empty map or collection yields no part, so no stray & is added.
        if (part.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(part);
    }
}
