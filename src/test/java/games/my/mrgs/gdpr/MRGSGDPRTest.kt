/*
 * Drives the public GDPR facade end to end, through real dialogs and web views under Robolectric,
 * against one local server shared by all tests. Before each test, MRGS is pointed back at that
 * server, its request count is recorded as mark, and the MRGSGDPR and MRGSCCPA singletons are
 * cleared by reflection. As a result, requests() and events() see only this test's traffic. setUp
 * must come before any show or should-show call, because it waits until the compliance info is
 * stored in the mrgsgdpr preferences. idleUntil is the common wait: it runs main-looper tasks
 * until a condition holds and fails after 30 seconds.
 */
package games.my.mrgs.gdpr

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.mbridge.msdk.out.MBridgeSDKFactory
import games.my.mrgs.MRGSError
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.CCPA
import games.my.mrgs.gdpr.internal.GdprPrivacyBridge
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.server.MRGSServerStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MRGSGDPRTest {
    /**
     * Number of server requests seen before this test; requests() drops that many.
     */
    private var mark = 0
    private val app get() = RuntimeEnvironment.getApplication()
    private val gdpr get() = MRGSGDPR.getInstance()
    private lateinit var activity: Activity

    @Before
    fun start() {
        // One test points MRGS at a stopped server, so every test points it back at the shared one
        // first.
        server.useAsMRGSHost()
        mark = server.requests().size
        restart()
        MRGServiceImpl.setAppContext(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    // a fresh start of the game: new facades
    private fun restart() {
        // Setting the static fields to null makes the next getInstance build a new facade, so
        // renaming inst or instance breaks this.
        MRGSGDPR::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        MRGSCCPA::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // check throws IllegalStateException, so a wait that never ends fails the test instead
            // of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun setUp(projectId: String) {
        gdpr.setup(app, projectId, "secret")
        // The presence of the latest_compliance key is taken as the sign that the setup fetch has
        // finished.
        idleUntil { prefs().contains("latest_compliance") }
    }

    private fun prefs() = app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)

    private fun requests() = server.requests().drop(mark)

    /**
     * The event name is read from the JSON body of gdprEvent.php requests; optString gives an
     * empty string when it is absent, so those requests never match.
     */
    private fun events(name: String) = requests().filter { it.path == "pub/gdprEvent.php" && it.json()?.optString("event") == name }

    private fun reason(): MRGSGDPRShowReason {
        var reason: MRGSGDPRShowReason? = null
        gdpr.shouldShowAgreement(activity) { r, _ -> reason = r }
        idleUntil { reason != null }
        return reason!!
    }

    @Test
    fun setupFetchesComplianceInfoIntoPreferences() {
        setUp("eu-game")
        val info = JSONObject(prefs().getString("latest_compliance", null)!!)
        assertEquals("DE", info.getString("country"))
        assertEquals(1, info.getInt("showGDPR"))
        assertEquals(1, info.getInt("showUmp"))
        // single fails on zero or on more than one compliance request since mark, so setup must
        // fetch exactly once.
        val request = requests().single { it.path == "pub/complianceInfo.php" }
        assertEquals("eu-game", request.query["appId"])
        assertTrue(request.query["gdprHash"]!!.isNotEmpty())
    }

    @Test
    fun shouldShowAnswersFromComplianceAndAcceptance() {
        setUp("eu-game")
        var agreement: MRGSGDPRAgreement? = null
        gdpr.shouldShowAgreement(activity) { _, a -> agreement = a }
        idleUntil { agreement != null }
        assertEquals(MRGSGDPRRegulation.GDPR, agreement!!.regulation)
        // Regulation, version and date come from the compliance info the server holds for eu-game.
        assertEquals(1 to 1700000000L, agreement!!.version to agreement!!.date)
        var status: Boolean? = null
        @Suppress("DEPRECATION")
        gdpr.shouldShowGDPR(activity, "eu-game", true) { status = it }
        idleUntil { status != null }
        assertTrue(status!!)

        // Once accepted, the same project answers NONE and the deprecated check for us-game
        // reports false.
        gdpr.onAgreementAccepted(app, true)
        assertEquals(MRGSGDPRShowReason.NONE, reason())
        status = null
        @Suppress("DEPRECATION")
        gdpr.checkIfUserGetsUnderGDPR(activity, "us-game") { status = it }
        idleUntil { status != null }
        assertFalse(status!!)
    }

    @Test
    fun showAgreementOpensTheScreenAndStoresTheAcceptance() {
        setUp("eu-game")
        @Suppress("DEPRECATION")
        gdpr.run {
            // the defaults kept in memory for the shows without params
            withAdvertising(true)
            setBackgroundColor(30, 60, 120)
            enableAutomaticCOPPAFlow("eu-game", "secret") // not under COPPA: the agreement comes at once
        }
        var result: MRGSGDRPShowResult? = null
        gdpr.showAgreement(activity) { r, _ -> result = r }
        // The fragment exists before its view is built, so the wait is for the view.
        idleUntil { activity.fragmentManager.findFragmentByTag("MRGSGDPR")?.view != null }
        val dialog = activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment
        // The dialog's background color is exactly what setBackgroundColor was given.
        assertEquals(Color.rgb(30, 60, 120), (dialog.view!!.background as ColorDrawable).color)
        val webView = (dialog.view as ViewGroup).getChildAt(0) as WebView
        // The page is loaded as data rather than by URL; passing html as the assertion message
        // shows the page if the check fails.
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h2>Privacy and data</h2>") && html.contains("Allow personalised ads"))

        // This pretends the page navigated to the accept link; the client treats it as acceptance
        // with advertising.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mrgsgdpr://accept?advertising=true")
        // The callback and the accept event are sent separately, so the wait is for both.
        idleUntil { result != null && events("accept").isNotEmpty() }
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result!!.reason)
        assertTrue(result!!.acceptedAgreement!!.isAdvertisingAccepted)
        assertEquals(1, gdpr.getAcceptedAgreement(app).version)
        // Advertising true is sent as the string 1.
        assertEquals("1", events("accept").single().json()!!.getString("advertising"))
        assertEquals(1, events("open").size)
        // The dialog removes itself after acceptance.
        idleUntil { activity.fragmentManager.findFragmentByTag("MRGSGDPR") == null }
    }

    @Test
    fun backOnTheAgreementTellsTheGameItWasCanceled() {
        setUp("eu-game")
        var error: MRGSError? = null
        gdpr.showAgreement(activity) { _, e -> error = e }
        idleUntil { activity.fragmentManager.findFragmentByTag("MRGSGDPR")?.view != null }
        (activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment).dialog.onBackPressed()
        idleUntil { error != null }
        // Back cancels with code -1 and text Canceled, and stores nothing, so the version stays 0.
        assertEquals(-1 to "Canceled", error!!.errorCode to error!!.errorText)
        assertEquals(0, gdpr.getAcceptedAgreement(app).version)
    }

    @Test
    fun acceptWithoutScreenLocalizationsAndReset() {
        setUp("eu-game")
        @Suppress("DEPRECATION")
        gdpr.setUserHasAcceptedAgreement(app, true, false, "1")
        val accepted = gdpr.getAcceptedAgreement(app)
        // The stored agreement has version 1 with advertising not accepted.
        assertEquals(1, accepted.version)
        assertFalse(accepted.isAdvertisingAccepted)
        @Suppress("DEPRECATION")
        assertEquals(1, gdpr.getAgreedVersion(app))
        assertTrue(gdpr.getLocalizations(app)!!.any { it.language == "de" && it.submitButton == "Akzeptieren" })
        @Suppress("DEPRECATION")
        assertEquals(listOf("en", "ru", "de", "ko", "pt-br"), gdpr.getSupportedLocalizations(app))
        // resetModule clears the acceptance, so the version drops to 0 and the reason is INITIAL
        // again.
        gdpr.resetModule(app)
        @Suppress("DEPRECATION")
        assertEquals(0, gdpr.getAgreedVersion(app))
        assertEquals(MRGSGDPRShowReason.INITIAL, reason())
        // the deprecated form shows the default file in the language given
        @Suppress("DEPRECATION")
        gdpr.showDefaultAgreementAtActivity(activity, "de")
        idleUntil { activity.fragmentManager.findFragmentByTag("MRGSGDPR")?.view != null }
        val webView = (activity.fragmentManager.findFragmentByTag("MRGSGDPR").view as ViewGroup).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h2>Datenschutz und Daten</h2>"))
    }

    @Test
    fun unsentEventsAreSentAgainAtTheNextStart() {
        setUp("eu-game")
        // A server started and stopped at once leaves an address that refuses connections, so the
        // accept event fails and is logged.
        MRGSServerStandIn.start().apply { stop() }.useAsMRGSHost() // nothing answers there
        gdpr.onAgreementAccepted(app, false)
        idleUntil { ShadowLog.getLogsForTag("MRGSGDPR").any { it.msg.startsWith("Couldn't send GDPR event accept") } }
        server.useAsMRGSHost()
        // After a fresh start and setup against the working server, the event kept from the failed
        // send is delivered.
        restart()
        setUp("eu-game")
        idleUntil { events("accept").isNotEmpty() }
    }

    @Test
    fun openLinkInWebViewStartsTheInAppBrowser() {
        gdpr.openLinkInWebView(app, "https://example.com/terms", "en")
        // The started intent is taken from the shadow application, and the activity is then built
        // from it by hand.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MRGSWebViewActivity::class.java.name, intent.component!!.className)
        val browser = Robolectric.buildActivity(MRGSWebViewActivity::class.java, intent).setup().get()
        val webView = browser.findViewById<WebView>(games.my.mrgs.gdpr.R.id.web_view)
        assertEquals("https://example.com/terms", shadowOf(webView).lastLoadedUrl)
        assertNotNull(browser.supportActionBar)
    }

    @Test
    fun privacyBridgeFetchesComplianceAndReportsApplicability() {
        var fetched: Pair<Boolean, MRGSError?>? = null
        // The bridge fetches without facade setup; the callback reports success and no error.
        GdprPrivacyBridge.fetchCompliance(app, "us-game") { ok, error -> fetched = ok to error }
        idleUntil { fetched != null }
        assertEquals(true to null, fetched)
        val applicability = GdprPrivacyBridge.latestApplicability(app)!!
        // us-game falls under CCPA and not GDPR, in region CA, with showUmp 0.
        assertTrue(applicability.underCcpa)
        assertFalse(applicability.underGdpr)
        assertEquals("CA", applicability.region)
        assertEquals(0, applicability.showUmp)
    }

    @Test
    fun ccpaPreferenceIsKeptAndPushedToTheAdSdks() {
        setUp("us-game")
        assertTrue(gdpr.shouldShowCCPAButton(activity))
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity))
        // Preference 1 means opted out; the getter returns the value just stored.
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        assertEquals(1, gdpr.getCurrentCCPAUserPreference(activity))
        CCPA(app) // the next start hands the choice on
        // Built after the preference is set, CCPA passes 1 to the MBridge SDK as do-not-track true
        // and 0 as false.
        assertEquals(true, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus)
        gdpr.setUserChangedCCPAPreferences(activity, 0)
        CCPA(app)
        assertEquals(false, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus)
        // a reset after an opt-out undoes it
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        CCPA(app)
        // Reset after an opt-out clears both the stored preference and the do-not-track flag.
        gdpr.resetModule(app)
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity))
        assertEquals(false, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus)
    }

    @Test
    fun ccpaButtonShowsForAnOptedOutUserOutsideCalifornia() {
        setUp("eu-game")
        assertFalse(gdpr.shouldShowCCPAButton(activity))
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        // An opt-out alone is enough to show the button for eu-game.
        assertTrue(gdpr.shouldShowCCPAButton(activity))
    }

    @Test
    fun coppaFlowAsksForAParentEmailBeforeTheAgreement() {
        setUp("us-kids-game")
        var result: MRGSGDRPShowResult? = null
        gdpr.showAgreement(activity, MRGSGDPRShowParams().apply { setAutomaticCOPPAFlowEnabled(true) }) { r, _ -> result = r }
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The alert's custom view is the email EditText.
        val input = shadowOf(dialog).view as EditText
        input.setText("parent.example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A bad address sets an error on the field and keeps the dialog open.
        assertEquals("Invalid email format.", input.error)
        input.setText("parent@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { result != null }
        assertFalse(dialog.isShowing)
        // outside the EU no agreement is needed after the COPPA flow
        assertEquals(MRGSGDRPShowResult.Reason.NOT_COMPLIANT, result!!.reason)
        // The valid address is stored in the mrgscoppa preferences.
        assertEquals("parent@example.com", app.getSharedPreferences("mrgscoppa", Context.MODE_PRIVATE).getString("parent_email", null))
    }

    companion object {
        // one server stand-in for the run, as other parts' tests keep theirs: late requests always find it
        val server: MRGSServerStandIn by lazy { MRGSServerStandIn.start() }
    }
}
