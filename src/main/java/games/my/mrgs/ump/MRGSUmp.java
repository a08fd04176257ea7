/*
 * Lazily creates one shared consent facade and hands it out from getInstance, which always builds
 * a UmpConsentImpl. Double-checked locking on a volatile field makes concurrent first callers
 * receive the same object. The abstract methods cover setup with parameters, status queries,
 * showing the notice or preferences form with an error callback, listener registration and reset.
 */
package games.my.mrgs.ump;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.ump.internal.UmpConsentImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Facade class for consent part of UMP SDK.
 */

@SuppressWarnings("unused")
public abstract class MRGSUmp {
    public abstract boolean hasAcceptedAgreement();
    public abstract boolean hasAcceptedAdvertising();
    public abstract boolean hasAcceptedPersonalizedAdvertising();

    public abstract boolean shouldUserStatusBeCollected();

    public abstract boolean isPrivacyOptionsRequired();

    public abstract void setup(final Activity activity, MRGSUmpSetupParams setupParams);
    public abstract void showNotice(Activity activity, Consumer<MRGSError> result);
    public abstract void showPreferences(Activity activity, Consumer<MRGSError> result);
    public abstract void setOnUmpListener(MRGSUmpListener listener);
    public abstract void reset();
    /**
     * Volatile so that an instance published inside the lock is seen fully constructed by threads
     * that read it outside the lock.
     */
    private static volatile MRGSUmp sInstance = null;

    public static MRGSUmp getInstance() {
        // Reading into a local means the common path, where the instance already exists, touches
        // the volatile field once and takes no lock.
        MRGSUmp instance = sInstance;
        if (instance == null) {
            synchronized (MRGSUmp.class) {
                // Checked again under the lock, because another thread may have created the
                // instance between the first check and taking the lock; without this, two
                // instances could be built.
                instance = sInstance;
                if (instance == null) {
                    instance = new UmpConsentImpl();
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Values passed to MRGSUmpListener.onInitializationSkipped.
     */
    public enum InitializationSkipReason {
        NOT_TCF_COUNTRY,
        TIMEOUT
    }
}
