/*
 * Adapts a Play Billing ProductDetails to the Product interface by mapping its type and
 * serialising it into a nested JSONObject. The public toJson walks the product's one-time and
 * subscription offers, and each nested billing type has its own private toJson extension that its
 * parent calls, so the output follows the ProductDetails tree. Required fields use put, while
 * nullable ones use putOpt, which leaves the key out when the value is null. The generic
 * toJsonArray helper turns each list into a JSONArray through a per-element mapper.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.Product
import games.my.mrgs.internal.payautotracker.ProductType
import org.json.JSONArray
import org.json.JSONObject

internal class GoogleProduct(private val product: ProductDetails) : Product {
    /**
     * Recomputed on each read. Only the billing client's inapp and subs strings map; any other
     * type string makes the getter throw IllegalStateException instead of returning a default.
     */
    override val productType: ProductType
        get() = when (product.productType) {
            BillingClient.ProductType.INAPP -> ProductType.INAPP
            BillingClient.ProductType.SUBS -> ProductType.SUBS
            else -> throw IllegalStateException("Unknown product type: ${product.productType}")
        }

    override fun toJson(): JSONObject = JSONObject().apply {
        put("productId", product.productId)
        put("productType", product.productType)
        put("title", product.title)
        put("name", product.name)
        put("description", product.description)
        // A product without one-time or subscription offers gets no key at all, because the list
        // is null and putOpt skips null. An empty list still yields an empty array.
        putOpt("oneTimePurchaseOfferDetails", product.oneTimePurchaseOfferDetailsList?.toJsonArray { it.toJson() })
        putOpt("subscriptionOfferDetails", product.subscriptionOfferDetails?.toJsonArray { it.toJson() })
    }

    private fun ProductDetails.toJson(): JSONObject = JSONObject().apply {
        put("productId", productId)
        put("productType", productType)
        put("title", title)
        put("name", name)
        put("description", description)
        putOpt("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetailsList?.toJsonArray { it.toJson() })
        putOpt("subscriptionOfferDetails", subscriptionOfferDetails?.toJsonArray { it.toJson() })
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.toJson(): JSONObject = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        // The price is in micro-units, so 1990000 means 1.99 in the currency given by
        // priceCurrencyCode.
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)

        // These fields are nullable in ProductDetails, so each one is written only when present.
        putOpt("offerId", offerId)
        putOpt("purchaseOptionId", purchaseOptionId)
        putOpt("fullPriceMicros", fullPriceMicros)
        putOpt("offerTags", offerTags?.toJsonArray { it })
        putOpt("discountDisplayInfo", discountDisplayInfo?.toJson())
        putOpt("limitedQuantityInfo", limitedQuantityInfo?.toJson())
        putOpt("rentalDetails", rentalDetails?.toJson())
        putOpt("validTimeWindow", validTimeWindow?.toJson())
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.toJson(): JSONObject =
        JSONObject().apply {
            putOpt("discountAmount", discountAmount?.toJson())
            putOpt("percentageDiscount", percentageDiscount)
        }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount.toJson(): JSONObject =
        JSONObject().apply {
            put("discountAmountMicros", discountAmountMicros)
            put("discountAmountCurrencyCode", discountAmountCurrencyCode)
            put("formattedDiscountAmount", formattedDiscountAmount)
        }

    private fun ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo.toJson(): JSONObject =
        JSONObject().apply {
            put("maximumQuantity", maximumQuantity)
            put("remainingQuantity", remainingQuantity)
        }

    private fun ProductDetails.OneTimePurchaseOfferDetails.RentalDetails.toJson(): JSONObject =
        JSONObject().apply {
            put("rentalExpirationPeriod", rentalExpirationPeriod)
            put("rentalPeriod", rentalPeriod)
        }

    private fun ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow.toJson(): JSONObject =
        JSONObject().apply {
            putOpt("startTimeMillis", startTimeMillis)
            putOpt("endTimeMillis", endTimeMillis)
        }

    private fun ProductDetails.SubscriptionOfferDetails.toJson(): JSONObject = JSONObject().apply {
        put("basePlanId", basePlanId)
        // The phases are wrapped in an object under pricingPhaseList instead of being written as a
        // bare array, matching the PricingPhases holder type.
        put("pricingPhases", pricingPhases.toJson())
        putOpt("offerId", offerId)
        putOpt("offerTags", offerTags?.toJsonArray { it })
        putOpt("installmentPlanDetails", installmentPlanDetails?.toJson())
    }

    private fun ProductDetails.InstallmentPlanDetails.toJson(): JSONObject = JSONObject().apply {
        put("installmentPlanCommitmentPaymentsCount", installmentPlanCommitmentPaymentsCount)
        put(
            "subsequentInstallmentPlanCommitmentPaymentsCount",
            subsequentInstallmentPlanCommitmentPaymentsCount
        )
    }

    private fun ProductDetails.PricingPhases.toJson() = JSONObject().apply {
        put("pricingPhaseList", pricingPhaseList.toJsonArray { it.toJson() })
    }

    private fun ProductDetails.PricingPhase.toJson() = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)
        put("billingPeriod", billingPeriod)
        // billingCycleCount and recurrenceMode are written as the raw integers the billing library
        // reports, not mapped to names.
        put("billingCycleCount", billingCycleCount)
        put("recurrenceMode", recurrenceMode)
    }

    /**
     * Elements are appended in list order, so each array index matches the original list index.
     */
    private fun <T> List<T>.toJsonArray(mapper: (T) -> Any?): JSONArray = JSONArray().also { list ->
        forEach { product -> list.put(mapper(product)) }
    }
}
