/*
 * Checks MRGSMetrics purchase and metric reporting against the server returned by
 * TrackingTestStart.start(), which starts the SDK only if it is not yet initialised. Tests read
 * back the requests the server got (path plus JSON or form body) to see what each store's purchase
 * event becomes, and they collect CoreDispatcher flows to see what is dispatched on the bus.
 * Sending is asynchronous, so checks come after waitUntil, awaitAction or await, which poll with
 * 30-second limits. post() builds a request with toRequest without sending it, so fields can be
 * inspected directly.
 */
package games.my.mrgs

import games.my.mrgs.TrackingTestStart.waitUntil
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.metrics.MetricsCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PurchaseReportTest {
    private val server = TrackingTestStart.start()
    /**
     * purchaseTime is in milliseconds; the validation body reports it in seconds, so 1700000000000
     * becomes 1_700_000_000.
     */
    private val purchaseData = """{"orderId":"GPA.7","productId":"gems","purchaseToken":"tok-7","purchaseTime":1700000000000}"""

    /**
     * Returns the "POST" map of the built request; nothing goes to the server.
     */
    private fun post(event: MRGSPurchaseEvent) = event.toRequest().toMap()["POST"] as MRGSMap

    @Test
    fun googlePurchaseIsValidatedAndItsValidationDispatchedOnTheBus() {
        // The collectors run on Dispatchers.Default and are cancelled at the end of the test so
        // they do not keep running.
        val scope = CoroutineScope(Dispatchers.Default)
        val validated = CopyOnWriteArrayList<ValidatedPurchase>()
        val consents = CopyOnWriteArrayList<ConsentStatus>()
        scope.launch { CoreDispatcher.onPurchaseValidated.collect { validated.add(it) } }
        scope.launch { CoreDispatcher.onConsentChanged.collect { consents.add(it) } }
        // Waits until the validation collector has subscribed before tracking; otherwise the
        // validated purchase could be emitted before anyone collects it.
        waitUntil { CoreDispatcher.onPurchaseValidated.subscriptionCount.value > 0 }

        // The price comes from the micros string: 1990000 / 1_000_000 = 1.99 EUR, which is
        // asserted below; "1,99 €" is only the display form.
        val gems = MRGSProductInfo("gems", MRGSProductInfo.ProductType.INAPP, "Gems", null, "1,99 €", "1990000", "EUR")
        MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google(purchaseData, "sig-7", listOf(gems)))
        CoreDispatcher.dispatchConsentStatus(ConsentStatus.FINISHED)

        waitUntil { validated.isNotEmpty() && consents.contains(ConsentStatus.FINISHED) }
        val purchase = validated.single()
        assertEquals("GPA.7" to "tok-7", purchase.orderId to purchase.purchaseToken)
        assertEquals("EUR", purchase.products.single().currency)
        assertEquals(1.99, purchase.products.single().price, 1e-9)
        val body = server.requests().single { it.path.startsWith("pub/validateGooglePurchase") }.json()
        // The validation request is sent with statOnly set to true.
        assertTrue(body.getBoolean("statOnly"))
        assertEquals(1_700_000_000L, body.getLong("createTime"))
        scope.cancel()
    }

    @Test
    fun otherPurchasesGoAsBankCheckReceiptOrAsCustomRevenue() {
        val sku = """{"productId":"gems","type":"inapp","title":"Gems","price":"${'$'}0.99","price_amount_micros":990000,"price_currency_code":"USD"}"""
        // This three-argument form (SKU JSON, purchase JSON, signature) is reported as a
        // BankCheckReceipt form rather than a validation request.
        MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google(sku, purchaseData, "sig-7"))
        MRGSMetrics.trackPurchase(MRGSPurchaseEvent.custom(MRGSRevenue(4.99, "EUR"), "web"))

        val receipt = server.awaitAction("BankCheckReceipt", 30_000)!!.form()
        // Form values are strings, so statOnly arrives as "true". transactionId is the orderId
        // from purchaseData.
        assertEquals(listOf("gems", "GPA.7", "USD", "google", "true"),
            listOf("productSku", "transactionId", "currency", "billing", "statOnly").map(receipt::get))
        // Both sides are re-serialised through JSONObject, so key order and spacing cannot make
        // the comparison fail.
        assertEquals(JSONObject(purchaseData).toString(), JSONObject(JSONObject(receipt["transactionReceipt"]).getString("data")).toString())
        val custom = server.await({ it.path == "purchase/custom/" }, 30_000)!!.json().getJSONObject("purchase")
        // The second argument of custom, "web", is sent as productId.
        assertEquals(listOf(4.99, "EUR", "web"), listOf(custom.getDouble("amount"), custom.getString("currency"), custom.getString("productId")))
    }

    @Test
    fun storesPriceTheirPurchasesTheirOwnWay() {
        // Huawei prices are in hundredths: 199 / 100 = 1.99, with priceMicros 199 × 10000 =
        // "1990000". kind 2 becomes "subs", and the third argument becomes carrierId.
        val huawei = post(MRGSPurchaseEvent.huawei("""{"productId":"p","kind":2,"orderId":"o1","price":199,"currency":"RUB"}""", "s", "mts"))
        assertEquals(1.99, huawei["price"] as Double, 1e-9)
        assertEquals(listOf("subs", "1990000", "mts"),
            listOf(huawei["productType"], (huawei["huawei"] as MRGSMap)["priceMicros"], huawei["carrierId"]))
        // Samsung gives a decimal price: 0.99 × 1_000_000 = "990000" micros. mPaymentId becomes
        // transactionId and mPurchaseId becomes transactionReceipt.
        val samsung = post(MRGSPurchaseEvent.samsung("""{"mItemId":"s1","mItemPrice":0.99,"mCurrencyCode":"USD"}""",
            """{"mPaymentId":"pay1","mPurchaseId":"pur1","mVerifyUrl":"https://verify"}"""))
        assertEquals(listOf("pay1", "pur1", "https://verify", "990000"), listOf(samsung["transactionId"],
            samsung["transactionReceipt"], samsung["verifyUrl"], (samsung["samsung"] as MRGSMap)["priceMicros"]))
        val amazon = post(MRGSPurchaseEvent.amazon("""{"sku":"a1","price":"${'$'}1.00"}""", """{"receiptId":"r1"}""", """{"userId":"amzn"}"""))
        // Amazon keeps the price string as given and maps receiptId and userId to transactionId
        // and transactionUser.
        assertEquals(listOf("$1.00", "r1", "amzn"), listOf(amazon["priceString"], amazon["transactionId"], amazon["transactionUser"]))
    }

    @Test
    fun badPurchaseInputFailsAsTheCodeSays() {
        assertThrows(IllegalArgumentException::class.java) { MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google("", purchaseData, "sig")) }
        assertThrows(NumberFormatException::class.java) {
            MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google("""{"productId":"g","price_amount_micros":"abc"}""", purchaseData, "sig"))
        }
        // A comma decimal separator in the Huawei price is not parsed as a number.
        assertThrows(NumberFormatException::class.java) { MRGSMetrics.trackPurchase(MRGSPurchaseEvent.huawei("""{"price":"1,99"}""", "s")) }
        assertThrows(IllegalArgumentException::class.java) { MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google("""{"productId":"g"}""", "sig")) }
        assertThrows(IllegalArgumentException::class.java) { MRGSMetrics.trackPurchase(MRGSPurchaseEvent.google("not json", "sig")) }
        // The two-argument google form with valid purchase data still cannot be built into a
        // request directly.
        assertThrows(IllegalStateException::class.java) { MRGSPurchaseEvent.google(purchaseData, "sig").toRequest() }
        // A custom purchase without a productId is rejected when its request is built.
        assertThrows(IllegalArgumentException::class.java) { MRGSPurchaseEvent.custom(MRGSRevenue(1.0, "USD")).toRequest() }
    }

    @Test
    fun metricsAreStoredEnrichedAndSentInBatchesOfFive() {
        // Collects only metrics with id -42 from every metrics/ request, so metrics from other
        // code are ignored.
        fun sent() = server.requests().filter { it.path == "metrics/" }
            .flatMap { r -> r.json().getJSONArray("metrics").let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .filter { it.getInt("metricId") == -42 }
        // Flushes whatever is pending, so earlier metrics cannot fill out the batch counted here.
        MetricsCenter.getInstance().flush()
        repeat(4) { MRGSMetrics.addMetric(-42, 1, 2, it) }
        // Four queued metrics are one short of a batch; after half a second none of them has been
        // sent.
        Thread.sleep(500)
        assertTrue(sent().isEmpty())

        MRGSMetrics.addMetric(-42, 1, 2, 4)
        waitUntil { sent().size == 5 }
        // The fifth metric releases all five together in a single metrics/ request.
        assertEquals(1, server.requests().count { it.path == "metrics/" && it.body.contains("-42") })
        // Each stored metric is enriched with a positive time and a deviceId. level is 2, the
        // third argument of addMetric.
        assertTrue(sent().all { it.getLong("time") > 0 && it.has("deviceId") && it.getInt("level") == 2 })
    }
}
