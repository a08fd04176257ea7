/*
 * Registers for activity callbacks once per Application and tracks only the resumed activity. It
 * holds that activity through a WeakReference, so currentActivity is null when no activity is
 * resumed or the last one has been collected.
 */
package com.braviria.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the app's activities from the start, keeping the one in front.
 */
internal object LifecycleWatcher : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null

    @Volatile
    private var resumed = WeakReference<Activity>(null)

    val currentActivity: Activity?
        get() = resumed.get()

    @Synchronized
    fun start(application: Application): Boolean {
        // Starting again with the same Application does not register twice. A different
        // Application is registered as well, and the earlier registration is not removed.
        if (this.application !== application) {
            this.application = application
            application.registerActivityLifecycleCallbacks(this)
        }
        // The result is always true.
        return true
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The reference is cleared only when the paused activity is the tracked one. That way a
        // pause arriving after another activity's resume does not wipe the newer activity.
        if (resumed.get() === activity) resumed = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
