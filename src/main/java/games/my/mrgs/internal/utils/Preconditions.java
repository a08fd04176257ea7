/*
 * Checks that throw on bad input and otherwise return their argument, so they can wrap an
 * expression inline.
 */
package games.my.mrgs.internal.utils;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String checkStringNotEmpty(String value, String message) {
        // Null and empty both throw IllegalArgumentException here, unlike checkNotNull, which
        // throws NullPointerException.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * For values a factory provides, which must not be null.
     */
    public static <T> T checkNotNullFromProvides(T value) {
        return checkNotNull(value, "Cannot return null from a non-@Nullable @Provides method");
    }
}
