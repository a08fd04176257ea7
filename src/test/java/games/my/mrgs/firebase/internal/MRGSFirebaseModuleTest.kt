/*
 * Checks that the Firebase analytics module loaded by the MRGS core turns payment replies and ad
 * revenue into Firebase events. The core starts only once per process, so setUp starts it only
 * when it is not yet initialized and records how many events Firebase has already logged;
 * newEvents drops that many, so each test sees only its own events. Purchases arrive by two paths:
 * core.uploadFinished with a server reply, and the CoreDispatcher bus with a validated purchase.
 * Ad revenue goes straight through MRGSFirebaseAnalyticsDispatcher.
 */
package games.my.mrgs.firebase.internal

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.TrackingTestStart
import games.my.mrgs.internal.MRGSFirebaseAnalyticsDispatcher
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.server.MRGSServerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MRGSFirebaseModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MRGSServerStandIn
    /**
     * The cast to MRGServiceImpl gives the tests isInitialized and uploadFinished.
     */
    private val core get() = MRGService.getInstance() as MRGServiceImpl
    private val firebase get() = FirebaseAnalytics.getInstance(app)
    /**
     * Firebase's logged-event count taken at the start of each test; events from earlier tests sit
     * before this mark.
     */
    private var seen = 0

    @Before
    fun setUp() {
        server = MRGSServerStandIn.start().useAsMRGSHost()
        // the core starts once per process; it loads the Firebase module with the others
        if (!core.isInitialized) {
            MRGService.service(app, MRGServiceParams.init("1234", "secret", MRGSPlatform.ANDROID), emptyList(), null)
            TrackingTestStart.awaitSdkBackground()
        }
        // This is taken after any start-up work, so events logged while the core starts are
        // excluded too.
        seen = firebase.loggedEvents.size
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theLoadedModuleLogsAPaymentCheckReplyAndAdRevenue() {
        // Traced reply: status 0 with isFirstPaymentUser true and one product of quantity 2, which
        // yields first_purchase 1 and QUANTITY 2 below.
        val reply = JSONObject().put("action", "payments_android_add").put("status", 200).put("response", JSONObject()
            .put("status", 0).put("isFirstPaymentUser", true)
            .put("products", JSONArray().put(product("gems_100", 1.99, "EUR", 2.15).put("quantity", 2))))
        // The second map stands for the request that was sent; its GET action BankCheckReceipt is
        // what marks the reply as a receipt check.
        core.uploadFinished(reply.toString(), MRGSMap("GET", MRGSMap("action", "BankCheckReceipt")))
        MRGSFirebaseAnalyticsDispatcher.dispatchAdRevenue("NetworkA", "Mediation", "USD", 0.02, mapOf("ad_unit" to "u1", "ad_type" to "banner"))

        // Destructuring the list throws if fewer than two new events were logged, so the purchase
        // and the ad must each log one.
        val (purchase, ad) = newEvents()
        assertEquals(FirebaseAnalytics.Event.PURCHASE, purchase.name)
        val params = purchase.params
        assertEquals("gems_100", params.getString(FirebaseAnalytics.Param.ITEM_ID))
        assertEquals(1.99, params.getDouble(FirebaseAnalytics.Param.PRICE), 0.0)
        assertEquals("EUR", params.getString("local_currency"))
        // VALUE comes from paymentAmount (2.15), not from price (1.99), which goes to PRICE with
        // the currency in local_currency.
        assertEquals(2.15, params.getDouble(FirebaseAnalytics.Param.VALUE), 0.0)
        assertEquals(2L, params.getLong(FirebaseAnalytics.Param.QUANTITY))
        assertEquals(1L, params.getLong("first_purchase"))
        assertEquals(FirebaseAnalytics.Event.AD_IMPRESSION, ad.name)
        // Ad fields map as network to AD_SOURCE, ad_unit to AD_UNIT_NAME, ad_type to AD_FORMAT and
        // revenue to VALUE.
        assertEquals("NetworkA", ad.params.getString(FirebaseAnalytics.Param.AD_SOURCE))
        assertEquals("u1", ad.params.getString(FirebaseAnalytics.Param.AD_UNIT_NAME))
        assertEquals("banner", ad.params.getString(FirebaseAnalytics.Param.AD_FORMAT))
        assertEquals(0.02, ad.params.getDouble(FirebaseAnalytics.Param.VALUE), 0.0)
    }

    @Test
    fun theBusListenerLogsEachFirstValidatedProductOnce() {
        // Product statuses: 0 is logged, 1 is not, 2 only because isFirstClientValidation is true,
        // and the test purchase is logged with value 0.
        val response = JSONObject().put("status", 0).put("products", JSONArray()
            .put(product("first", 0.99, "USD", 0.99).put("status", 0))
            .put(product("again", 0.99, "USD", 0.99).put("status", 1))
            .put(product("flagged", 4.99, "USD", 4.99).put("status", 2).put("isFirstClientValidation", true))
            .put(product("test", 0.99, "USD", 0.99).put("status", 0).put("isTestPurchase", true)))
        val end = System.currentTimeMillis() + 30_000
        // The dispatch waits until something subscribes to onPurchaseValidated, because a purchase
        // sent with no subscriber could go unseen.
        while (CoreDispatcher.onPurchaseValidated.subscriptionCount.value == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        CoreDispatcher.dispatchValidatedPurchase(ValidatedPurchase(PaymentSource.GOOGLE, "GPA.1", "tok", response.toString()))
        // Listener work is handed to the main looper, so it is idled until three events appear or
        // the shared 30-second deadline passes.
        while (newEvents().size < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The short pause and second read let an unwanted fourth event show up and fail the list
        // comparison.
        Thread.sleep(50)
        val events = newEvents()
        assertEquals(listOf("first", "flagged", "test"), events.map { it.params.getString(FirebaseAnalytics.Param.ITEM_ID) })
        assertEquals(listOf(0.99, 4.99, 0.0), events.map { it.params.getDouble(FirebaseAnalytics.Param.VALUE) })
    }

    @Test
    fun bankCheckReceiptRepliesAreLoggedOnlyWhenFirstAndComplete() {
        // Each reply carries paymentAmount 3.5 and a Google item priced at 2,990,000 micros in
        // EUR; the fields and the signature are what the cases vary.
        fun reply(sku: String, vararg fields: Pair<String, Any>, signature: String = "sig") {
            val data = JSONObject().put("action", "BankCheckReceipt").put("paymentAmount", 3.5)
            fields.forEach { (key, value) -> data.put(key, value) }
            val item = JSONObject().put("productId", sku).put("price_amount_micros", 2_990_000).put("price_currency_code", "EUR")
            val sending = MRGSMap().addObject("GOOGLE_ITEM", item.toString()).addObject("GOOGLE_DATA", "{}").addObject("GOOGLE_SIGNATURE", signature)
            core.uploadFinished(data.toString(), MRGSMap("SENDING_PARAMS", sending))
        }
        // Only new, closed-but-first and test should log; status 1, a false
        // isFirstClientValidation, a missing status, an errorText and an empty signature each
        // block the event.
        reply("new", "status" to 0, "firstPaymentUser" to 1)
        reply("known", "status" to 1)
        reply("closed-but-first", "status" to 2, "isFirstClientValidation" to true)
        reply("first-flag-off", "status" to 0, "isFirstClientValidation" to false)
        reply("no-status")
        reply("error", "status" to 0, "errorText" to "bad receipt")
        reply("unsigned", "status" to 0, signature = "")
        reply("test", "status" to 0, "isTestPurchase" to 1)

        val events = newEvents()
        assertEquals(listOf("new", "closed-but-first", "test"), events.map { it.params.getString(FirebaseAnalytics.Param.ITEM_ID) })
        // PRICE comes from micros: 2,990,000 / 1,000,000 = 2.99.
        assertEquals(2.99, events[0].params.getDouble(FirebaseAnalytics.Param.PRICE), 0.0)
        // VALUE is the reply's paymentAmount, except for the test purchase, which logs 0.
        assertEquals(listOf(3.5, 3.5, 0.0), events.map { it.params.getDouble(FirebaseAnalytics.Param.VALUE) })
        // first_purchase is 1 only where the reply had firstPaymentUser 1.
        assertEquals(listOf(1L, 0L, 0L), events.map { it.params.getLong("first_purchase") })
    }

    /**
     * The usd argument is written as paymentAmount, which becomes the event's VALUE.
     */
    private fun product(id: String, price: Double, currency: String, usd: Double) =
        JSONObject().put("productId", id).put("price", price).put("currency", currency).put("paymentAmount", usd)

    private fun newEvents() = firebase.loggedEvents.drop(seen)
}
