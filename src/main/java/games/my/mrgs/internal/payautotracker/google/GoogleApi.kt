package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.payautotracker.Api
import games.my.mrgs.internal.payautotracker.InAppPurchaseEvent
import games.my.mrgs.internal.payautotracker.google.validatePurchase as postValidatePurchase

/**
 * Validates Google purchases at the MRGS host; the request itself is in GoogleApiValidatePurchase.kt.
 */
internal class GoogleApi(val projectId: String, val host: MRGSHost) : Api {
    override suspend fun validatePurchase(purchaseEvent: InAppPurchaseEvent): Api.ValidationResult =
        postValidatePurchase(purchaseEvent)
}
