// A stand-in for the ad-mediation SDK's start and user entities, which are not served here.
package com.drabenex.xmediator.core.api.entities

import java.util.Date

class InitSettings(
    val test: Boolean,
    val verbose: Boolean,
    val userProperties: UserProperties?,
    val consentInformation: ConsentInformation?,
)

sealed class InitResult {
    object Success : InitResult()
    class Failure(val reason: String) : InitResult()
}

class MediationResult(val mediation: String, val success: Boolean)

data class UserProperties(
    val userId: String? = null,
    val installDate: Date? = null,
    val purchaseSummary: InAppPurchaseSummary? = null,
    val customProperties: CustomProperties = CustomProperties(emptyMap()),
)

data class InAppPurchaseSummary(val qtyPurchases: Int, val totalAmount: Double, val currency: String)

data class ConsentInformation(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
    val isChildDirected: Boolean? = null,
)

class PurchaseEvent(val productId: String, val price: Double, val currency: String)

class AppEvent(val name: String, val customProperties: CustomProperties)

enum class AdType { BANNER, INTERSTITIAL, REWARDED, APP_OPEN }

class AdOpportunityEvent(val adType: AdType, val placementId: String?, val adSpace: String?)
