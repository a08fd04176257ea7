/*
 * Builds Play Billing ProductDetails from JSON strings and checks how GoogleProduct reads them
 * back. A one-time product keeps its price under oneTimePurchaseOfferDetails as a one-entry array.
 * A subscription keeps its offers with the pricing phases nested under
 * pricingPhases.pricingPhaseList, in the order given. Reading the type of a product whose type
 * string GoogleProduct does not know throws. The helpers at the top are also used by
 * InAppPurchaseTrackerTest.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.ProductType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Product details as Play Billing returns them; the library builds them from its JSON. */
fun productDetails(json: String): ProductDetails =
    ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(json)

/**
 * Builds the JSON of a one-time product. The formatted price divides the micros by a million:
 * 1_990_000 and "EUR" give "1.99 EUR".
 */
fun inappDetails(productId: String, micros: Long, currency: String) = productDetails(
    """{"productId":"$productId","type":"inapp","title":"$productId (Game)","name":"$productId",
    "description":"d","oneTimePurchaseOfferDetails":{"priceAmountMicros":$micros,"priceCurrencyCode":"$currency",
    "formattedPrice":"${micros / 1_000_000.0} $currency","offerIdToken":"t"}}"""
)

@RunWith(RobolectricTestRunner::class)
class GoogleProductTest {

    @Test
    fun oneTimeProductKeepsItsPriceAndHasNoSubscriptionOffers() {
        val product = GoogleProduct(inappDetails("gems_100", 1_990_000, "EUR"))
        val json = product.toJson()

        // The "inapp" type string maps to ProductType.INAPP, and toJson writes it back out as
        // "inapp".
        assertEquals(ProductType.INAPP, product.productType)
        assertEquals("gems_100", json.getString("productId"))
        assertEquals("inapp", json.getString("productType"))
        val offer = json.getJSONArray("oneTimePurchaseOfferDetails").getJSONObject(0)
        // The micros pass through unchanged as a long.
        assertEquals(1_990_000L, offer.getLong("priceAmountMicros"))
        assertEquals("EUR", offer.getString("priceCurrencyCode"))
        // A one-time product gets no subscriptionOfferDetails key at all, not an empty one.
        assertFalse(json.has("subscriptionOfferDetails"))
    }

    @Test
    fun subscriptionKeepsItsPricingPhasesInOrder() {
        // Two phases: a free trial week billed once (recurrenceMode 2), then a monthly price that
        // repeats with no cycle count (recurrenceMode 1).
        val product = GoogleProduct(productDetails(
            """{"productId":"vip","type":"subs","title":"VIP","name":"VIP","description":"d",
            "subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"t","offerTags":["intro"],
            "pricingPhases":[
              {"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"Free","billingPeriod":"P1W","billingCycleCount":1,"recurrenceMode":2},
              {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99","billingPeriod":"P1M","billingCycleCount":0,"recurrenceMode":1}]}]}"""
        ))
        val json = product.toJson()

        assertEquals(ProductType.SUBS, product.productType)
        assertFalse(json.has("oneTimePurchaseOfferDetails"))
        val offer = json.getJSONArray("subscriptionOfferDetails").getJSONObject(0)
        assertEquals("monthly", offer.getString("basePlanId"))
        assertEquals("intro", offer.getJSONArray("offerTags").getString(0))
        val phases = offer.getJSONObject("pricingPhases").getJSONArray("pricingPhaseList")
        // The phases come out in the same order they went in: the trial week first, then the
        // month.
        assertEquals(listOf("P1W", "P1M"), (0 until phases.length()).map { phases.getJSONObject(it).getString("billingPeriod") })
        assertEquals(4_990_000L, phases.getJSONObject(1).getLong("priceAmountMicros"))
    }

    @Test(expected = IllegalStateException::class)
    fun unknownProductTypeFailsWhenRead() {
        // The test expects an IllegalStateException from this expression for the play_pass_subs
        // type.
        GoogleProduct(productDetails("""{"productId":"x","type":"play_pass_subs","title":"x","name":"x","description":"d"}""")).productType
    }
}
