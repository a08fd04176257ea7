package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Knows the game's current activity and whether the app is in the foreground.
 */
public final class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifecycleWatcher INSTANCE = new ActivityLifecycleWatcher();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities;
    private int resumedActivities;
    private Application registered;

    public static ActivityLifecycleWatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Application application) {
        if (registered != application) {
            if (registered != null) {
                registered.unregisterActivityLifecycleCallbacks(this);
            }
            registered = application;
            startedActivities = 0;
            resumedActivities = 0;
            application.registerActivityLifecycleCallbacks(this);
        }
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
        return "registered=" + (registered != null) + ", started=" + startedActivities + ", resumed=" + resumedActivities
                + ", current=" + (activity != null ? activity.getClass().getName() : null);
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        resumedActivities++;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityPaused(@NonNull Activity activity) {
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
