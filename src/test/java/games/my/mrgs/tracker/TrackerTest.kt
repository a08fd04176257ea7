/*
 * Robolectric tests of Tracker against the server from TrackingTestStart. They cover which
 * endpoint each kind of event goes to, the fields added to every event, stat delivery to the
 * service listener, ad revenue reporting, and batching. Events are added on a background path, and
 * enrichment ends on the main thread. Nothing reaches the server until a batch fills or flush is
 * called, so most checks go through sent(), which flushes on every poll.
 */
package games.my.mrgs.tracker

import android.os.Looper
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.TrackingTestStart
import games.my.mrgs.TrackingTestStart.events
import games.my.mrgs.TrackingTestStart.waitUntil
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    /**
     * TrackingTestStart.start() gives the server that every request here goes to.
     */
    private val server = TrackingTestStart.start()
    /**
     * Tracker is a process-wide instance, so default parameters set in one test stay set unless
     * the test clears them.
     */
    private val tracker = Tracker.getInstance()

    /**
     * Flushes on each poll until an event matching the predicate reaches the endpoint, then
     * requires exactly one match, so a duplicate send fails the test.
     */
    private fun sent(endpoint: String, predicate: (org.json.JSONObject) -> Boolean) = run {
        waitUntil { tracker.flush(); server.events(endpoint).any(predicate) }
        server.events(endpoint).single(predicate)
    }

    @Test
    fun eventsAreEnrichedAndSentToTheirEndpoints() {
        // Default parameters are merged into each event; a key the event sets itself wins, as the
        // level check below shows: 5, not 1.
        tracker.setDefaultEventParameters(mapOf("level" to 1, "mode" to "pvp"))
        tracker.trackEvent("battle_won", mapOf("level" to 5))
        tracker.trackEvent(MRGSTrackerEvent("event/chat/add/", mapOf("text" to "hi")))
        MRGSUsers.getInstance().setCurrentUserId("player-1")
        tracker.trackUserProfile(MRGSTrackerUserProfile(mapOf("nick" to "Ann")))
        tracker.trackProfile(MRGSTrackerProfile(mapOf("guild" to "G")))

        val battle = sent("event/custom/") { it.optString("eventName") == "battle_won" }
        // Cleared at once so the defaults do not leak into other tests through the shared tracker.
        tracker.setDefaultEventParameters(emptyMap())
        assertEquals(5, battle.getInt("level"))
        assertEquals("pvp", battle.getString("mode"))
        // Enrichment adds the device id, the event time and the SDK version to every event.
        assertTrue(battle.toString(), battle.has("deviceId") && battle.has("eventTime") && battle.has("mrgsSDKVersion"))
        val chat = sent("event/chat/add/") { it.optString("text") == "hi" }
        // An event built with its own endpoint path is sent without an eventName field.
        assertFalse(chat.has("eventName"))
        // The user profile carries the user id set through MRGSUsers just before it.
        assertEquals("player-1", sent("event/custom/profile/") { it.has("nick") }.getString("userId"))
        sent("event/custom/profile/") { it.optString("guild") == "G" }
    }

    @Test
    fun endpointIsChosenByNameOrByTheCustomEndpointParameter() {
        MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("mrgs_endpoint" to "/event/recsys/custom", "n" to 1))
        // The same event name without an endpoint parameter is not sent anywhere.
        MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("n" to 2))
        // This name alone picks the event/ironsourceError/ endpoint.
        MRGSTracker.trackEvent("mrgs_iron_source_error", mapOf("n" to 3))

        assertEquals("/event/recsys/custom", sent("event/recsys/custom/") { it.optInt("n") == 1 }.getString("mrgs_endpoint"))
        sent("event/ironsourceError/") { it.optInt("n") == 3 }
        // Runs after the other two events have arrived, so the event with n = 2 had its chance to
        // be sent.
        assertTrue(server.requests().none { it.body.contains("\"n\":2") })
    }

    @Test
    fun statsReachTheListenerOnTheUiThreadWhenTheyAreExposed() {
        // The assertion inside the listener fails the test if a stat is delivered off the main
        // thread.
        val got = mutableListOf<Pair<String, Map<String, Any>>>()
        (MRGService.getInstance() as MRGServiceImpl).setOnStatEventListener { stat, params ->
            assertTrue(ThreadUtils.isMainThread())
            got.add(stat to params)
        }
        // Sent to event/stat/ with its name as customString1, but not passed to the listener.
        tracker.trackStat("internal_stat", mapOf("a" to 0))
        // Only this stat reaches the listener, with its own parameters and without the
        // customString1 field.
        tracker.trackStat("mrgs_purchase_flow", mapOf("a" to 1))

        waitUntil { got.isNotEmpty() }
        sent("event/stat/") { it.optString("customString1") == "internal_stat" }
        assertEquals("mrgs_purchase_flow", got.single().first)
        assertEquals(1, got.single().second["a"])
        assertFalse(got.single().second.containsKey("customString1"))
    }

    @Test
    fun adRevenueGoesToFirebaseAndBothRevenueEndpoints() {
        // ad_type is given but not checked. placement is not one of the known keys, so it ends up
        // inside customParams.
        val data = mapOf("auction_id" to "a1", "ad_unit" to "unit-1", "ad_type" to "banner", "placement" to "lobby")
        // The arguments are network, source, currency, revenue and data.
        tracker.trackAdRevenue("admob", "ApplovinMax", "USD", 0.02, data)
        tracker.trackAdEvent(Tracker.AD_LOADED_EVENT_NAME, "admob", "ApplovinMax", "USD", 1.5, null)

        // Known snake_case keys are renamed to camelCase: auction_id becomes auctionId and ad_unit
        // becomes adUnit.
        val revenue = sent("event/adRevenue/") { it.optString("auctionId") == "a1" }
        assertEquals("unit-1", revenue.getString("adUnit"))
        // Keys the tracker does not map to fields are packed into customParams as a JSON string.
        assertEquals("{\"placement\":\"lobby\"}", revenue.getString("customParams"))
        // A loaded-ad event goes to its own endpoint, carrying its revenue as eventRevenue.
        assertEquals(1.5, sent("event/loadedAdRevenue/") { it.optDouble("eventRevenue") == 1.5 }.getDouble("eventRevenue"), 0.0)
        // The ad revenue is also logged to Firebase as an ad_impression event, with the ad unit as
        // ad_unit_name and the network as ad_source.
        val impression = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents
            .single { it.name == FirebaseAnalytics.Event.AD_IMPRESSION && it.params.getString("ad_unit_name") == "unit-1" }
        assertEquals("admob", impression.params.getString(FirebaseAnalytics.Param.AD_SOURCE))
    }

    @Test
    fun batchesGoOutAtTwentyEventsAndSplitAtTheBodyLimit() {
        // Sends anything left over from earlier tests, so the count of 20 below starts from zero.
        tracker.flush()
        val endpoint = "event/batch/"
        repeat(19) { MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("mrgs_endpoint" to endpoint, "i" to it)) }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle() // enrichment ends on the UI thread: the 19 are recorded
        Thread.sleep(300)
        // 19 queued events are not enough to send a batch.
        assertTrue(server.events(endpoint).isEmpty())
        MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("mrgs_endpoint" to endpoint, "i" to 19))
        // The 20th event sends the batch without any flush.
        waitUntil { server.events(endpoint).size == 20 }
        // All 20 arrive in a single request.
        assertEquals(1, server.requests().count { it.path == endpoint })

        val big = "x".repeat(50_000)
        // Three events of 50,000 characters, then one of 150,000.
        repeat(3) { MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("mrgs_endpoint" to "event/big/", "big" to big)) }
        MRGSTracker.trackEvent("mrgs_custom_endpoint", mapOf("mrgs_endpoint" to "event/big/", "big" to big + big + big))
        Thread.sleep(500)
        waitUntil { tracker.flush(); server.events("event/big/").size == 3 }
        // Two 50,000-character events share one body, but a third needs a second request, and only
        // three of the four events arrive in all.
        assertEquals(listOf(2, 1), server.requests().filter { it.path == "event/big/" }.map { it.json().getJSONArray("events").length() })
    }
}
