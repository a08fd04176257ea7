package games.my.mrgs.internal;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.config.MRGSConfig;

/**
 * A module that follows the app's lifecycle and the core's events; each does nothing unless the
 * module overrides it.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    public void onAppStart(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onAppStop(Activity activity) {
    }

    public void onConfigUpdated(MRGSConfig config) {
    }

    public void onSetCustomerUserId(String customerUserId) {
    }

    public void onNotificationClick(MRGSMap payload) {
    }

    public void onAdLoaded(double revenue, String network, String adType) {
    }

    public void onAdOpen(String adType) {
    }
}
