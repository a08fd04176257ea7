/*
 * Describes one immutable call: URL, method, optional body, media type, persistence flag, and
 * timeout and retry settings. The Builder defaults to GET with new Timeout and Retry objects, and
 * build rejects a missing or empty URL. newBuilder copies every field back into a builder, so an
 * interceptor can change one of them, such as the URL, and build a new request.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

/**
 * A request of RestClient, made with its Builder (Java) or with HttpRequest { ... } (Kotlin).
 */
public final class HttpRequest {
    private final String url;
    private final String method;
    private final Body body;
    private final MediaType mediaType;
    private final boolean persistent;
    private final Timeout timeout;
    private final Retry retry;

    private HttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        body = builder.body;
        mediaType = builder.mediaType;
        persistent = builder.persistent;
        timeout = builder.timeout;
        retry = builder.retry;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Body body() {
        return body;
    }

    public MediaType mediaType() {
        // An explicit media type takes precedence over the body's; a request with neither returns
        // null.
        return mediaType != null ? mediaType : body != null ? body.mediaType : null;
    }

    /**
     * A persistent request is kept and sent again after a failure.
     */
    public boolean isPersistent() {
        return persistent;
    }

    public Timeout timeout() {
        return timeout;
    }

    public Retry retry() {
        return retry;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.method = method;
        // Body, Timeout and Retry are the same instances, not copies, so changing them through the
        // new builder also changes this request.
        builder.body = body;
        builder.mediaType = mediaType;
        builder.persistent = persistent;
        builder.timeout = timeout;
        builder.retry = retry;
        return builder;
    }

    @NonNull
    @Override
    public String toString() {
        return method + " " + url;
    }

    public static final class Body {
        public final MediaType mediaType;
        public final byte[] content;

        private Body(MediaType mediaType, byte[] content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        public static Body create(MediaType mediaType, String content) {
            // Encoded as UTF-8; a null content string throws here.
            return new Body(mediaType, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Limits in milliseconds; 0 keeps the client's.
     */
    public static final class Timeout {
        public long connectTimeout;
        public long readTimeout;
        public long requestTimeout;
    }

    /**
     * How often a failed request is tried again (RetryRequestInterceptorV2).
     */
    public static final class Retry {
        /**
         * Defaults are 3 retries spaced 500 ms apart; noRetry only sets the count to zero.
         */
        public int maxRetries = 3;
        public long delayMillis = 500L;

        public void noRetry() {
            maxRetries = 0;
        }
    }

    public static final class Builder {
        private String url;
        /**
         * GET by default; post switches the method to POST, and get clears any body.
         */
        private String method = "GET";
        private Body body;
        private MediaType mediaType;
        private boolean persistent;
        /**
         * Each builder gets its own objects, so Kotlin's timeout {} and retry {} blocks edit only
         * this request's settings.
         */
        private Timeout timeout = new Timeout();
        private Retry retry = new Retry();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder get() {
            method = "GET";
            body = null;
            return this;
        }

        public Builder post(Body body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Timeout getTimeout() {
            return timeout;
        }

        public Retry getRetry() {
            return retry;
        }

        public HttpRequest build() {
            // Only the URL is checked; a POST with a null body still builds.
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("url cannot be null or empty");
            }
            return new HttpRequest(this);
        }
    }
}
