package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * Sees each request of a RestClient and its reply; chain.proceed sends it on.
 */
public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
