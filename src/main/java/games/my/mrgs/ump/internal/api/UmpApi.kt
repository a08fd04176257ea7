/*
 * Decides whether the UMP consent flow should run. It first reads the compliance JSON cached in
 * the "mrgsgdpr" shared preferences, and if that read or parse throws, it POSTs the app and
 * library versions to the host's checkUmp endpoint instead. Both paths read an integer "showUmp"
 * and compare it to 1.
 */
package games.my.mrgs.ump.internal.api

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2
import games.my.mrgs.internal.api.postJsonObject
import games.my.mrgs.internal.api.request
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class UmpApi(private val host: MRGSHost) {

    private val restClient: RestClient = RestClient.Builder()
        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
        .readTimeout(30000L, TimeUnit.MILLISECONDS)
        .addInterceptor(RetryRequestInterceptorV2())
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * Runs on Dispatchers.IO so the preference read and the blocking HTTP call stay off the
     * caller's thread; the result is the Boolean of whichever try block completes.
     */
    suspend fun shouldInitializeUmp(context: Context) = withContext(Dispatchers.IO) {
        try {
            // The !! turns a missing preference into an exception, which sends control to the
            // server fallback below.
            val complianceInfo = context
                .getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                .getString("latest_compliance", null)!!

            JSONObject(complianceInfo).getInt("showUmp") == 1
        } catch (e: Exception) {
            Log.d("MRGService", "Api Couldn't read compliance info, cause: " + e.message)
            // no stored compliance info, ask the server
            try {
                // The gdprHash query parameter is appended only when a cached hash is present;
                // otherwise the URL ends at checkUmp.php.
                val url = host.getMRGSHost() + "pub/checkUmp.php" + MRGSIDCache.getGDPRHash()
                    .takeIf { it.isPresent }
                    ?.let { "?gdprHash=${it.get()}" }
                    .orEmpty()

                val app = MRGSApplication.getInstance()
                restClient
                    .request {
                        url(url)
                        postJsonObject(MediaType.APPLICATION_JSON) {
                            put("appVersion", app.applicationVersion)
                            put("appBuild", app.applicationBuild)
                            put("libVersion", "6.38.3:11442")
                        }
                        // These per-request limits are shorter than the client's 30-second
                        // defaults, and retries are turned off for this call.
                        timeout {
                            connectTimeout = TimeUnit.SECONDS.toMillis(15)
                            readTimeout = TimeUnit.SECONDS.toMillis(15)
                            requestTimeout = TimeUnit.SECONDS.toMillis(20)
                        }
                        retry { noRetry() }
                    }.body()!!
                    .let(::JSONObject)
                    .getJSONObject("response")
                    .getInt("showUmp") == 1
            } catch (ex: Exception) {
                Log.d("MRGService", "Api Couldn't check UMP, cause: " + ex.message)
                // Any failure here, including a null body or a missing "response" object, falls
                // back to showing UMP.
                true
            }
        }
    }
}
