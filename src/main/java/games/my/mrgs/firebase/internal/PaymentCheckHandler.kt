/*
 * Handles transfer-manager upload results and tracks Firebase purchases for payment checks seen
 * for the first time. uploadFinished parses loadData as JSON, requires a top-level status of 200
 * and a "response" object, and wraps that object in PaymentCheck. It tracks only when
 * isFirstClientValidation is true. Parse and tracking errors are logged, not thrown.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

@Deprecated(message = "Remove it after migration MRGSBilling google implementation to event bus")
internal class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFinished(loadData: String?, originalParams: MRGSMap?) {
        // Null or unparsable loadData leaves connection null, so the 200 comparison below is false
        // and nothing is tracked.
        val connection = loadData?.let { itemValue ->
            try {
                JSONObject(itemValue)
            } catch (e: Exception) {
                MRGSLog.d("MRGSFirebase - payment handler error: $e")
                null
            }
        }

        // optInt yields 0 for a missing status, so an absent status never matches 200.
        if (connection?.optInt("status") == 200) {
            connection.optJSONObject("response")?.let { response ->
                try {
                    val paymentCheck = PaymentCheck(response)
                    if (!paymentCheck.isFirstClientValidation()) {
                        MRGSLog.d("MRGSFirebase trackPurchase was sent before: $paymentCheck")
                    } else {
                        MRGSLog.d("MRGSFirebase trackPurchase: $paymentCheck")
                        trackPurchase(paymentCheck)
                    }
                } catch (e: Exception) {
                    MRGSLog.error("MRGSFirebase trackPurchase failed, cause: ${e.message}", e)
                }
            }
        }
    }

    override fun uploadFailed(item: MRGSMap?, error: String?, originalParams: MRGSMap?) { /* do nothing */ }

    /**
     * Tracking happens only when the singleton is a FirebaseAnalyticsImpl; any other
     * implementation is skipped silently. The test and first-purchase flags come from the whole
     * payment check, so every product shares them, and a test purchase sends amountUsd 0.0.
     */
    private fun trackPurchase(paymentCheck: PaymentCheck) {
        val service: MRGSFirebaseAnalytics = MRGSFirebaseAnalytics.getInstance()
        if (service is FirebaseAnalyticsImpl) {
            paymentCheck.getProducts().forEach { item ->
                service.trackPurchase(
                    sku = item.productId,
                    price = item.price,
                    currency = item.currency,
                    amountUsd = if (paymentCheck.isTestPurchase) 0.0 else item.paymentAmount,
                    quantity = item.quantity,
                    isFirstPurchase = paymentCheck.isFirstPaymentUser,
                    isTestPurchase = paymentCheck.isTestPurchase
                )
            }
        }
    }

}
