/*
 * Sends HTTP requests through HttpURLConnection after passing them down a chain of interceptors.
 * The Builder collects default timeouts and interceptors, and build copies the list, so later
 * Builder changes don't reach the client. Call.execute starts a RealChain at index 0. Each proceed
 * hands the request to the interceptor at that index, along with a chain one step further on. Once
 * every interceptor has passed the request on, send opens the connection, writes any body and
 * reads the reply as text.
 */
package games.my.mrgs.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP client over HttpURLConnection, with interceptors.
 */
public final class RestClient {
    private final long connectTimeoutMillis;
    private final long readTimeoutMillis;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        connectTimeoutMillis = builder.connectTimeoutMillis;
        readTimeoutMillis = builder.readTimeoutMillis;
        interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public Call newCall(HttpRequest request) {
        return new Call(request);
    }

    public final class Call {
        private final HttpRequest request;

        private Call(HttpRequest request) {
            this.request = request;
        }

        /**
         * Blocks until the reply; IOException when none came.
         */
        public HttpResponse execute() throws IOException {
            return new RealChain(0, request).proceed(request);
        }
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            // An interceptor may call proceed more than once, as the retry interceptor does. Each
            // call builds a fresh RealChain for the next index, so every repeat runs through all
            // the interceptors after this one again.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        HttpRequest.Timeout timeout = request.timeout();
        // Connect and read timeouts are resolved separately, but both are capped by the same
        // overall request timeout.
        long connect = pick(timeout.connectTimeout, connectTimeoutMillis, timeout.requestTimeout);
        long read = pick(timeout.readTimeout, readTimeoutMillis, timeout.requestTimeout);

        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout((int) connect);
            connection.setReadTimeout((int) read);
            connection.setRequestMethod(request.method());
            connection.setUseCaches(false);
            HttpRequest.Body body = request.body();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.mediaType().value);
                // Fixed-length streaming sends a Content-Length header instead of buffering the
                // whole body inside the connection first.
                connection.setFixedLengthStreamingMode(body.content.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content);
                }
            }
            int code = connection.getResponseCode();
            // For codes 400 and up the body is read from getErrorStream, which can be null when
            // the server sent nothing. The text is then null and no exception is thrown.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? null : read(in);
            return new HttpResponse(request, code, connection.getResponseMessage(), text);
        } finally {
            // The reply is read completely before disconnecting, so the returned HttpResponse
            // holds no open stream.
            connection.disconnect();
        }
    }

    /**
     * A positive per-request value beats the client default, and a positive overall value caps the
     * result. Example: requestValue 0, clientValue 30000 and overall 10000 give 10000. With
     * requestValue 5000 and overall 0, the result is 5000.
     */
    private static long pick(long requestValue, long clientValue, long overall) {
        long value = requestValue > 0 ? requestValue : clientValue;
        return overall > 0 ? Math.min(value, overall) : value;
    }

    /**
     * Closes the stream it is given and decodes all bytes as UTF-8, whatever charset the reply
     * declared.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class Builder {
        /**
         * The defaults are 30 seconds for each timeout, stored in milliseconds, because the
         * setters convert through TimeUnit.toMillis.
         */
        private long connectTimeoutMillis = 30000L;
        private long readTimeoutMillis = 30000L;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long value, TimeUnit unit) {
            connectTimeoutMillis = unit.toMillis(value);
            return this;
        }

        public Builder readTimeout(long value, TimeUnit unit) {
            readTimeoutMillis = unit.toMillis(value);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
