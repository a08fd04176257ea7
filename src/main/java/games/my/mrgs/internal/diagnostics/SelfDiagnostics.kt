/*
 * Holds the one shared CoreDiagnostic and reports its failed checks as a warning log and a tracker
 * event, sending the diagnostic map as JSON in customParams. Tests fixes each check's name and
 * wait time.
 */
package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object SelfDiagnostics {
    enum class Tests(
            val testName: String,
            val checkTime: Long
    ) {
        /**
         * Times are in milliseconds, as postDelayed expects: one minute is 60000 and three minutes
         * is 180000.
         */
        CORE_INITIALIZATION("core_initialization", TimeUnit.MINUTES.toMillis(1L)),
        TRACKING_SESSIONS("tracking_sessions", TimeUnit.MINUTES.toMillis(1L)),
        APPLICATION_RUN("application_run", TimeUnit.MINUTES.toMillis(3L)),
    }


    @JvmField
    val core: CoreDiagnostic = CoreDiagnostic(onTestFailedListener = ::onTestFailed)

    private fun onTestFailed(
            test: Tests,
            reason: String,
            diagnosticData: Map<String, Any>
    ) {
        // Any exception here is logged with the data shown as <unknown>, so reporting never throws
        // back to the caller.
        try {
            val diagnosticJson = JSONObject(diagnosticData)
            MRGSLog.warning("SelfDiagnostic: test: $test, reason: $reason, data: $diagnosticJson")
            MRGSTracker.trackEvent(
                    "mrgs_sdk_self_diagnostic",
                    mutableMapOf(
                            "customString1" to "mrgs_sdk_self_diagnostic",
                            "customString2" to test.testName,
                            "customString3" to reason,
                            "customParams" to diagnosticJson.toString(),
                    )
            )
        } catch (e: Exception) {
            MRGSLog.error("SelfDiagnostic: test: $test, reason: $reason, data: <unknown>", e)
        }
    }

}
