/*
 * Drives one rewarded ad end to end under Robolectric: the MRGS service starts with the server
 * from MRGSServerStandIn.start() as its host, a two-network waterfall is set, and the ad loads,
 * shows and is closed. awaitEvent then pumps the main looper and the tracker until the
 * loaded-revenue and impression-revenue events for mrgs-rewarded reach the server, and the
 * integration diagnostic must report both kinds of revenue as tracked.
 */
package games.my.mrgs.weldedor.internal

import android.os.Looper
import com.drabenex.android.xmediator.unityproxy.*
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.XMediatorStandIn
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy
import com.weldedor.android.xmediator.unityproxy.fullscreen.RewardedAdsProxy
import games.my.mrgs.*
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.server.MRGSServerStandIn
import games.my.mrgs.tracker.Tracker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MRGSX3MAdsModuleTest {

    /** The first event of this test's ad unit sent to path (the process's tracker may still hold other test classes' ads);
     * the tracker records in the background and on the main thread, so it runs the main looper and flushes until one arrives. */
    private fun MRGSServerStandIn.awaitEvent(path: String): org.json.JSONObject {
        // Reads the events array from the form field events, or else from the JSON body's events,
        // and keeps only the objects whose adUnit is mrgs-rewarded.
        fun events(request: MRGSServerStandIn.Request) = org.json.JSONArray(request.form()["events"] ?: request.json()!!.get("events").toString())
            .let { a -> (0 until a.length()).map(a::getJSONObject) }.filter { it.optString("adUnit") == "mrgs-rewarded" }
        // Runs up to 50 rounds; firstNotNullOfOrNull stops at the first round whose await finds a
        // match, else it gives null and the assertion below fails, listing the requests seen.
        val request = (1..50).firstNotNullOfOrNull {
            shadowOf(Looper.getMainLooper()).idle()
            Tracker.getInstance().flush()
            await({ it.path.startsWith(path) && events(it).isNotEmpty() }, 200)
        }
        assertNotNull("no request to $path in ${requests()}", request)
        return events(request!!).first()
    }

    @Test
    fun loadedAndImpressionRevenueOfAdsReachTheServer() {
        val server = MRGSServerStandIn.start().useAsMRGSHost()
        val waterfall = XMediatorStandIn.waterfall
        try {
            MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("1", "secret", MRGSPlatform.ANDROID), emptyList(), null)
            TrackingTestStart.awaitSdkBackground() // the start's id fetches end within the test
            val activity = newActivity()
            XMediatorAdsProxy.startWith(activity, "2022.3.1", "app-key", InitSettingsDto(false, false, null, null),
                Received().listener(UnityInitCallback::class.java))
            // AdSlot sorts the waterfall by ecpm descending, so AdNet at 2.0 fills ahead of Other
            // at 1.0.
            XMediatorStandIn.waterfall = listOf(XMediatorStandIn.Network("AdNet", "AppLovin Max", 2.0),
                XMediatorStandIn.Network("Other", "Foo", 1.0))
            RewardedAdsProxy.load("mrgs-rewarded")
            settle()
            RewardedAdsProxy.show("mrgs-rewarded", activity)
            settle()
            // xmediator-close is the content description of the button AdSlot.show puts on the ad
            // screen; its click removes that screen and, for a rewarded ad, reports the reward
            // before the dismissal.
            activity.clickView("xmediator-close")
            val loaded = server.awaitEvent("event/loadedAdRevenue/")
            assertEquals(listOf("AdNet", "ApplovinMax", 2.0, "mrgs-rewarded"), listOf(loaded.get("monetizationNetwork"),
                loaded.get("mediationNetwork"), loaded.getDouble("eventRevenue"), loaded.get("adUnit")))
            val impression = server.awaitEvent("event/adRevenue/")
            // AdSlot.consume gives the impression revenue as ecpm / 1000, here 2.0 / 1000 = 0.002
            // for AdNet.
            assertEquals(listOf("AdNet", 0.002), listOf(impression.get("monetizationNetwork"), impression.getDouble("eventRevenue")))
            val diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(DiagnosticInfo::class.java)
            assertTrue(diagnostic.isLoadedRevenueTracked && diagnostic.isImpressionRevenueTracked)
        } finally {
            XMediatorStandIn.waterfall = waterfall // the stand-in is the process's: the other test classes walk its own
            server.stop()
        }
    }
}
