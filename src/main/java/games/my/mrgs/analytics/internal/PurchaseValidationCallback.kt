/*
 * Wraps an optional AppsFlyer validation callback. Each success or error result is logged first,
 * then, if a caller callback was given, forwarded to it through ThreadUtils.runOnUiThread. With a
 * null callback, as for automatically forwarded purchases, results are only logged.
 */
package games.my.mrgs.analytics.internal

import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.ThreadUtils

internal class PurchaseValidationCallback(
    private val callback: AppsFlyerInAppPurchaseValidationCallback?
) : AppsFlyerInAppPurchaseValidationCallback {

    override fun onInAppPurchaseValidationFinished(validationResult: Map<String, Any>) {
        MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationFinished: $validationResult")
        // The caller's callback is invoked inside the posted block, not on the thread AppsFlyer
        // reported from.
        callback?.run { ThreadUtils.runOnUiThread { onInAppPurchaseValidationFinished(validationResult) } }
    }

    override fun onInAppPurchaseValidationError(validationError: Map<String, Any>) {
        MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationError: $validationError")
        callback?.run { ThreadUtils.runOnUiThread { onInAppPurchaseValidationError(validationError) } }
    }
}
