/*
 * Sends requests with one lazily built RestClient that has 30-second timeouts and host-swap, retry
 * and logging interceptors. makeHttpRequest runs the blocking execute on the IO dispatcher, so a
 * caller on the main thread does not block.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Kotlin's default lazy is synchronized, so the client is built once, on the first request.
 */
private val defaultClient: RestClient by lazy {
    RestClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HostSwapInterceptor())
        .addInterceptor(RetryRequestInterceptorV2())
        .addInterceptor(HttpLoggingInterceptor())
        .build()
}

/**
 * Sends the request on the IO dispatcher with the SDK's default client.
 */
suspend fun makeHttpRequest(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
    defaultClient.newCall(request).execute()
}
