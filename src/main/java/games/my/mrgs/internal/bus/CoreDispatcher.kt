/*
 * Broadcasts consent changes, push tokens and purchases that are not INVALID to internal
 * subscribers through three shared flows. tryEmit never suspends, and with DROP_OLDEST a slow
 * collector loses its oldest buffered values instead of blocking the caller.
 */
package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object CoreDispatcher {
    internal val onConsentChanged = MutableSharedFlow<ConsentStatus>(
        replay = 1, extraBufferCapacity = 5, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    internal val onFirebaseNewToken = MutableSharedFlow<String>(
        replay = 1, extraBufferCapacity = 5, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Unlike the two flows above, this one has replay 0, so a subscriber that starts late never
     * sees earlier purchases.
     */
    internal val onPurchaseValidated = MutableSharedFlow<ValidatedPurchase>(
        replay = 0, extraBufferCapacity = 25, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun dispatchConsentStatus(status: ConsentStatus) {
        onConsentChanged.tryEmit(status)
    }

    fun dispatchFirebasePushToken(pushToken: String) {
        onFirebaseNewToken.tryEmit(pushToken)
    }

    fun dispatchValidatedPurchase(purchase: ValidatedPurchase) {
        if (purchase.status != ValidatedPurchase.PaymentStatus.INVALID) {
            onPurchaseValidated.tryEmit(purchase)
        }
    }

}
