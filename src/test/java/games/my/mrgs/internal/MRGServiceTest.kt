/*
 * Robolectric tests of the SDK core against the server that useAsMRGSHost makes the SDK's host.
 * They cover start from XML settings or from params, repeated and failing starts, app start and
 * stop through the init provider, routing of replies to transfer delegates, the install referrer,
 * and pass-through calls. Before each test the static instance field is cleared by reflection and
 * the app context is set again. After each test the host is reset, both transfer managers are
 * resumed and SDK background work is awaited, so nothing held back leaks into the next test. The
 * server and its recorded requests are shared by all tests through the lazy companion value.
 */
package games.my.mrgs.internal

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import android.os.Looper
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSBroadcastReceiver
import games.my.mrgs.MRGSIntegrationCheckResult
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSServerData
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.TrackingTestStart
import games.my.mrgs.TrackingTestStart.events
import games.my.mrgs.internal.settings.MRGSSettings
import games.my.mrgs.tracker.MRGSTracker
import games.my.mrgs.tracker.Tracker
import games.my.mrgs.server.MRGSServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MRGServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance points the SDK at the one shared server, which starts on the first read
     * of standIn.
     */
    private val server = standIn.useAsMRGSHost()
    /**
     * Copy-on-write lists let delegate callbacks append from any thread while the polling test
     * thread reads them.
     */
    private val serverData = CopyOnWriteArrayList<MRGSMap>()
    private val promoBanners = CopyOnWriteArrayList<MRGSMap>()
    private val delegate = object : MRGSServerData.MRGSServerDataDelegate {
        override fun loadServerDataDidFinished(data: MRGSMap) { serverData += data }
        override fun loadPromoBannersDidFinished(data: MRGSMap) { promoBanners += data }
    }

    // ids anonymized: no Play services fetch that would hold the SDK's background threads here
    private fun params(appId: String, platform: MRGSPlatform) =
        MRGServiceParams.init(appId, "secret", platform).apply { isUserAnonymizationEnabled = true }

    /**
     * Casts to MRGServiceImpl to reach internal methods; if the instance were another class, this
     * throws ClassCastException.
     */
    private val core get() = MRGService.getInstance() as MRGServiceImpl

    @Before
    fun freshCore() {
        // the one instance of the process is replaced, so each test starts the SDK anew
        MRGService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MRGServiceImpl.setAppContext(app)
    }

    @After
    fun resumeTransfersAndDefaultHost() {
        // Undoes a custom host set by a test such as statusCallsAndPassThroughs.
        MRGService.getInstance().setHost(null)
        // Both managers are resumed so that a test that stopped the app, or failed before resuming
        // it, does not leave sending held back.
        MRGSTransferManager.onResume()
        TransferManager.onResume()
        // a Play services call cut off by the test's end never ends for the rest of the process (IdClientWrappersTest)
        TrackingTestStart.awaitSdkBackground()
    }

    /**
     * Polls condition and idles the paused Robolectric main looper between checks, sleeping 10 ms
     * each turn, so both background work and tasks posted to the main thread can progress. The
     * default limit is 30 000 ms.
     */
    private fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The condition is checked once more, so a success on the last turn still passes and a
        // failure names the timeout.
        assertTrue("condition not met in $timeoutMillis ms", condition())
    }

    /**
     * Relies on checkIntegration calling its callback before it returns; otherwise result!! throws
     * NullPointerException.
     */
    private fun checkIntegration(): MRGSIntegrationCheckResult {
        var result: MRGSIntegrationCheckResult? = null
        MRGService.getInstance().checkIntegration { result = it }
        return result!!
    }

    @Test
    fun startFromXmlReadsSettingsAsksConfigAndDeliversServerData() {
        // This overload reads the settings from the app's XML in assets, unlike the params
        // overload used by the other tests.
        MRGService.service(app, "app-1", "secret-1", delegate)

        assertTrue(MRGService.getInstance().isInitialized)
        val options = MRGSSettings.getDefault().options
        assertEquals("app-1", options.appId)
        assertEquals(MRGSPlatform.ANDROID, options.platform)
        assertTrue(options.isDebuggable && options.isCrashReportEnabled && !options.isTestDevice)
        // Matching on appId as well as action skips config requests that earlier tests left in the
        // shared server's log.
        idleUntil { server.requests().any { it.query["action"] == "config" && it.query["appId"] == "app-1" } }
        idleUntil { serverData.isNotEmpty() && promoBanners.isNotEmpty() }
        assertEquals("Welcome back", serverData[0]["motd"])
        assertTrue(promoBanners[0]["banners"] is List<*>)
        // the config reply becomes the latest config
        idleUntil { games.my.mrgs.internal.config.MRGSRemoteConfig.instance.latestConfig?.weldeDorConfig != null }
    }

    @Test
    fun secondStartOnlyWarnsAndKeepsTheFirst() {
        MRGService.service(app, params("app-2", MRGSPlatform.ANDROID), emptyList(), null)
        MRGService.service(app, params("app-3", MRGSPlatform.AMAZON), emptyList(), null)

        // The second start, with another app id and platform, changes neither, and
        // checkIntegration reports WARNING instead of success.
        assertEquals("app-2", MRGSApplication.getInstance().appId)
        assertEquals(MRGSPlatform.ANDROID, MRGSSettings.getDefault().options.platform)
        assertEquals(MRGSIntegrationCheckResult.Status.WARNING, checkIntegration().status)
    }

    @Test
    fun unreadableXmlThrowsAndNothingStarts() {
        // Returning the system's assets hides the app's own assets, so the settings XML cannot be
        // read.
        val noAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        val error = runCatching { MRGService.service(noAssets, "app-4", "secret-4", null) }.exceptionOrNull()

        assertTrue(error is IllegalArgumentException)
        assertFalse(MRGService.getInstance().isInitialized)
        // With nothing initialized, checkIntegration reports FAILED, the same status as before any
        // start.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, checkIntegration().status)
    }

    @Test
    fun appStartAndStopReachTheCoreThroughTheInitProvider() {
        // Robolectric creates a manifest provider on first use of its authority (Android: at the app's start)
        app.contentResolver.getType(Uri.parse("content://games.alternativa.projectv.test.mrgsinitprovider"))
        MRGService.service(app, params("app-5", MRGSPlatform.ANDROID), emptyList(), null)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()

        // The provider's lifecycle hooks make the set-up activity the current one and mark the app
        // active.
        assertSame(controller.get(), MRGService.getInstance().currentActivity)
        assertTrue(MRGService.getInstance().isAppActive)
        assertNotNull((MRGSApplication.getInstance() as MRGSApplicationImpl).sessionId)
        // A lambda, so each call re-reads the growing request list; run requests are told apart by
        // the appId in their JSON body.
        val runs = { server.requests().filter { it.path == "application/run/" && it.json()?.optString("appId") == "app-5" } }
        idleUntil { runs().isNotEmpty() }
        // a fresh install's first run names the device id that later requests carry
        val firstRun = runs().first()
        val deviceId = firstRun.json()!!.getJSONObject("run").optString("deviceId")

        // events tracked just before the app stops go out with the stop
        Tracker.getInstance().flush()
        MRGSTracker.trackEvent("left_lobby", mapOf("n" to 1))
        MRGSTracker.trackEvent("left_lobby", mapOf("n" to 2))
        // Background work and main-looper tasks finish before the pause, so both events are queued
        // when the app stops.
        TrackingTestStart.awaitSdkBackground()
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop()
        idleUntil { server.events("event/custom/").count { it.optString("eventName") == "left_lobby" } == 2 }
        // The stop's events carry the deviceId named by the first run request.
        assertEquals(deviceId, server.events("event/custom/").first { it.optString("eventName") == "left_lobby" }.getString("deviceId"))
        assertFalse(MRGService.getInstance().isAppActive)
        // in the background only SEND_NOW actions go out
        MRGSTransferManager.addToSendingBuffer(MRGSMap("GET", MRGSMap("action", "Later")))
        assertNull(server.awaitAction("Later", 300))
        controller.start().resume()
        idleUntil { server.requests().any { it.query["action"] == "Later" } }
        // the new start's application run is in before the next test
        idleUntil { runs().size == 2 }
    }

    @Test
    fun repliesGoToTheDelegatesOfTheirActionAndFailuresToUploadFailed() {
        MRGService.service(app, params("app-6", MRGSPlatform.ANDROID), emptyList(), null)
        val finished = CopyOnWriteArrayList<String>()
        val failed = CopyOnWriteArrayList<String>()
        // Each delegate records only its own name, so the lists show which action's delegate got
        // each reply.
        fun recorder(name: String) = object : MRGSTransferManager.MRGSTransferManagerDelegate {
            override fun uploadFinished(data: String, request: MRGSMap) { finished += name }
            override fun uploadFailed(request: MRGSMap, error: String, params: MRGSMap) { failed += name }
        }
        core.registerTransferManagerDelegate("mmCookieSend", recorder("cookie"))
        core.registerTransferManagerDelegate("Tracking", recorder("tracking"))

        core.mmCookieSendInertanl(arrayOf("a", "b"))
        idleUntil { server.requests().any { it.query["action"] == "mmCookieSend" } }
        val sent = server.requests().last { it.query["action"] == "mmCookieSend" }
        assertEquals(mapOf("cookie[0]" to "a", "cookie[1]" to "b"), sent.form())
        assertNotNull(sent.query["hash"])
        idleUntil { finished == listOf("cookie") }
        // The handled reply has also set serverTime, which is 0 before any start.
        assertTrue(MRGService.getInstance().serverTime > 0)

        // Pointing the host setting at localhost port 1, where nothing normally listens, makes the
        // next send fail.
        System.setProperty(MRGSHostImpl.SETTING, "http://localhost:1/")
        try {
            // SEND_NOW in SENDING_PARAMS sends the Tracking request at once instead of leaving it
            // in the buffer.
            MRGSTransferManager.addToSendingBuffer(MRGSMap("GET", MRGSMap("action", "Tracking")).addObject("SENDING_PARAMS", MRGSMap("SEND_NOW", true)))
            idleUntil { failed == listOf("tracking") }
        } finally {
            // Restores the shared server as host even when the wait above fails.
            server.useAsMRGSHost()
        }
        // The failed Tracking request never reached any uploadFinished, and the cookie delegate
        // saw only its own reply.
        assertEquals(listOf("cookie"), finished)
    }

    @Test
    fun aTestAppIsToldSoByTheServer() {
        MRGService.service(app, params("qa-app", MRGSPlatform.ANDROID), emptyList(), null)
        // The params do not set debugging, so isDebuggable turns true only once the server's reply
        // for qa-app is handled.
        idleUntil { MRGService.getInstance().isDebuggable }
    }

    @Test
    fun installReferrerIsSentAsTrackingUntilTheServerTookIt() {
        MRGService.service(app, params("app-8", MRGSPlatform.ANDROID), emptyList(), null)
        // The broadcast is delivered by calling onReceive directly; each key of the referrer query
        // string becomes a tracking[key] form field.
        MRGSBroadcastReceiver().onReceive(app, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store&utm_campaign=winter"))

        idleUntil { server.requests().any { it.query["action"] == "Tracking" && it.query["appId"] == "app-8" } }
        val sent = server.requests().last { it.query["action"] == "Tracking" }.form()
        assertEquals(listOf("store", "winter"), listOf(sent["tracking[utm_source]"], sent["tracking[utm_campaign]"]))
        // Once the server took the Tracking request, the stored referral params shrink to the
        // single _mrgs_removed marker and checkReferrer returns false.
        idleUntil { MRGSBroadcastReceiver.retrieveReferralParams() == mapOf("_mrgs_removed" to "1") }
        assertFalse(core.checkReferrer())
    }

    @Test
    fun statusCallsAndPassThroughs() {
        // Before any start, checkIntegration reports FAILED and serverTime is 0.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, checkIntegration().status)
        assertEquals(0, MRGService.getInstance().serverTime)
        MRGService.service(app, params("app-7", MRGSPlatform.ANDROID), emptyList(), null)

        val custom = server.baseUrl() + "custom/"
        // A custom host is used as given and no longer counts as the default.
        MRGService.getInstance().setHost(custom)
        assertEquals(custom, MRGService.getInstance().host.getMRGSHost())
        assertFalse(MRGService.getInstance().host.isUsingDefaultHost)

        val results = mutableListOf<Int>()
        val listener = OnActivityResultListener { _, requestCode, _, _ -> results += requestCode }
        core.registerResultListener(listener)
        // The activity is built but not set up, since only its reference is passed on.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        core.onActivityResultInternal(activity, 7, Activity.RESULT_OK, Intent())
        core.unregisterResultListener(listener)
        // After unregistering, request code 8 reaches no listener, so only 7 is recorded.
        core.onActivityResultInternal(activity, 8, Activity.RESULT_OK, Intent())
        assertEquals(listOf(7), results)
    }

    companion object {
        /**
         * Started once per process on first read and shared by every test of the class, so its
         * request log also holds earlier tests' requests.
         */
        private val standIn: MRGSServerStandIn by lazy { MRGSServerStandIn.start() }
    }
}
