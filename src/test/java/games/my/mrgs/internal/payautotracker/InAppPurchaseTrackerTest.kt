/*
 * Robolectric tests that drive InAppPurchaseTracker from its create factory through startTracking
 * and stopTracking. They check three things: what reaches the server at
 * pub/validateGooglePurchase.php, what lands on disk under purchase_autotracker/google, and what
 * CoreDispatcher.onPurchaseValidated emits. On disk, the unsent directory holds one file per
 * SHA-256 hex of a purchase token, and validated.dat holds one such hash per line. Each paid test
 * puts PaidBillingClient into the adapter by reflection before starting, so the tracker's own code
 * runs against fixed purchases and product details. Background work is awaited by polling, with
 * the main looper idled between checks.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.Purchase
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.MRGSHostImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.inappDetails
import games.my.mrgs.internal.payautotracker.google.productDetails
import games.my.mrgs.server.MRGSServerStandIn
import games.my.mrgs.utils.MRGSFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InAppPurchaseTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collectors started by collectValidated run here on background threads; tearDown cancels the
     * scope so they do not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var server: MRGSServerStandIn
    /**
     * A getter, so the path is worked out again on each use from the application's writable path.
     */
    private val dir get() = File(MRGSFileManager.getWritableAppPath(app), "purchase_autotracker/google")
    /**
     * The only product details any PaidBillingClient in this class knows. One is a one-time
     * product, gems_100, at 1_990_000 micros, which is 1.99 EUR. The other is the subscription
     * vip, with one monthly phase at 4.99 USD. A purchase of any other product id, such as
     * unknown_sku, finds no details.
     */
    private val products = listOf(
        inappDetails("gems_100", 1_990_000, "EUR"),
        productDetails(
            """{"productId":"vip","type":"subs","title":"VIP","name":"VIP","description":"d","subscriptionOfferDetails":[
            {"basePlanId":"m","offerIdToken":"t","offerTags":[],"pricingPhases":[{"priceAmountMicros":4990000,
            "priceCurrencyCode":"USD","formattedPrice":"$4.99","billingPeriod":"P1M","billingCycleCount":0,"recurrenceMode":1}]}]}"""
        ),
    )

    @Before
    fun setUp() {
        // Every test starts with a fresh server set as the MRGS host, so requests from one test
        // are never seen by the next.
        server = MRGSServerStandIn.start().useAsMRGSHost()
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so no collector is left waiting on a
        // flow once the test ends.
        scope.cancel()
        server.stop()
    }

    @Test
    fun onUnpaidBillingTheTrackerStartsAndSendsNothing() {
        // For HUAWEI the factory gives no tracker at all; for ANDROID it gives one, which the
        // force unwrap relies on.
        assertNull(InAppPurchaseTracker.create(app, PROJECT, MRGSHostImpl(), MRGSPlatform.HUAWEI))
        val tracker = InAppPurchaseTracker.create(app, PROJECT, MRGSHostImpl(), MRGSPlatform.ANDROID)!!

        tracker.startTracking()
        // Right after startTracking the adapter's client is not yet stopped; after stopTracking it
        // must be.
        assertFalse(tracker.billingClient.isStopped())
        // the real library finds no Play Store: billing unavailable, no purchases asked for
        waitUntil { ShadowLog.getLogs().any { "onBillingSetupFinished" in it.msg && "BILLING_UNAVAILABLE" in it.msg } }
        tracker.stopTracking()

        assertTrue(tracker.billingClient.isStopped())
        // With billing unavailable the tracker never sends a validation and leaves the unsent
        // directory absent or empty.
        assertTrue(validations().isEmpty())
        assertTrue(File(dir, "unsent").list().isNullOrEmpty())
    }

    @Test
    fun ownedPurchasesAreValidatedStoredAndDispatched() {
        // Subscribed before the tracker starts, so the two validated purchases cannot be emitted
        // before anyone listens.
        val dispatched = collectValidated()
        val tracker = tracker(PaidBillingClient(owned("inapp" to purchase("t1", "gems_100"), "subs" to purchase("t2", "vip")), products))

        tracker.startTracking()
        // the validated ids are written before the unsent store is cleared
        waitUntil { validatedIds().size == 2 && File(dir, "unsent").list().isNullOrEmpty() }

        // Keys each validation request by the purchase token read from its JSON body, so the
        // checks below can pick a purchase without caring about the order the requests arrived in.
        val bodies = validations().associateBy { it.json().getString("purchaseToken") }
        assertEquals(setOf("t1", "t2"), bodies.keys)
        val gems = bodies.getValue("t1").json()
        // The signature given to the Purchase constructor in purchase() is sent along as
        // purchaseSignature.
        assertEquals("sig-t1", gems.getString("purchaseSignature"))
        assertFalse(gems.getBoolean("isSubscription"))
        // The body carries the matched product details as an array whose first entry is gems_100.
        assertEquals("gems_100", gems.getJSONArray("productDetails").getJSONObject(0).getString("productId"))
        assertTrue(bodies.getValue("t2").json().getBoolean("isSubscription"))
        // validated.dat holds hashes of the tokens, not the tokens themselves.
        assertEquals(setOf(MRGS.sha256Hex("t1"), MRGS.sha256Hex("t2")), validatedIds())
        assertTrue(File(dir, "unsent").list().isNullOrEmpty())
        waitUntil { dispatched.size == 2 }
        // Each purchase is emitted once, so single finds exactly the one whose order id is GPA.t1.
        val first = dispatched.single { it.orderId == "GPA.t1" }
        assertEquals("t1", first.purchaseToken)
        assertEquals(2.15, first.products.single().paymentAmount, 0.001)
        // Each purchase here is validated by this client for the first time, so the product is
        // flagged as a first client validation.
        assertTrue(first.products.single().isFirstClientValidation)
    }

    @Test
    fun onlyNewPurchasesWithProductDetailsAreSentAndSubscriptionsNeedAnOrderId() {
        val dispatched = collectValidated()
        // Four owned purchases, each set up to end in a different case. t1 is complete. t3 names a
        // product with no details. t4 is a one-time purchase without an order id. t2 is a
        // subscription without an order id.
        val client = PaidBillingClient(
            owned(
                "inapp" to purchase("t1", "gems_100"),
                "inapp" to purchase("t3", "unknown_sku"),
                "inapp" to purchase("t4", "gems_100", orderId = null),
                "subs" to purchase("t2", "vip", orderId = null),
            ), products
        )
        val tracker = tracker(client)

        tracker.startTracking()
        // The settled state is two validated ids, t1 and t4, plus one unsent file, t3.
        waitUntil { validatedIds().size == 2 && File(dir, "unsent").list()?.size == 1 }
        // back to the foreground: owned purchases are checked again
        val queries = client.productQueries.get()
        // Building and setting up an Activity brings the app to the foreground, which makes the
        // tracker query owned purchases again. The product query count is read just before, so a
        // rise shows that the second pass reached product details.
        Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil { client.productQueries.get() > queries }

        // Although the purchases are checked twice, each token is sent only once: the already
        // validated t1 and t4 are not sent again, and t3 and t2 are never sent.
        assertEquals(listOf("t1", "t4"), validations().map { it.json().getString("purchaseToken") }.sorted())
        assertEquals(setOf(MRGS.sha256Hex("t1"), MRGS.sha256Hex("t4")), validatedIds())
        // no details for the product: kept unsent; a subscription without an order id: never stored
        assertEquals(listOf(MRGS.sha256Hex("t3")), File(dir, "unsent").list()!!.toList())
        waitUntil { dispatched.isNotEmpty() }
        // Of the two validated purchases only t1 is emitted; t4, which has no order id, is not
        // among them.
        assertEquals(listOf("GPA.t1"), dispatched.map { it.orderId })
    }

    @Test
    fun aFailedValidationStaysUnsentAndIsSentAgainOnTheNextStart() {
        val token = "token-of-a-purchase-made-offline"
        // Points the host at paths under offline/, so the validation request goes there and the
        // purchase is left unvalidated.
        System.setProperty(MRGSHostImpl.SETTING, server.baseUrl() + "offline/")
        val offline = tracker(PaidBillingClient(owned("inapp" to purchase(token, "gems_100")), products))
        offline.startTracking()
        // Waits up to 30 seconds for the first request under offline/ and fails the test through
        // the force unwrap if none comes.
        server.await({ it.path.startsWith("offline/") }, 30_000)!!
        offline.stopTracking()

        val unsent = File(dir, "unsent/" + MRGS.sha256Hex(token))
        // The failed purchase is kept in the unsent store under the SHA-256 hex of its token.
        assertTrue(unsent.isFile)
        assertFalse(String(unsent.readBytes()).contains(token))
        assertTrue(validatedIds().isEmpty())
        File(dir, "unsent/broken").writeBytes(byteArrayOf(1, 2, 3))

        // Restores the server as the normal host, so the retried validation reaches
        // pub/validateGooglePurchase.php.
        server.useAsMRGSHost()
        val dispatched = collectValidated()
        // the purchase is no longer owned: the next start sends it from the unsent store
        tracker(PaidBillingClient(owned(), products)).startTracking()
        waitUntil { validatedIds().isNotEmpty() }

        // Exactly one validation request is made, and it carries the stored token.
        assertEquals(token, validations().single().json().getString("purchaseToken"))
        assertEquals(setOf(MRGS.sha256Hex(token)), validatedIds())
        waitUntil { File(dir, "unsent").list().isNullOrEmpty() }
        waitUntil { dispatched.isNotEmpty() }
    }

    /**
     * Creates an ANDROID tracker and writes the given client into the private billingClient field
     * of GoogleBillingAdapter. This must happen before startTracking, or the adapter would connect
     * with the real library client instead.
     */
    private fun tracker(client: PaidBillingClient): InAppPurchaseTracker {
        val tracker = InAppPurchaseTracker.create(app, PROJECT, MRGSHostImpl(), MRGSPlatform.ANDROID)!!
        GoogleBillingAdapter::class.java.getDeclaredField("billingClient")
            .apply { isAccessible = true }.set(tracker.billingClient, client)
        return tracker
    }

    /**
     * Builds a Purchase from Play Billing JSON, with the signature sig-<token>. The order id
     * defaults to GPA.<token>. Passing null makes JSONObject.put drop the orderId key, which is
     * how the tests make purchases without an order id.
     */
    private fun purchase(token: String, productId: String, orderId: String? = "GPA.$token") = Purchase(
        JSONObject().put("orderId", orderId).put("packageName", app.packageName).put("productId", productId)
            .put("purchaseTime", 1_700_000_000_000).put("purchaseState", 1).put("purchaseToken", token)
            .put("quantity", 1).toString(),
        "sig-$token"
    )

    /**
     * Groups the pairs by product type ("inapp" or "subs") into the map PaidBillingClient answers
     * from; called with no pairs it gives an empty map, so every purchase query answers with
     * nothing.
     */
    private fun owned(vararg purchases: Pair<String, Purchase>) =
        purchases.groupBy({ it.first }, { it.second }).toMutableMap()

    /**
     * Validation requests are told apart from others only by their path.
     */
    private fun validations() = server.requests().filter { it.path == "pub/validateGooglePurchase.php" }

    /**
     * Reads validated.dat as a set of non-blank lines, giving an empty set when the file does not
     * exist yet.
     */
    private fun validatedIds(): Set<String> =
        File(dir, "validated.dat").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }?.toSet().orEmpty()

    /**
     * Returns a thread-safe list that a collector on the background scope fills while the test
     * thread reads it. The count of subscribers is taken before launching, and the wait for it to
     * rise makes sure the collector has subscribed before the caller goes on.
     */
    private fun collectValidated(): List<ValidatedPurchase> {
        val got = CopyOnWriteArrayList<ValidatedPurchase>()
        val before = CoreDispatcher.onPurchaseValidated.subscriptionCount.value
        scope.launch { CoreDispatcher.onPurchaseValidated.collect { got += it } }
        waitUntil { CoreDispatcher.onPurchaseValidated.subscriptionCount.value > before }
        return got
    }

    /**
     * Runs the tasks queued on the paused Robolectric main looper, then sleeps 10 ms so background
     * threads can move on between polls.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /**
     * Polls the condition for up to 20 seconds, idling between tries. When time runs out, check
     * throws an IllegalStateException with the message "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
        }
    }

    private companion object {
        const val PROJECT = "1234"
    }
}
