/*
 * Robolectric tests of MRGSUmp, each on a fresh singleton with a listener that writes the name of
 * each callback into events. setup takes debug geography settings, reports ready, and then reports
 * a consent status through CoreDispatcher.onConsentChanged. The notice and preferences forms are
 * answered through the AlertDialog Robolectric shows for them. Some tests start the MRGS core
 * against a local server to cover the country check and the form metrics. Waiting is done by
 * bounded polling, running the main looper between checks when the test needs it to.
 */
package games.my.mrgs.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import com.google.android.ump.ConsentDebugSettings.DebugGeography
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.TrackingTestStart
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.lifecycle.LifecycleWatcher
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.server.MRGSServerStandIn
import games.my.mrgs.ump.internal.UmpConsentImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MRGSUmpTest {
    /**
     * Filled by the listener in callback order: "ready", "error", "status" or "skip <reason>".
     * Several tests assert the exact list.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var ump: MRGSUmp
    /**
     * Set only by tests that start the MRGS core, and stopped in tearDown.
     */
    private var server: MRGSServerStandIn? = null

    private val listener = object : MRGSUmpListener {
        override fun onReady() { events += "ready" }
        override fun onError(error: MRGSError) { events += "error" }
        override fun onConsentStatusReceived() { events += "status" }
        override fun onInitializationSkipped(reason: MRGSUmp.InitializationSkipReason) { events += "skip $reason" }
    }

    @Before
    fun setUp() {
        // onConsentChanged is shared by the whole process; clearing its replay cache means
        // lastStatus sees only this test's statuses.
        CoreDispatcher.onConsentChanged.resetReplayCache()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        newUmp()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /** One UmpConsentImpl per test, bound to this test's application. */
    private fun newUmp() {
        // Clears the private static sInstance so that getInstance builds a new instance, with no
        // state left from earlier tests.
        MRGSUmp::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ump = MRGSUmp.getInstance()
        ump.setOnUmpListener(listener)
    }

    /**
     * Every setup uses debug geography; the block may add other builder options, such as the init
     * timeout or the country check.
     */
    private fun params(geography: Int, block: MRGSUmpSetupParams.Builder.() -> Unit = {}) =
        MRGSUmpSetupParams.newBuilder()
            .setConsentDebugSettings(MRGSUmpConsentDebugSettings.newBuilder(activity).setDebugGeography(geography).build())
            .apply(block)
            .build()

    /** Waits (bounded) for the background work, running the main looper when [idle]. */
    private fun await(idle: Boolean = true, done: () -> Boolean) {
        // Waits at most 30 seconds. It does not throw on timeout: the last assertTrue fails the
        // test instead.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last pass of the main looper, so callbacks posted right as the condition came true
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done())
    }

    /**
     * Null when no status has been emitted since setUp cleared the cache.
     */
    private fun lastStatus() = CoreDispatcher.onConsentChanged.replayCache.lastOrNull()

    /**
     * Only works once a form is showing as the latest AlertDialog. The click's callback runs when
     * the main looper is idled after it.
     */
    private fun answerForm(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun setupOutsideEeaIsReadyAndConsentNeedsNoForm() {
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA))
        await { "status" in events }

        // Outside the EEA, ready comes before the status, and no form is shown.
        assertEquals(listOf("ready", "status"), events)
        assertEquals(ConsentStatus.FINISHED, lastStatus())
        // Outside the EEA nothing needs collecting, yet personalized advertising counts as
        // accepted.
        assertFalse(ump.shouldUserStatusBeCollected())
        assertFalse(ump.isPrivacyOptionsRequired())
        assertTrue(ump.hasAcceptedPersonalizedAdvertising())
    }

    @Test
    fun setupNeedsTheAdMobApplicationIdInTheManifest() {
        val metaData = shadowOf(activity.packageManager)
            .getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData
        // A blank AdMob application id and a missing one both make setup throw
        // IllegalStateException at once.
        metaData.putString("com.google.android.gms.ads.APPLICATION_ID", " ")
        assertThrows(IllegalStateException::class.java) { ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA)) }
        metaData.remove("com.google.android.gms.ads.APPLICATION_ID")
        assertThrows(IllegalStateException::class.java) { ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA)) }
    }

    @Test
    fun noticeAndPreferencesFormsDecideTheConsent() {
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA))
        await { "ready" in events }
        // In the EEA the status must be collected, and privacy options are required until the
        // notice is answered.
        assertTrue(ump.shouldUserStatusBeCollected())
        assertTrue(ump.isPrivacyOptionsRequired())
        assertFalse(ump.hasAcceptedAgreement())

        val results = mutableListOf<MRGSError?>()
        ump.showNotice(activity) { results += it }
        answerForm(DialogInterface.BUTTON_POSITIVE)
        // The notice callback gets a null error on success.
        assertEquals(listOf<MRGSError?>(null), results)
        assertTrue(ump.hasAcceptedAgreement())
        assertTrue(ump.hasAcceptedPersonalizedAdvertising())
        assertEquals(ConsentStatus.FINISHED, lastStatus())

        ump.showPreferences(activity) { results += it }
        answerForm(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf<MRGSError?>(null, null), results)
        // Declining in the preferences form keeps the agreement but takes back advertising
        // consent.
        assertTrue(ump.hasAcceptedAgreement())
        assertFalse(ump.hasAcceptedAdvertising())
    }

    @Test
    fun acceptanceIsReadFromTheTcfPurposeString() {
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA))
        await { "ready" in events }
        ump.showNotice(activity) {}
        answerForm(DialogInterface.BUTTON_POSITIVE)
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // Each character of this standard TCF key is the consent flag for the purpose at that
        // position. Per the assertions, a 0 in position 1 ends advertising consent, and a 0 in
        // position 3 ends personalized advertising consent even when position 4 is 1.
        preferences.edit().putString("IABTCF_PurposeConsents", "1011").commit()
        assertTrue(ump.hasAcceptedAdvertising())
        assertTrue(ump.hasAcceptedPersonalizedAdvertising())
        preferences.edit().putString("IABTCF_PurposeConsents", "1101").commit()
        assertTrue(ump.hasAcceptedAdvertising())
        assertFalse(ump.hasAcceptedPersonalizedAdvertising())
        preferences.edit().putString("IABTCF_PurposeConsents", "0111").commit()
        assertFalse(ump.hasAcceptedAdvertising())
    }

    @Test
    fun listenerReplaysPastEventsAndResetForgetsConsent() {
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA))
        await { "status" in events }

        val replayed = mutableListOf<String>()
        ump.setOnUmpListener(object : MRGSUmpListener {
            // Only two callbacks are overridden, which MRGSUmpListener allows as the anonymous
            // object implements just these.
            override fun onReady() { replayed += "ready" }
            override fun onConsentStatusReceived() { replayed += "status" }
        })
        // The replayed callbacks are posted to the main looper, so they arrive only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ready", "status"), replayed)

        // After reset, both advertising consent and the need for privacy options are gone.
        ump.reset()
        assertFalse(ump.hasAcceptedAdvertising())
        assertFalse(ump.isPrivacyOptionsRequired())
    }

    @Test
    fun setupIsSkippedWhenTheInitTimeoutPasses() {
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA) { setInitTimeout(1) })
        // the consent answer waits on the main looper, which runs only after the timeout
        await(idle = false) { lastStatus() == ConsentStatus.TIMEOUT }
        // the skip and the late answer reach the listener from two threads, in either order
        await { events.containsAll(listOf("skip TIMEOUT", "ready")) }
        // Exactly the skip and the late ready: no status and no error follow.
        assertEquals(2, events.size)
    }

    /** The game starts MRGS first, against the server stand-in. */
    private fun startMrgs() = MRGSServerStandIn.start().useAsMRGSHost().also {
        // Kept so that tearDown stops this server.
        server = it
        // MRGService is one instance per process and stays initialized across tests, so it is set
        // up only the first time.
        if (!MRGService.getInstance().isInitialized) {
            MRGService.service(activity.application, MRGServiceParams.init("1234", "secret", MRGSPlatform.ANDROID), emptyList(), null)
            // Waits for the SDK's background start to finish before any module uses it.
            TrackingTestStart.awaitSdkBackground()
        }
    }

    @Test
    fun countryCheckAsksTheServerAndSkipsOutsideTcfCountries() {
        val server = startMrgs()
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA) { setCheckCountryBeforeInit(true) })
        // no stored compliance info: the server places the user in a TCF country
        assertNotNull(server.await({ it.path == "pub/checkUmp.php" && it.json().has("appVersion") }, 30_000))
        await { "ready" in events }
        assertEquals(listOf("ready"), events)

        ump.reset()
        events.clear()
        // A stored compliance answer with showUmp 0 lets setup decide the country without the
        // server; it must be written before setup runs.
        activity.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit()
            .putString("latest_compliance", """{"showUmp":0}""").commit()
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA) { setCheckCountryBeforeInit(true) })
        // Runs without idling the main looper, so the skip status must come from a background
        // thread.
        await(idle = false) { lastStatus() == ConsentStatus.NOT_TCF_COUNTRY }
        await { events.containsAll(listOf("skip NOT_TCF_COUNTRY", "ready")) }
        assertEquals(2, events.size)
    }

    @Test
    fun failedConsentRequestIsReportedWhenTheCountryCheckEnds() {
        val server = startMrgs()
        val countryAnswer = CountDownLatch(1)
        // The handler blocks until the latch opens, which keeps the country check waiting while
        // the consent requests fail.
        server.handle("pub/checkUmp.php") {
            countryAnswer.await()
            MRGSServerStandIn.Reply(200, """{"response":{"showUmp":1}}""")
        }
        // setup checks the AdMob id; the id is gone before the consent request runs, so every request fails
        val setupLock = (ump as UmpConsentImpl).mutex
        runBlocking { setupLock.lock() }
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA) { setCheckCountryBeforeInit(true) })
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!
            .metaData.remove("com.google.android.gms.ads.APPLICATION_ID")
        setupLock.unlock()
        assertNotNull(server.await({ it.path == "pub/checkUmp.php" }, 30_000))
        // failed requests are retried every 250 ms while the country check runs
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Releasing the server's answer ends the country check. It places the user in a TCF
        // country with showUmp 1.
        countryAnswer.countDown()
        await { "error" in events }
        // The failures are reported once, as one error, and not before the country check ends.
        assertEquals(listOf("error"), events)
    }

    @Test
    fun moduleSendsTheBufferedFormMetricsOnStart() {
        val server = startMrgs()
        // A new instance, built after the core has started.
        newUmp()
        ump.setup(activity, params(DebugGeography.DEBUG_GEOGRAPHY_EEA))
        await { "ready" in events }
        ump.showNotice(activity) {}
        answerForm(DialogInterface.BUTTON_POSITIVE)

        // Form metrics are buffered: none go out before an activity resume is reported.
        assertTrue(server.requests().none { it.path.startsWith("metrics") })
        // Android reports an activity's resume to the core's watcher (registered once per process);
        // the module loaded by the core then turns sending on
        LifecycleWatcher.getInstance().onActivityResumed(activity)
        // the core sends metrics in batches (five, or five minutes after the last one, which another test class may have sent)
        await { MetricsCenter.getInstance().flush(); server.requests().any { it.path.startsWith("metrics") && "\"metricId\":-20" in it.body } }
    }
}
