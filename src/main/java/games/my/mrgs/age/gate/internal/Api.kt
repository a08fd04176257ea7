/*
 * Posts age-gate events to the service's GDPR metric endpoint through a lazily built REST client.
 * logEvents builds a map of app id, GDPR hash and per-event fields. It signs the map with an MD5
 * of its HTTP-form encoding joined to the project secret, then posts it as JSON. The call blocks
 * until the response arrives, then reports success to the callback on the calling thread.
 */
package games.my.mrgs.age.gate.internal

import android.util.Log
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class Api {
    /**
     * Built on first send with 30-second connect and read timeouts plus host-swap and logging
     * interceptors.
     */
    private val httpClient: RestClient by lazy {
        RestClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .addInterceptor(HostSwapInterceptor())
            .addInterceptor(HttpLoggingInterceptor())
            .build()
    }

    fun logEvents(projectId: String, projectSecret: String, gdprHash: String, events: List<Event>, callback: (Boolean) -> Unit) {
        try {
            val service = MRGService.getInstance()
            val url = service.host.mrgsHost + "pub/gdprMetric.php"

            val data = MRGSMap().apply {
                put("appId", projectId)
                put("gdprHash", gdprHash)
                put("events", events.map {
                    MRGSMap().apply {
                        put("eventId", it.eventId)
                        put("eventNumber", it.eventNumber)
                        // Error code and text are left out entirely when null rather than sent as
                        // null values.
                        it.errorCode?.let { errorCode -> put("errorCode", errorCode) }
                        it.errorText?.let { errorText -> put("errorText", errorText) }
                    }
                })
            }

            // The hash is taken before "hash" is added to the body, so it covers only appId,
            // gdprHash and events.
            val hash = MRGS.md5("${MRGS.formatForHTTP(data, null)}&$projectSecret")
            val body = JSONObject(data.toMap()).apply { put("hash", hash) }

            val request = HttpRequest {
                url(url)
                post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
            }

            // execute() is synchronous; any unsuccessful status yields false. If the callback
            // itself throws after a success, the catch calls it a second time with false.
            callback(httpClient.newCall(request).execute().isSuccessful)

        } catch (ex: Exception) {
            // Every failure reports false instead of throwing.
            Log.e("MRGSAgeGate", "Could not send event, cause: ", ex)
            callback(false)
        }
    }
}
