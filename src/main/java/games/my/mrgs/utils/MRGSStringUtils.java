/*
 * Static string helpers for null-safe emptiness checks, joining, capitalizing, masking
 * credentials, replacing default service hosts in URLs, and checking whether a string is an
 * integer.
 */
package games.my.mrgs.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * MRGSStringUtils
 * Use for some common operations on strings
 */

public class MRGSStringUtils
{

    public static boolean isEmpty(CharSequence target) {
        return target == null || target.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence target) {
        return !isEmpty(target);
    }

    /**
     * A null collection gives "". The delimiter goes only between items, so ["a","b","c"] with ","
     * gives "a,b,c"; null items appear as "null".
     */
    public static String join(Collection<String> items, String delimiter) {
        if (items == null) return "";

        StringBuilder result = new StringBuilder();

        Iterator<String> iterator = items.iterator();

        while (iterator.hasNext()) {
            String item = iterator.next();

            result.append(item);

            if (iterator.hasNext()) {
                result.append(delimiter);
            }
        }

        return result.toString();
    }

    /**
     * Tokens are appended through their string form, and an empty array gives "".
     */
    public static String join(CharSequence separator, Object[] tokens) {
        int length = tokens.length;
        if (length == 0) {
            return "";
        }

        StringBuilder joinedString = new StringBuilder();
        joinedString.append(tokens[0]);

        for (int i = 1; i < length; i++) {
            joinedString.append(separator);
            joinedString.append(tokens[i]);
        }
        return joinedString.toString();
    }

    /**
     * Upper-cases the first character and lower-cases the rest in the default locale: "hELLO"
     * becomes "Hello". Null and "" are returned unchanged.
     */
    public static String capitalize(String source) {
        String result = source;
        if (isNotEmpty(result)) {
            char firstChar = result.charAt(0);
            String firstCapital = String.valueOf(firstChar).toUpperCase();

            CharSequence rest = result.subSequence(1, result.length());
            rest = String.valueOf(rest).toLowerCase();

            result = firstCapital + rest;
        }
        return result;
    }

    /**
     * Keeps the first and last four characters: "abcdefghij" becomes "abcd...ghij". Values of
     * eight characters or fewer are returned unchanged, since masking would hide nothing.
     */
    public static String cutCredentials(String field) {
        if (isEmpty(field) || field.length() <= 8) {
            return field;
        }

        return new StringBuilder(field.substring(0, 4))
                .append("...")
                .append(field.substring(field.length() - 4))
                .toString();
    }

    /**
     * Each match takes in the trailing slash, so it is replaced along with the host. customDomain
     * is used as a replaceAll replacement string, so "$" and "\" in it have special meaning.
     */
    public static String replaceDefaultUrls(String source, String customDomain) {
        if (source.isEmpty()) {
            return source;
        }

        if (customDomain.indexOf('.') == customDomain.lastIndexOf('.'))
        // at most one dot in the custom domain: replace both default hosts
        {
            source = source.replaceAll("(?:mrgs|mrgs-api)\\.my\\.games/", customDomain);
        } else {
            // otherwise replace only the default mrgs host
            source = source.replaceAll("mrgs\\.my\\.games/", customDomain);
        }

        return source;
    }

    /**
     * "12" gives true, while " 12", "2147483648" (out of int range) and null all give false,
     * because parseInt throws on each of them.
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

}
