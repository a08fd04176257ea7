/*
 * Turns activity lifecycle callbacks into a single signal that fires when the app returns to the
 * foreground. A resume emits on onResumeEvent only when the app is not already counted as
 * foreground. A pause posts a delayed check on the main looper that marks the app as backgrounded.
 * A later resume cancels that check, so moving from one activity to the next (pause A, resume B)
 * produces no event, while a pause with no resume for 500 ms lets the next resume emit.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import games.my.mrgs.MRGSLog

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class AndroidLifecycleEvents : Application.ActivityLifecycleCallbacks {

    /**
     * With no replay, collectors only see resumes that happen after they subscribe. The 127-slot
     * buffer with DROP_OLDEST means tryEmit never fails or suspends; a slow collector just loses
     * the oldest signals.
     */
    private val _onResumeEvent = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 127,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    internal val onResumeEvent: SharedFlow<Unit> = _onResumeEvent.asSharedFlow()

    /**
     * Starts false, so the first resume after registration always emits.
     */
    private var isInForeground = false
    private var isPaused = false
    private val backgroundDelay = 500L

    private val handler = Handler(Looper.getMainLooper())
    private var backgroundCheckRunnable: Runnable? = null

    override fun onActivityResumed(activity: Activity) {
        // Cancelling the pending check here keeps a pause followed quickly by a resume from ever
        // marking the app as backgrounded.
        backgroundCheckRunnable?.let { handler.removeCallbacks(it) }
        backgroundCheckRunnable = null

        // For example, after pause, a 500 ms wait and then resume, isInForeground is false and an
        // event is emitted; after pause then resume within 500 ms, it stays true and nothing is
        // emitted.
        if (!isInForeground) {
            try {
                _onResumeEvent.tryEmit(Unit)
            } catch (e: Throwable) {
                MRGSLog.error("MRGSPurchaseTracker onActivityResumed failed: ", e)
            }
        }
        isPaused = false
        isInForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        isPaused = true
        try {
            // Only the latest pause's check may stay pending, so each new pause restarts the 500
            // ms window.
            backgroundCheckRunnable?.let { handler.removeCallbacks(it) }
            // The app counts as backgrounded only if no activity resumes within backgroundDelay.
            val runnable = Runnable {
                // Flips the flag only if the most recent callback was a pause.
                if (isInForeground && isPaused) {
                    isInForeground = false
                }
            }
            backgroundCheckRunnable = runnable
            handler.postDelayed(runnable, backgroundDelay)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSPurchaseTracker onActivityPaused failed: ", e)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

}
