/*
 * Callbacks for consent events; only onConsentStatusReceived must be implemented, and the other
 * three do nothing by default.
 */
package games.my.mrgs.ump;

import games.my.mrgs.MRGSError;

public interface MRGSUmpListener {
    default void onReady() {}
    default void onError(MRGSError error) {}
    void onConsentStatusReceived();
    default void onInitializationSkipped(MRGSUmp.InitializationSkipReason reason) {}
}
