/*
 * Forwards Google purchases that the core event bus reports as validated to Firebase analytics
 * purchase tracking. initialize launches one coroutine in a lazily built scope; it collects
 * CoreDispatcher.onPurchaseValidated, drops every non-Google payment source and passes each
 * remaining purchase to onNewValidatedPurchaseReceived. Each call to initialize launches its own
 * collector.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class FirebaseAnalyticsKt(private val analytics: FirebaseAnalyticsImpl) {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope. The scope is
     * created on first access, which is the first initialize call.
     */
    private val scope: CoroutineScope by lazy {
        val job = SupervisorJob()
        val dispatcher = Dispatchers.Default
        CoroutineScope(job + dispatcher + CoroutineName("MRGSFirebaseAnalytics"))
    }

    fun initialize() {
        scope.launch(Dispatchers.Default) {
            CoreDispatcher.onPurchaseValidated
                .filter { it.paymentSource == PaymentSource.GOOGLE }
                .collect(::onNewValidatedPurchaseReceived)
        }
    }

    private fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSFirebaseAnalytics#onNewValidatedPurchaseReceived: $purchase")
        // Only products flagged as first client validation are tracked, so a repeated validation
        // is not reported twice. A test purchase sends amountUsd 0.0, so paymentAmount 4.99
        // becomes 0.0, but its price is still passed.
        purchase.products
            .filter { it.isFirstClientValidation }
            .forEach { item ->
                analytics.trackPurchase(
                    sku = item.productId,
                    price = item.price,
                    currency = item.currency,
                    amountUsd = if (item.isTestPurchase) 0.0 else item.paymentAmount,
                    quantity = item.quantity,
                    isFirstPurchase = item.isFirstPaymentUser,
                    isTestPurchase = item.isTestPurchase,
                )
            }
    }

}
