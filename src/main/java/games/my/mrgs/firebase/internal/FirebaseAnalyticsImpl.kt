/*
 * Turns MRGS purchases, app starts and ad impressions into Firebase Analytics events. init binds
 * the FirebaseAnalytics instance once and starts the bus listener in FirebaseAnalyticsKt, which
 * calls back into the named-parameter trackPurchase. Until init runs, logEvent drops every event
 * with a debug log.
 */
package games.my.mrgs.firebase.internal

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import games.my.mrgs.MRGSLog
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import org.json.JSONObject

/**
 * Logs MRGS purchases, app starts and ad revenue to Firebase Analytics. Values in USD are logged
 * as "value" with currency USD; the store price keeps its own currency under "local_currency".
 */
internal class FirebaseAnalyticsImpl : MRGSFirebaseAnalytics() {

    /**
     * Volatile so that threads logging events see the instance that init sets without taking its
     * lock.
     */
    @Volatile
    private var analytics: FirebaseAnalytics? = null

    @Synchronized
    fun init(context: Context) {
        // Repeat calls return here, so this instance starts only one bus collector.
        if (analytics != null) return
        analytics = FirebaseAnalytics.getInstance(context)
        FirebaseAnalyticsKt(this).initialize()
    }

    fun onAppStart() {
        logEvent(FirebaseAnalytics.Event.APP_OPEN, Bundle())
    }

    /**
     * googleItem is the product details JSON the purchase was reported with; price is the amount
     * in USD that the server returned.
     */
    fun trackPurchase(googleItem: String, price: Double, quantity: Int, isFirstPurchase: Boolean, isTestPurchase: Boolean) {
        try {
            val details = JSONObject(googleItem)
            // A missing productId throws, and the error is logged. Missing price fields give 0.0
            // and an empty currency. Micros become units by dividing by one million, so 4990000
            // gives 4.99.
            trackPurchase(
                sku = details.getString("productId"),
                price = details.optLong("price_amount_micros") / 1_000_000.0,
                currency = details.optString("price_currency_code"),
                amountUsd = if (isTestPurchase) 0.0 else price,
                quantity = quantity,
                isFirstPurchase = isFirstPurchase,
                isTestPurchase = isTestPurchase,
            )
        } catch (e: Exception) {
            MRGSLog.error("MRGSFirebase trackPurchase failed, bad product details: $googleItem", e)
        }
    }

    /**
     * Both amounts are logged. price goes under local_currency in the store currency, and
     * amountUsd goes as value in USD.
     */
    fun trackPurchase(
        sku: String,
        price: Double,
        currency: String,
        amountUsd: Double,
        quantity: Int,
        isFirstPurchase: Boolean,
        isTestPurchase: Boolean,
    ) {
        logEvent(FirebaseAnalytics.Event.PURCHASE, Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, sku)
            putDouble(FirebaseAnalytics.Param.PRICE, price)
            putString("local_currency", currency)
            putDouble(FirebaseAnalytics.Param.VALUE, amountUsd)
            putString(FirebaseAnalytics.Param.CURRENCY, "USD")
            putLong(FirebaseAnalytics.Param.QUANTITY, quantity.toLong())
            // Flags are sent as longs, 1 or 0.
            putLong("first_purchase", if (isFirstPurchase) 1L else 0L)
            putLong("test_purchase", if (isTestPurchase) 1L else 0L)
        })
    }

    fun logAdRevenue(source: String, sourceUnitID: String, desiredAdUnitType: String?, value: Double, customEventPayload: Map<String, String>?) {
        logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, Bundle().apply {
            // Payload entries go in first, so the standard keys written after them win on a clash.
            customEventPayload?.forEach { (key, item) -> putString(key, item) }
            putString(FirebaseAnalytics.Param.AD_SOURCE, source)
            putString(FirebaseAnalytics.Param.AD_UNIT_NAME, sourceUnitID)
            desiredAdUnitType?.let { putString(FirebaseAnalytics.Param.AD_FORMAT, it) }
            putDouble(FirebaseAnalytics.Param.VALUE, value)
            putString(FirebaseAnalytics.Param.CURRENCY, "USD")
        })
    }

    private fun logEvent(name: String, params: Bundle) {
        val analytics = analytics
        if (analytics == null) {
            MRGSLog.d("MRGSFirebase $name skipped: Firebase Analytics is not initialized")
            return
        }
        analytics.logEvent(name, params)
    }
}
