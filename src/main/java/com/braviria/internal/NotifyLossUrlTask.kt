/*
 * Runs the loss-notification work on the IO dispatcher and hands it the data source's client, the
 * URL, the URL list, the payload and the request. It logs any exception from that work instead of
 * rethrowing it, so a failed notification does not reach the caller of run.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NotifyLossUrlTask(
    private val service: AdDataSource,
    request: AdRequest,
    private val url: String,
    private val urls: List<String>,
    private val payload: JSONObject,
) {
    private val adRequest = request

    suspend fun run() {
        try {
            withContext(AppDispatchers.io) {
                NotifyLossUrlWork(
                    client = service.client,
                    url = url,
                    payload = payload,
                    urls = urls,
                    adRequest = adRequest
                )
            }
        } catch (e: Exception) {
            LogCategory.ADS.e(e) { "NotifyLossUrl failed" }
        }
    }
}
