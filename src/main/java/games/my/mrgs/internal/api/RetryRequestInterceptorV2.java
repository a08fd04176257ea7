/*
 * Repeats a request down the chain while it throws IOException or returns a status of 500 or more,
 * making up to retry.maxRetries extra tries. Between tries it waits delayMillis times the try
 * number. When the tries run out, it rethrows the last IOException or returns the last response.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Tries a request again, as its retry settings say, when no reply came or the server failed (5xx).
 */
public final class RetryRequestInterceptorV2 implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        HttpRequest.Retry retry = request.retry();
        int attempt = 0;
        while (true) {
            IOException failure = null;
            HttpResponse response = null;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                failure = e;
            }
            boolean failed = failure != null || response.code() >= 500;
            if (!failed || attempt >= retry.maxRetries) {
                if (failure != null) {
                    throw failure;
                }
                return response;
            }
            attempt++;
            MRGSLog.vp("Retry " + attempt + "/" + retry.maxRetries + " of " + request);
            try {
                // The delay grows linearly: with delayMillis 500 the waits are 500, 1000 and 1500
                // ms.
                Thread.sleep(retry.delayMillis * attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
    }
}
