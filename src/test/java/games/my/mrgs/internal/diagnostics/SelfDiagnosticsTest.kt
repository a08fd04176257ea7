/*
 * Robolectric test that a self-diagnostic step left unfinished is reported as a stat event. The
 * test registers the application run and marks core initialization as called. It then moves the
 * main looper's clock 61 seconds ahead so the step's time limit passes. After flushing the
 * tracker, it finds the report among the server's event/stat/ events and checks its fields and the
 * application_run flags.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Looper
import games.my.mrgs.MRGSApplication
import games.my.mrgs.TrackingTestStart
import games.my.mrgs.TrackingTestStart.events
import games.my.mrgs.TrackingTestStart.waitUntil
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.tracker.Tracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelfDiagnosticsTest {
    /**
     * TrackingTestStart.start gives the server that tracker events are sent to.
     */
    private val server = TrackingTestStart.start()

    /** The flags live as long as the process: runs that earlier test classes sent (to servers since stopped) are forgotten. */
    @Before
    fun freshFlags() {
        // Background work is awaited first, so a task still running cannot set a flag again after
        // the reset.
        TrackingTestStart.awaitSdkBackground()
        // Every primitive boolean field of SelfDiagnostics.core is set to false by reflection.
        SelfDiagnostics.core.javaClass.declaredFields.filter { it.type == Boolean::class.javaPrimitiveType }
            .forEach { it.isAccessible = true; it.setBoolean(SelfDiagnostics.core, false) }
    }

    @Test
    fun aStepThatDoesNotFinishInTimeIsReportedWithTheApplicationRunResult() {
        assertTrue((MRGSApplication.getInstance() as MRGSApplicationImpl).registerApplication())
        SelfDiagnostics.core.onCoreInitializationCalled()
        // idleFor advances the looper clock and runs each task that comes due, so a delayed check
        // within 61 s fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

        // flush runs on every poll, so events queued after an earlier flush still go out.
        waitUntil { Tracker.getInstance().flush(); server.events("event/stat/").any { it.optString("customString2") == "core_initialization" } }
        val report = server.events("event/stat/").single { it.optString("customString2") == "core_initialization" }
        assertEquals("mrgs_sdk_self_diagnostic", report.getString("customString1"))
        assertEquals("core initialization was not finished", report.getString("customString3"))
        val run = JSONObject(report.getString("customParams")).getJSONObject("application_run")
        assertEquals(listOf(true, true, true, false), listOf("called", "request_called", "response_success", "response_failed").map(run::getBoolean))
    }
}
