/*
 * Checks each platform's age gate against a content provider that returns canned answers and a
 * local MRGS server that records what the SDK sends. StoreAgeProvider keeps its answer in
 * companion fields, so each test sets row, bundle or delayMs before calling request; tearDown
 * resets only the delay and stops the server. request drives the asynchronous requestAgeRange by
 * idling the main looper until the callback fires, and checks that the callback runs on the main
 * thread. The tests cover platform selection, saving and reporting an answer, status mapping per
 * platform, skipping by remote config, error codes and the timeout.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeGateRemoteConfigBehavior
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors
import games.my.mrgs.server.MRGSServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A store's age provider: Samsung's call, Amazon's and the sandbox's query, answering what the test set. */
class StoreAgeProvider : ContentProvider() {
    /**
     * Companion fields are shared by every instance of this provider, whatever authority it is
     * registered under, so one setting answers both the SAMSUNG call path and the row queries.
     */
    companion object {
        var row: Map<String, Any?> = emptyMap()
        var bundle: Bundle = Bundle()
        /**
         * Milliseconds that query sleeps before answering; a value above the configured timeout
         * forces TIMEOUT_ERROR, and tearDown puts it back to 0.
         */
        var delayMs = 0L
    }

    override fun onCreate() = true

    /**
     * Every uri gets one row whose columns are row's keys in map order and whose cells are row's
     * values; ageRow, for example, gives seven columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // The sleep runs on whichever thread queries, so it delays the gate's own worker rather
        // than the test loop.
        Thread.sleep(delayMs)
        return MatrixCursor(row.keys.toTypedArray()).apply { addRow(row.values.toTypedArray()) }
    }

    /**
     * Method, arg and extras are ignored; every call returns the same bundle object the test
     * stored.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = bundle
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MRGSAgeGateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and
     * useAsMRGSHost points MRGS requests at it.
     */
    private val server = MRGSServerStandIn.start().useAsMRGSHost()

    @After
    fun tearDown() {
        server.stop()
        StoreAgeProvider.delayMs = 0
    }

    /**
     * Registers a fresh provider instance under the authority, so queries and calls to that
     * authority reach StoreAgeProvider.
     */
    private fun provider(authority: String) = Robolectric.setupContentProvider(StoreAgeProvider::class.java, authority)

