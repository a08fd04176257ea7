/*
 * Content-Type header values for request bodies, each a MIME type with a UTF-8 charset.
 */
package games.my.mrgs.internal.api;

public enum MediaType {
    APPLICATION_JSON("application/json; charset=utf-8"),
    FORM_URLENCODED("application/x-www-form-urlencoded; charset=utf-8");

    public final String value;

    MediaType(String value) {
        this.value = value;
    }
}
