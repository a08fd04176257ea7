/*
 * Builds a JSON validation request from a Google Play purchase event, posts it to the host's
 * Google purchase validation URL for the project, and maps the HTTP reply to an
 * Api.ValidationResult. Optional fields are left out when null or empty rather than sent blank. A
 * success needs a non-empty body holding a "response" object. Any exception thrown while building,
 * sending or parsing is logged and returned as a failure with code -1 instead of propagating.
 */
package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.post
import games.my.mrgs.internal.payautotracker.Api
import games.my.mrgs.internal.payautotracker.InAppPurchaseEvent
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.utils.makeHttpRequest
import games.my.mrgs.internal.utils.requireNotEmpty

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GoogleApi.validatePurchase(purchaseEvent: InAppPurchaseEvent): Api.ValidationResult {
    try {
        val googlePurchase = purchaseEvent.receipt
        val body = JSONObject().apply {
            put("productIds", JSONArray(googlePurchase.productIds))
            put("productDetails", JSONArray().apply {
                purchaseEvent.products.forEach { put(it.toJson()) }
            })
            put("purchaseToken", googlePurchase.purchaseToken)
            put("isSubscription", googlePurchase.productType == ProductType.SUBS)
            // createTime is purchaseTime divided by 1000; with an integer purchaseTime the
            // remainder is dropped, so 5999 yields 5.
            put("createTime", googlePurchase.purchaseTime / 1000)

            // The raw receipt JSON is added whenever present, even if empty, while the signature
            // and the appsflyerId are also skipped when empty.
            googlePurchase.originalJson()?.let {
                put("transactionReceipt", it)
            }
            googlePurchase.signature()?.takeIf { it.isNotEmpty() }?.let {
                put("purchaseSignature", it)
            }

            purchaseEvent.appsflyerId
                ?.takeIf { it.isNotEmpty() }
                ?.let { put("appsflyerId", it) }

            // The device object always carries the platform, and the other device fields are added
            // only when non-empty.
            put("device", JSONObject().apply {
                put("platform", "Android")
                purchaseEvent.deviceId?.takeIf { it.isNotEmpty() }?.let { put("deviceId", it) }
                purchaseEvent.localeCountryCode?.takeIf { it.isNotEmpty() }?.let { put("country", it) }
                purchaseEvent.idfa?.takeIf { it.isNotEmpty() }?.let { put("idfa", it) }
                purchaseEvent.idfv?.takeIf { it.isNotEmpty() }?.let { put("idfv", it) }
            }.takeIf { it.length() > 0 })

            // Unlike user, the app object is sent even when all three of its fields are missing.
            put("app", JSONObject().apply {
                purchaseEvent.appVersionName?.takeIf { it.isNotEmpty() }?.let { put("version", it) }
                purchaseEvent.appVersionBuild?.takeIf { it.isNotEmpty() }?.let { put("build", it) }
                purchaseEvent.installerSource?.takeIf { it.isNotEmpty() }?.let { put("installerSource", it) }
            })

            purchaseEvent.userId
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    put("user", JSONObject().apply { put("userId", it) })
                }
        }

        val request = HttpRequest {
            url(host.validateGooglePurchase(projectId))
            post(MediaType.APPLICATION_JSON, body)
        }

        return makeHttpRequest(request)
            .let { response ->
                if (response.isSuccessful()) {
                    // A success reply with a null or empty body, or with no "response" object,
                    // throws here and ends up as a -1 failure below.
                    val body =
                        JSONObject(response.body().requireNotEmpty { "body cannot be null or empty " })
                    Api.ValidationResult.success(
                        googlePurchase,
                        body.getJSONObject("response")
                    )
                } else {
                    // A non-success HTTP status is passed through as the error's code and message.
                    Api.ValidationResult.failure(
                        googlePurchase,
                        MRGSError(response.code(), response.message())
                    )
                }
            }

    } catch (t: Throwable) {
        MRGSLog.error("MRGSPurchaseTracker[GoogleApi]#validatePurchase failed, cause: ", t)
        // The throwable's message may be null, so the error can have no text.
        return Api.ValidationResult.failure(purchaseEvent.receipt, MRGSError(-1, t.message))
    }
}
