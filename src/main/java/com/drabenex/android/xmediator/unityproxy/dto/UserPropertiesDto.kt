/*
 * Converts user properties and their purchase summary between Unity's DTOs and the core's entities
 * in both directions. The install date crosses as epoch milliseconds.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InAppPurchaseSummary
import com.drabenex.xmediator.core.api.entities.UserProperties
import java.util.Date

/**
 * The user's properties as Unity sees them; the install date is in milliseconds since the epoch.
 */
class UserPropertiesDto(
    val userId: String?,
    val installDateMillis: Long?,
    val purchaseSummary: InAppPurchaseSummaryDto?,
    val customProperties: CustomPropertiesDto?,
) {
    /**
     * The millis become a Date, so 0 becomes the start of the epoch. Missing custom properties
     * take the default from a new UserProperties().
     */
    fun toUserProperties() = UserProperties(
        userId = userId,
        installDate = installDateMillis?.let { Date(it) },
        purchaseSummary = purchaseSummary?.toInAppPurchaseSummary(),
        customProperties = customProperties?.toCustomProperties() ?: UserProperties().customProperties,
    )

    companion object {
        // A purchase summary is converted only when one is present; custom properties are always
        // converted.
        fun from(userProperties: UserProperties) = UserPropertiesDto(
            userId = userProperties.userId,
            installDateMillis = userProperties.installDate?.time,
            purchaseSummary = userProperties.purchaseSummary?.let { InAppPurchaseSummaryDto.from(it) },
            customProperties = CustomPropertiesDto.from(userProperties.customProperties),
        )
    }
}

/**
 * Holds the purchase count, total amount and currency, passed through unchanged in both
 * directions.
 */
class InAppPurchaseSummaryDto(val qtyPurchases: Int, val totalAmount: Double, val currency: String) {
    fun toInAppPurchaseSummary() = InAppPurchaseSummary(qtyPurchases, totalAmount, currency)

    companion object {
        fun from(summary: InAppPurchaseSummary) =
            InAppPurchaseSummaryDto(summary.qtyPurchases, summary.totalAmount, summary.currency)
    }
}
