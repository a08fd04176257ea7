/*
 * Records the milestones of SDK start-up as boolean flags and runs three timed checks on the main
 * looper. Starting a milestone posts a delayed Runnable whose wait time comes from
 * SelfDiagnostics.Tests. Reaching the matching later milestone removes that Runnable, so the
 * listener fires only if the later step does not arrive in time. When a check fires, a nested map
 * of every flag plus the lifecycle watcher dump goes to onTestFailedListener. Flags are only ever
 * set, never cleared, so the snapshot shows how far each phase got.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper

import games.my.mrgs.internal.diagnostics.SelfDiagnostics.Tests
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher

/**
 * onTestFailedListener gets the failed test, a reason text and the snapshot map. Timed checks
 * invoke it on the main thread, while onApplicationRunResponseFailed invokes it on whichever
 * thread calls it.
 */
class CoreDiagnostic(
        val onTestFailedListener: (SelfDiagnostics.Tests, String, Map<String, Any>) -> Unit
) {
    // initProvider
    private var isInitProviderCalled: Boolean = false
    private var isInitProviderCalledWithApp: Boolean = false
    private var isInitProviderInitializedWatcher: Boolean = false

    // session tracking
    private var noWatcherMissedEvent: Boolean = false
    private var hasWatcherMissedOneEvent: Boolean = false
    private var hasWatcherMissedTwoEvents: Boolean = false
    private var hasWatcherMissedEventBlocked: Boolean = false

    // init MRGSCore
    private var isCoreInitializationCalled: Boolean = false
    private var isCoreInitializationFinished: Boolean = false
    private var isSubscribeOnLifecycleCalled: Boolean = false
    private var isOnAppStartCalled: Boolean = false
    private var isOnActivityResumeCalled: Boolean = false

    // application.run
    private var isApplicationRunCalled: Boolean = false
    private var isApplicationRunWithDeviceIdCalled: Boolean = false
    private var isApplicationRunRequestCalled: Boolean = false
    private var isApplicationRunResponseSuccess: Boolean = false
    private var isApplicationRunResponseFailed: Boolean = false

    /**
     * The Handler is bound to the main looper, so the posted checks run on the main thread. Each
     * Runnable below is kept as a field so that removeCallbacks can cancel that exact instance.
     */
    private var checkRunner = Handler(Looper.getMainLooper())

    private val testCoreInitialization = Runnable { testCoreInitializationFailed() }
    private val testSubscribeOnLifecycle = Runnable { testSubscribeOnLifecycleFailed() }
    private val testApplicationRun = Runnable { testApplicationRunFailed() }

    /**
     * Builds a fresh nested map on each call, grouped by phase. The outer map is mutable so that
     * testApplicationRunFailed can add the server reply. The watcher dump is taken at snapshot
     * time.
     */
    private fun collectDiagnostic(): MutableMap<String, Any> {
        return mutableMapOf(
                "init_provider" to mutableMapOf(
                        "init_called" to isInitProviderCalled,
                        "with_application" to isInitProviderCalledWithApp,
                        "session_watcher_initialization_called" to isInitProviderInitializedWatcher
                ),
                "session_watcher" to mutableMapOf(
                        "no_missed_event" to noWatcherMissedEvent,
                        "missed_one_event" to hasWatcherMissedOneEvent,
                        "missed_two_events" to hasWatcherMissedTwoEvents,
                        "missed_event_blocked" to hasWatcherMissedEventBlocked,
                        "dump" to ActivityLifecycleWatcher.getInstance().dump()
                ),
                "core" to mutableMapOf(
                        "initialization_called" to isCoreInitializationCalled,
                        "initialization_finished" to isCoreInitializationFinished,
                        "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
                        "on_app_start_called" to isOnAppStartCalled,
                        "on_activity_resume_called" to isOnActivityResumeCalled
                ),
                "application_run" to mutableMapOf(
                        "called" to isApplicationRunCalled,
                        "with_device_id" to isApplicationRunWithDeviceIdCalled,
                        "request_called" to isApplicationRunRequestCalled,
                        "response_success" to isApplicationRunResponseSuccess,
                        "response_failed" to isApplicationRunResponseFailed,
                )
        )
    }

    ///////////////////////////////////////////////////////////////////////////
    // InitProvider
    ///////////////////////////////////////////////////////////////////////////

    fun onInitProviderCalled() {
        // This setter and the other InitProvider and session-watcher setters only feed the
        // snapshot; no timed check waits on them.
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    ///////////////////////////////////////////////////////////////////////////
    // init checks
    ///////////////////////////////////////////////////////////////////////////

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    ///////////////////////////////////////////////////////////////////////////
    // init
    ///////////////////////////////////////////////////////////////////////////

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // Example: the check runs after CORE_INITIALIZATION.checkTime, one minute, unless
        // onCoreInitializationFinished removes it first. Calling this twice posts the Runnable
        // twice, and a single removeCallbacks cancels both, because it removes every pending post
        // of that Runnable.
        checkRunner.postDelayed(testCoreInitialization, Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // If the check has already fired, this only sets the flag.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    private fun testCoreInitializationFailed() {
        val test = Tests.CORE_INITIALIZATION
        val diagnostic = collectDiagnostic()
        // The snapshot is taken when the check fires, not when it was posted.
        onTestFailedListener.invoke(test, "core initialization was not finished", diagnostic)
    }

    ///////////////////////////////////////////////////////////////////////////
    // init.session subscription
    ///////////////////////////////////////////////////////////////////////////

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        // Uses the same one-minute window, from TRACKING_SESSIONS; only onAppStartCalled cancels
        // it.
        checkRunner.postDelayed(testSubscribeOnLifecycle, Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    private fun testSubscribeOnLifecycleFailed() {
        val test = Tests.TRACKING_SESSIONS
        val diagnostic = collectDiagnostic()
        onTestFailedListener.invoke(test, "tracking session is broken", diagnostic)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Application.run
    ///////////////////////////////////////////////////////////////////////////

    fun onApplicationRunCalled() {
        // The guard makes repeated calls post the three-minute APPLICATION_RUN check once and
        // never restart its timer.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        // Sending the request, not getting a reply, cancels the check; the guard makes later calls
        // do nothing.
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    fun onApplicationRunResponseSuccess() {
        isApplicationRunResponseSuccess = true
    }

    /**
     * A failed reply is reported at once, with the server's answer.
     */
    fun onApplicationRunResponseFailed(serverResponse: String?) {
        // The flag is set before reporting so that the snapshot shows response_failed as true.
        isApplicationRunResponseFailed = true
        testApplicationRunFailed(serverResponse)
    }

    private fun testApplicationRunFailed(serverResponse: String? = null) {
        val test = Tests.APPLICATION_RUN
        val diagnostic = collectDiagnostic()
        // A null or empty reply adds no key; otherwise the reply text is stored under
        // application_run_server_response, next to the phase groups.
        if (!serverResponse.isNullOrEmpty()) {
            diagnostic["application_run_server_response"] = serverResponse
        }
        onTestFailedListener.invoke(test, "applicationRun was not sent", diagnostic)
    }

}
