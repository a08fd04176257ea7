/*
 * Logs each request before it is sent, then logs either the status, URL and elapsed milliseconds,
 * or the failure; the IOException is rethrown so callers still see it.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

public final class HttpLoggingInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        MRGSLog.vp("--> " + request);
        long start = System.currentTimeMillis();
        try {
            HttpResponse response = chain.proceed(request);
            // The time covers everything chain.proceed runs after this interceptor, including the
            // network call.
            MRGSLog.vp("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)");
            return response;
        } catch (IOException e) {
            MRGSLog.vp("<-- failed " + request.url() + ": " + e);
            throw e;
        }
    }
}