    /**
     * Makes the store package appear installed, with a float provider version in its application
     * metadata, and then registers the provider under the store's authority.
     */
    private fun samsungStore() {
        val name = "com.sec.android.app.samsungapps"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                metaData = Bundle().apply { putFloat("$name.AccountabilityActProvider.version", 1.0f) }
            }
        })
        provider("com.sec.android.app.samsungapps.provider.ASAA")
    }

    /**
     * result stays null until the callback fires; result!! throws if no callback arrives within
     * the 30-second deadline.
     */
    private fun request(platform: MRGSPlatform): Pair<MRGSAgeRangeResponse?, MRGSError?> {
        var result: Pair<MRGSAgeRangeResponse?, MRGSError?>? = null
        AgeGateProvider.of(platform).requestAgeRange(app) { response, error ->
            assertSame(Looper.getMainLooper().thread, Thread.currentThread())
            result = response to error
        }
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Robolectric holds main-looper tasks until idle is called, and the callback is
            // delivered there, so without this loop it would never run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    /**
     * Only responseStatus and userStatus vary, and userStatus may be null as in the NETWORK_ERROR
     * case; ages 13 to 15 and both ids stay fixed.
     */
    private fun ageRow(status: String, userStatus: String?) =
        mapOf("responseStatus" to status, "userStatus" to userStatus, "userId" to "user-1", "installId" to "install-1",
            "ageLower" to 13, "ageUpper" to 15, "mostRecentApprovalDate" to "2025-05-14T16:29:51.123Z")

    @Test
    fun getInstanceGivesThePlatformsGateAndSetUpKeepsTheCredentials() {
        assertTrue(MRGSAgeGate.getInstance() is GoogleAgeGate)
        assertTrue(AgeGateProvider.of(MRGSPlatform.SAMSUNG) is SamsungAgeGate)
        assertTrue(AgeGateProvider.of(MRGSPlatform.AMAZON) is AmazonAgeGate)
        assertTrue(AgeGateProvider.of(MRGSPlatform.HUAWEI) is UnsupportedAgeGate)
        // setUp is what fills AgeGateProvider.projectId, which the later metric report sends as
        // appId.
        MRGSAgeGate.getInstance().setUp(app, "project-1", "secret-1")
        assertEquals("project-1", AgeGateProvider.projectId)
    }

    @Test
    fun samsungAnswerIsSavedKeptAndReported() {
        MRGSAgeGate.getInstance().setUp(app, "project-1", "secret-1")
        samsungStore()
        // result_code 0 is the success answer here; a later test shows that 7 comes back as
        // UNKNOWN.
        StoreAgeProvider.bundle = Bundle().apply {
            putInt("result_code", 0)
            putString("userStatus", "SUPERVISED")
            putString("ageLower", "13")
            putString("ageUpper", "15")
            putString("installID", "install-1")
            putString("mostRecentApprovalDate", "2025-05-14")
        }
        val (response, error) = request(MRGSPlatform.SAMSUNG)

        assertNull(error)
        assertEquals(MRGSAgeRangeLegalStatus.SUPERVISED, response!!.userLegalStatus)
        assertEquals(listOf(13, 15), listOf(response.ageLower, response.ageUpper))
        // The date-only string becomes epoch milliseconds at midnight UTC of that day.
        assertEquals(1747180800000L, response.mostRecentApprovalDate)
        // The legal status is also handed to the MRGS core as JSON, with the status in lower case.
        assertTrue(MRGS.getAgeGateLegalStatus().contains("\"status\":\"supervised\""))
        // The install id comes from the bundle key installID and is stored as the last response.
        assertEquals("install-1", AgeGatePrivacyBridge.lastResponse(app)!!.installId)
        // await returns null if no matching gdprMetric request arrives within 30 seconds, so the
        // event-3 report is required.
        val sent = server.await({ it.path == "pub/gdprMetric.php" && it.body.contains("\"eventId\":3") }, 30_000)
        assertNotNull(sent)
        assertEquals("project-1", sent!!.json().getString("appId"))

        AgeGatePrivacyBridge.forgetLastResponse(app)
        assertNull(AgeGatePrivacyBridge.lastResponse(app))
    }

    @Test
    fun theSandboxAnswersFirstAndStatusesMapPerPlatform() {
        // This sandbox authority is the only provider registered, so the ANDROID and AMAZON
        // answers below can only come from it.
        provider("mrgs_app_age_gate_sandbox")
        StoreAgeProvider.row = ageRow("SUCCESS", "SUPERVISED_APPROVAL_DENIED")
        val (google, _) = request(MRGSPlatform.ANDROID)
        // The same row maps differently per platform: SUPERVISED_APPROVAL_DENIED stays denied on
        // ANDROID but becomes pending on AMAZON.
        assertEquals(MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED, google!!.userLegalStatus)
        // ANDROID keeps installId and drops userId; AMAZON does the reverse.
        assertEquals(listOf("install-1", null), listOf(google.installId, google.userId))

        val (amazon, _) = request(MRGSPlatform.AMAZON)
        assertEquals(MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING, amazon!!.userLegalStatus)
        assertEquals(listOf(null, "user-1"), listOf(amazon.installId, amazon.userId))

        // On ANDROID, CONSENT_NOT_GRANTED also maps to pending.
        StoreAgeProvider.row = ageRow("SUCCESS", "CONSENT_NOT_GRANTED")
        assertEquals(MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING, request(MRGSPlatform.ANDROID).first!!.userLegalStatus)
    }

    @Test
    fun amazonProviderIsAskedWithoutSandbox() {
        provider("amzn_test_appstore")
        StoreAgeProvider.row = ageRow("SUCCESS", "VERIFIED")
        val (response, error) = request(MRGSPlatform.AMAZON)
        assertNull(error)
        assertEquals(MRGSAgeRangeLegalStatus.VERIFIED, response!!.userLegalStatus)
        // The full timestamp keeps its milliseconds, so the value ends in 123.
        assertEquals(1747240191123L, response.mostRecentApprovalDate)
    }

    @Test
    fun complianceInfoCanSkipTheAgeGate() {
        MRGSAgeGate.getInstance().setUp(app, "age-gate-skipped-game", "secret-1")
        // config is shared static state, so the finally block puts NONE back for the tests that
        // follow.
        AgeGateProvider.config.requestAgeRangeBehavior = MRGSAgeGateRemoteConfigBehavior.BEFORE
        try {
            val error = request(MRGSPlatform.ANDROID).second!!
            // With this project and the BEFORE behavior, the request ends in SKIPPED in the MRGS
            // domain rather than asking a store.
            assertEquals(MRGSError.MRGS_DOMAIN to MRGSAgeGateErrors.SKIPPED.code, error.domain to error.errorCode)
        } finally {
            AgeGateProvider.config.requestAgeRangeBehavior = MRGSAgeGateRemoteConfigBehavior.NONE
        }
    }

    @Test
    fun failuresGiveTheErrorTheCodeMaps() {
        // The !! makes each call a check that the request fails; only the domain and code pair is
        // compared.
        fun error(platform: MRGSPlatform) = request(platform).second!!.let { it.domain to it.errorCode }

        // Before any provider is registered, ANDROID and SAMSUNG both report PLAY_STORE_NOT_FOUND
        // under their own domains, while HUAWEI fails in the MRGS domain as unsupported.
        assertEquals("com.google.android.play.agesignals" to MRGSAgeRangeResponseErrors.PLAY_STORE_NOT_FOUND.code, error(MRGSPlatform.ANDROID))
        assertEquals("com.samsung" to MRGSAgeRangeResponseErrors.PLAY_STORE_NOT_FOUND.code, error(MRGSPlatform.SAMSUNG))
        assertEquals(MRGSError.MRGS_DOMAIN to MRGSAgeGateErrors.NOT_SUPPORTED_PLATFORM.code, error(MRGSPlatform.HUAWEI))

        samsungStore()
        // A non-zero result_code such as 7 comes back as UNKNOWN.
        StoreAgeProvider.bundle = Bundle().apply { putInt("result_code", 7) }
        assertEquals("com.samsung" to MRGSAgeRangeResponseErrors.UNKNOWN.code, error(MRGSPlatform.SAMSUNG))

        provider("amzn_test_appstore")
        StoreAgeProvider.row = ageRow("NETWORK_ERROR", null)
        assertEquals("com.amazon" to MRGSAgeRangeResponseErrors.NETWORK_ERROR.code, error(MRGSPlatform.AMAZON))

        StoreAgeProvider.row = ageRow("SUCCESS", "VERIFIED")
        // Traced case: a 3000 ms query against a 1-second timeout gives TIMEOUT_ERROR well within
        // request's 30-second wait; the finally block restores the timeout to 10.
        StoreAgeProvider.delayMs = 3000
        AgeGateProvider.config.requestAgeRangeTimeoutSeconds = 1
        try {
            assertEquals(MRGSError.MRGS_DOMAIN to MRGSAgeGateErrors.TIMEOUT_ERROR.code, error(MRGSPlatform.AMAZON))
        } finally {
            AgeGateProvider.config.requestAgeRangeTimeoutSeconds = 10
        }
    }
}
