package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The part both lifecycle watchers share: they follow the application they were last registered
 * on, and their counts start over when it changes.
 */
abstract class RegisteredLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private Application registered;

    /**
     * Called under the watcher's lock when it moves to another application.
     */
    abstract void resetCounts();

    public synchronized void register(Application application) {
        if (registered != application) {
            if (registered != null) {
                registered.unregisterActivityLifecycleCallbacks(this);
            }
            registered = application;
            resetCounts();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    synchronized boolean isRegistered() {
        return registered != null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
