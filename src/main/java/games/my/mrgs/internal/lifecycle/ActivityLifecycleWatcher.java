/*
 * Tracks which activity was last started or resumed, and counts started and resumed activities, so
 * other code can ask for a current activity and whether the app is visible or in front. Every
 * callback and reader holds the instance lock, so the counts and the reference are read
 * consistently. The counts start over through resetCounts when register moves to another
 * application. LifecycleWatcher reads getCurrentActivity and isActivityResumed to replay events a
 * late listener missed.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Knows the game's current activity and whether the app is in the foreground.
 */
public final class ActivityLifecycleWatcher extends RegisteredLifecycleCallbacks {
    private static final ActivityLifecycleWatcher INSTANCE = new ActivityLifecycleWatcher();

    /**
     * Weak, so a finished activity is not kept alive here; it starts empty, so getCurrentActivity
     * is null before any callback.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities;
    private int resumedActivities;

    public static ActivityLifecycleWatcher getInstance() {
        return INSTANCE;
    }

    @Override
    void resetCounts() {
        startedActivities = 0;
        resumedActivities = 0;
    }

    @Nullable
    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public synchronized boolean isApplicationActive() {
        return startedActivities > 0;
    }

    public synchronized boolean isActivityResumed() {
        return resumedActivities > 0;
    }

    /**
     * The watcher's state, for the self-diagnostics.
     */
    public synchronized String dump() {
        Activity activity = currentActivity.get();
        return "registered=" + isRegistered() + ", started=" + startedActivities + ", resumed=" + resumedActivities
                + ", current=" + (activity != null ? activity.getClass().getName() : null);
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
        // Start and resume both overwrite the reference, so the latest one wins: A started, then B
        // started, gives B.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        resumedActivities++;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityPaused(@NonNull Activity activity) {
        // Clamped so a pause with no counted resume, for example after register reset the counts,
        // cannot push the count below zero.
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        // Identity check: destroying an older activity leaves a newer current one in place.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
