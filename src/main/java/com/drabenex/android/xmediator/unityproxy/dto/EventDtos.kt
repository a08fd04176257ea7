/*
 * Turns Unity's purchase, app event and ad opportunity DTOs into core entities.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.api.entities.AdType
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.PurchaseEvent

/**
 * Each field is passed through as it is; no currency or price check is made here.
 */
class PurchaseEventDto(val productId: String, val price: Double, val currency: String) {
    fun toPurchaseEvent() = PurchaseEvent(productId, price, currency)
}

class AppEventDto(val name: String, val customProperties: CustomPropertiesDto?) {
    /**
     * Missing custom properties become an empty CustomProperties, never null.
     */
    fun toAppEvent() = AppEvent(name, customProperties?.toCustomProperties() ?: CustomProperties(emptyMap()))
}

/**
 * adType is the ad type's name in any case ("banner", "Interstitial", "REWARDED", "app_open").
 */
class AdOpportunityEventDto(val adType: String, val placementId: String?, val adSpace: String?) {
    /** Null when adType names no known ad type. */
    fun toAdOpportunityEvent(): AdOpportunityEvent? =
        AdType.entries.firstOrNull { it.name.equals(adType, ignoreCase = true) }
            ?.let { AdOpportunityEvent(it, placementId, adSpace) }
}
