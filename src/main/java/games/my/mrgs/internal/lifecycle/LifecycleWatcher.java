/*
 * Counts started activities to turn per-activity callbacks into app start (0 to 1) and app stop
 * (back to 0), and forwards every resume and pause to a single listener. setOnLifecycleListener
 * replays a start, and possibly a resume, that happened before the listener was set, taking the
 * activity from ActivityLifecycleWatcher. Counts change under the instance lock, but listener
 * methods are called after the lock is released.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

/**
 * Turns the activities' callbacks into app start/stop (first activity started, last one stopped)
 * and activity resume/pause for the core. A listener set after the app already started gets the
 * start (and resume) it missed.
 */
public final class LifecycleWatcher extends RegisteredLifecycleCallbacks {

    public interface OnLifecycleListener {
        void onApplicationStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onApplicationStopped(Activity activity);
    }

    private static final LifecycleWatcher INSTANCE = new LifecycleWatcher();

    /**
     * Only one listener is held; setting another replaces it, and null stops delivery.
     */
    private OnLifecycleListener listener;
    private int startedActivities;

    public static LifecycleWatcher getInstance() {
        return INSTANCE;
    }

    @Override
    void resetCounts() {
        startedActivities = 0;
    }

    public void setOnLifecycleListener(OnLifecycleListener listener) {
        Activity missedActivity;
        boolean missedResume;
        synchronized (this) {
            this.listener = listener;
            ActivityLifecycleWatcher watcher = ActivityLifecycleWatcher.getInstance();
            // The missed start is judged by this watcher's own count, while the activity comes
            // from ActivityLifecycleWatcher.
            boolean missedStart = startedActivities > 0;
            missedActivity = missedStart ? watcher.getCurrentActivity() : null;
            missedResume = missedActivity != null && watcher.isActivityResumed();
            if (!missedStart) {
                SelfDiagnostics.core.noMissedEvent();
                return;
            }
            // Started but with no live current activity, such as after it was destroyed, so there
            // is nothing to replay with.
            if (missedActivity == null) {
                SelfDiagnostics.core.missedEventBlocked();
                return;
            }
        }
        if (missedResume) {
            SelfDiagnostics.core.missedTwoEvents();
        } else {
            SelfDiagnostics.core.missedOneEvent();
        }
        // Outside the synchronized block, so the listener's code never runs while this watcher's
        // lock is held.
        listener.onApplicationStarted(missedActivity);
        if (missedResume) {
            listener.onActivityResumed(missedActivity);
        }
    }

    private synchronized OnLifecycleListener listener() {
        return listener;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        boolean first;
        synchronized (this) {
            // Post-increment compares the old value: with a count of 0, first is true and the
            // count becomes 1; a second start sees 1 and gives false.
            first = startedActivities++ == 0;
        }
        // Read through the synchronized getter, after the count was updated.
        OnLifecycleListener current = listener();
        if (first && current != null) {
            current.onApplicationStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        OnLifecycleListener current = listener();
        if (current != null) {
            current.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        OnLifecycleListener current = listener();
        if (current != null) {
            current.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        boolean last;
        synchronized (this) {
            // Clamped at zero, so last is also true when the count was already 0: a stop with no
            // counted start still reports onApplicationStopped.
            startedActivities = Math.max(0, startedActivities - 1);
            last = startedActivities == 0;
        }
        OnLifecycleListener current = listener();
        if (last && current != null) {
            current.onApplicationStopped(activity);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
