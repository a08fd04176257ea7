/*
 * Holds a reply's status code, message and body text together with the request that produced it;
 * the body may be null.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;

/**
 * A reply RestClient got.
 */
public final class HttpResponse {
    private final HttpRequest request;
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(HttpRequest request, int code, String message, @Nullable String body) {
        this.request = request;
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public HttpRequest request() {
        return request;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Nullable
    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        // Only 2xx codes count as success: 204 does, while 301 and 404 do not.
        return code >= 200 && code < 300;
    }
}
