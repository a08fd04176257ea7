/*
 * Fetches compliance data for a project from the host's complianceInfo endpoint and parses the
 * JSON reply into a ComplianceInfo. The request runs on Dispatchers.IO inside a suspend function,
 * so the caller resumes with either the parsed result or a thrown IOException.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.request
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class Api(
    private val host: MRGSHost,
    private val httpClient: RestClient) {

    suspend fun complianceInfo(projectId: String, gdprHash: String? = null, isLongRequest: Boolean = false): ComplianceInfo {
        return withContext(Dispatchers.IO) {
            val url = host.complianceInfo(projectId).let {
                // A non-empty gdprHash is appended as an "&gdprHash=" parameter. A null or empty
                // hash leaves the host URL unchanged.
                if (!gdprHash.isNullOrEmpty()) "$it&gdprHash=$gdprHash" else it
            }
            val request = httpClient.request {
                url(url)
                get()
                timeout {
                    // Long requests use 30000 for all three timeouts. Otherwise the values are
                    // 8000 overall and 5000 for connect and read. Retries are disabled, so a
                    // single failure ends the call.
                    requestTimeout = if (isLongRequest) 30000 else 8000
                    connectTimeout = if (isLongRequest) 30000 else 5000
                    readTimeout = if (isLongRequest) 30000 else 5000
                }
                retry {
                    noRetry()
                }
            }
            if (request.isSuccessful) {
                val body = request.body()
                // Only the "response" object is kept. The top-level serverTimeUnix is copied into
                // it, as 0 when absent, so that ComplianceInfo can read it from the same object.
                val json = JSONObject(body!!).run {
                    val jsonResponse = getJSONObject("response")
                    jsonResponse.put("serverTimeUnix", optLong("serverTimeUnix"))
                    jsonResponse
                }

                ComplianceInfo(json)
            } else {
                val cause = "${request.code()} ${request.message()} ${request.body()}"
                throw IOException("Couldn't get success response: $cause")
            }
        }
    }
}
