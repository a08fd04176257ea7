/*
 * Rewrites a request's URL when a custom host is in use, swapping the default host prefix for the
 * custom one and keeping the rest. Example: the default base plus "metrics/" becomes the custom
 * host plus "metrics/".
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSHostImpl;

import java.io.IOException;

/**
 * Sends a request made for the default server to the host set with MRGService#setHost.
 */
public final class HostSwapInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        MRGSHost host = MRGService.getInstance().getHost();
        // URLs that do not start with the default base, and hosts that are not MRGSHostImpl, pass
        // through unchanged.
        if (host instanceof MRGSHostImpl && !host.isUsingDefaultHost()) {
            String defaultBase = ((MRGSHostImpl) host).getDefaultMRGSHost();
            if (request.url().startsWith(defaultBase)) {
                String url = host.getMRGSHost() + request.url().substring(defaultBase.length());
                request = request.newBuilder().url(url).build();
            }
        }
        return chain.proceed(request);
    }
}
